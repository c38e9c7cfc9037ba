/*
 * One background entry of a SegmentImageDriver, bound by JAXB. number and onColor are attributes,
 * while point, areaStart and areaEnd are nested elements that each hold x and y attributes.
 * Segment.targetColor refers to an entry by this number.
 */
package se.tortevio.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A background colour (onColor, such as "#12AB34"), sampled at point; an additional background
 * also covers the area from areaStart to areaEnd.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetColor {

    /**
     * Boxed, so a background without a number attribute leaves it null.
     */
    @XmlAttribute
    protected Integer number;
    @XmlAttribute
    protected String onColor;
    /**
     * These unannotated fields map to child elements named point, areaStart and areaEnd. Any
     * absent element leaves its field null; nothing creates them on first use as the list getters
     * do.
     */
    protected SegmentPoint point;
    protected SegmentPoint areaStart;
    protected SegmentPoint areaEnd;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getOnColor() {
        return onColor;
    }

    public void setOnColor(String onColor) {
        this.onColor = onColor;
    }

    public SegmentPoint getPoint() {
        return point;
    }

    public void setPoint(SegmentPoint point) {
        this.point = point;
    }

    public SegmentPoint getAreaStart() {
        return areaStart;
    }

    public void setAreaStart(SegmentPoint areaStart) {
        this.areaStart = areaStart;
    }

    public SegmentPoint getAreaEnd() {
        return areaEnd;
    }

    public void setAreaEnd(SegmentPoint areaEnd) {
        this.areaEnd = areaEnd;
    }
}
