/*
 * JAXB-bound segment element of a SegmentImageDriver file. With field access, number and
 * targetColor are read from XML attributes and point from repeated child elements.
 */
package se.tortevio.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One segment: its number, its points and the number of the background colour it is set to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Segment {

    /**
     * Boxed, so a missing attribute stays null rather than becoming 0.
     */
    @XmlAttribute
    protected Integer number;
    @XmlAttribute
    protected Integer targetColor;
    /**
     * Unannotated, so field access maps it to repeated child elements named point.
     */
    protected List<SegmentPoint> point;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Integer getTargetColor() {
        return targetColor;
    }

    public void setTargetColor(Integer targetColor) {
        this.targetColor = targetColor;
    }

    public List<SegmentPoint> getPoint() {
        // Created on first use, so callers always get a live list. There is no setter, so adding
        // to this list is the only way points are filled.
        if (point == null) {
            point = new ArrayList<>();
        }
        return point;
    }
}
