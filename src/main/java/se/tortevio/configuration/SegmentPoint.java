/*
 * An x and y attribute pair, used as a segment point and as a TargetColor sample position or area
 * corner.
 */
package se.tortevio.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A pixel position on the label image.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SegmentPoint {

    /**
     * Boxed coordinates stay null when the attribute is absent, so unboxing them in arithmetic
     * would throw NullPointerException.
     */
    @XmlAttribute
    protected Integer x;
    @XmlAttribute
    protected Integer y;

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
