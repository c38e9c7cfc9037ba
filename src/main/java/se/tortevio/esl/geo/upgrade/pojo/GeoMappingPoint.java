/*
 * Holds two GeoStorePosition values, pricerPoint and mappedPoint, as one pair; GeoMappingPoints
 * groups three of these pairs. It is a mutable Serializable bean, built either with the no-arg
 * constructor and setters or through the @ConstructorProperties constructor.
 */
package se.tortevio.esl.geo.upgrade.pojo;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import se.tortevio.basesupport.pojo.geo.GeoStorePosition;

public class GeoMappingPoint implements Serializable {
    private static final long serialVersionUID = 1L;
    private GeoStorePosition pricerPoint;
    private GeoStorePosition mappedPoint;
    /**
     * The property names must stay in parameter order, pricerPoint first, for constructor-based
     * binding to put each position in the right field.
     */
    @ConstructorProperties({"pricerPoint","mappedPoint"})
    public GeoMappingPoint(GeoStorePosition pricerPoint, GeoStorePosition mappedPoint) {
        this.pricerPoint = pricerPoint;
        this.mappedPoint = mappedPoint;
    }
    public GeoMappingPoint() {
    }
    public GeoStorePosition getPricerPoint() {
        return this.pricerPoint;
    }
    public GeoStorePosition getMappedPoint() {
        return this.mappedPoint;
    }
    public void setPricerPoint(GeoStorePosition pricerPoint) {
        this.pricerPoint = pricerPoint;
    }
    public void setMappedPoint(GeoStorePosition mappedPoint) {
        this.mappedPoint = mappedPoint;
    }
}
