/*
 * Groups exactly three GeoMappingPoint pairs under properties a, b and c, and is the value type of
 * the integer-keyed maps in GeoProviderSettings and GeoTransformation. No check makes all three
 * present, so any of them may be null.
 */
package se.tortevio.esl.geo.upgrade.pojo;

import java.beans.ConstructorProperties;
import java.io.Serializable;

public class GeoMappingPoints implements Serializable {
    private static final long serialVersionUID = 1L;
    private GeoMappingPoint a;
    private GeoMappingPoint b;
    private GeoMappingPoint c;
    /**
     * Binding maps the JSON or bean properties "a", "b" and "c" to the constructor parameters in
     * that order.
     */
    @ConstructorProperties({"a","b","c"})
    public GeoMappingPoints(GeoMappingPoint a, GeoMappingPoint b, GeoMappingPoint c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
    public GeoMappingPoints() {
    }
    public GeoMappingPoint getA() {
        return this.a;
    }
    public GeoMappingPoint getB() {
        return this.b;
    }
    public GeoMappingPoint getC() {
        return this.c;
    }
    public void setA(GeoMappingPoint a) {
        this.a = a;
    }
    public void setB(GeoMappingPoint b) {
        this.b = b;
    }
    public void setC(GeoMappingPoint c) {
        this.c = c;
    }
}
