/*
 * Holds a store position as float x, float y and an int floor, settable through setters or through
 * the three-argument constructor, whose parameter names are declared for binders. Equality needs
 * an exact floor match and both coordinates within a tiny tolerance, while hashCode combines the
 * float bits with the floor.
 */
package se.tortevio.basesupport.pojo.geo;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * A position given by float x, float y and an int floor.
 */
public class GeoStorePosition implements Serializable{
    private static final long serialVersionUID=1L;
    private float x;
    private float y;
    private int floor;    
    @Override
    public int hashCode() {
        // The zero check makes 0.0f and -0.0f hash alike. Float.floatToIntBits(-0.0f) is
        // 0x80000000, not 0. Without the check, (0,0,1) and (-0,0,1) would get different hashes.
        int result = (x != 0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != 0.0f ? Float.floatToIntBits(y) : 0);
        // Floor enters last, so (0,0,1) hashes to 31*(31*0+0)+1 = 1.
        result = 31 * result + floor;
        return result;
    }
    @Override
    public boolean equals(Object obj){
        // Null and other types fail instanceof and return false before the typed overload runs.
        return obj instanceof GeoStorePosition && equals((GeoStorePosition) obj);
    }
    public boolean equals(GeoStorePosition obj){
        if (!(obj instanceof GeoStorePosition)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Floor is compared exactly and x and y may each differ by less than epsilon, so (2.5,1,3)
        // never equals (2.5,1,4).
        float epsilon=0.00000001f;
        if(obj.floor==this.floor && Math.abs(obj.x-this.x)<epsilon && Math.abs(obj.y-this.y)<epsilon){
            return true;
        }
        return false;
    }
    @ConstructorProperties({"x","y","floor"})
    public GeoStorePosition(float x, float y, int floor){
        this.x=x;
        this.y=y;
        this.floor=floor;
    }
    public GeoStorePosition(){
    }
    public float getX(){
        return this.x;
    }
    public float getY(){
        return this.y;
    }
    public int getFloor(){
        return this.floor;
    }
    public void setX(float x){
        this.x=x;
    }
    public void setY(float y){
        this.y=y;
    }
    public void setFloor(int floor){
        this.floor=floor;
    }
}
