/*
 * Gives a name to a map from integer keys to GeoMappingPoints, the same shape as the per-provider
 * maps in GeoProviderSettings. It is a plain mutable Serializable bean and does no lookup or
 * calculation itself.
 */
package se.tortevio.esl.geo.upgrade.pojo;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

public class GeoTransformation implements Serializable{
    private static final long serialVersionUID=1L;
    private String name;
    private Map<Integer,GeoMappingPoints> mappingPoints;
    @ConstructorProperties({"name","mappingPoints"})
    public GeoTransformation(String name,Map<Integer,GeoMappingPoints> mappingPoints){
        this.name=name;
        this.mappingPoints = mappingPoints;
    }
    public GeoTransformation(){
    }
    public String getName(){
        return this.name;
    }
    public Map<Integer,GeoMappingPoints> getMappingPoints(){
        return this.mappingPoints;
    }
    public void setName(String name){
        this.name = name;
    }
    /**
     * The map is kept by reference, not copied, so the caller and this object share it.
     */
    public void setMappingPoints(Map<Integer,GeoMappingPoints> mappingPoints){
        this.mappingPoints = mappingPoints;    
    }
}
