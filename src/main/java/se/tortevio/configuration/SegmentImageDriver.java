/*
 * Root of a segment image driver XML document. JAXB fills the segment and background lists from
 * repeated child elements with those names. Both getters create their list on first use, so a file
 * that lacks either kind of element yields an empty list, never null.
 */
package se.tortevio.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The segment image driver file of a segment label type: the points of each segment and the
 * background colours they are drawn against.
 */
@XmlRootElement(name = "SegmentImageDriver")
@XmlAccessorType(XmlAccessType.FIELD)
public class SegmentImageDriver {

    protected List<Segment> segment;
    protected List<TargetColor> background;

    public List<Segment> getSegment() {
        if (segment == null) {
            segment = new ArrayList<>();
        }
        return segment;
    }

    public List<TargetColor> getBackground() {
        if (background == null) {
            background = new ArrayList<>();
        }
        return background;
    }
}
