package se.tortevio.configuration;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: se.tortevio.configuration
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Segment }
     */
    public Segment createSegment() {
        return new Segment();
    }

    /**
     * Create an instance of {@link SegmentImageDriver }
     */
    public SegmentImageDriver createSegmentImageDriver() {
        return new SegmentImageDriver();
    }

    /**
     * Create an instance of {@link OverlayArea }
     */
    public OverlayArea createOverlayArea() {
        return new OverlayArea();
    }

    /**
     * Create an instance of {@link TargetColor }
     */
    public TargetColor createTargetColor() {
        return new TargetColor();
    }

    /**
     * Create an instance of {@link SegmentArea }
     */
    public SegmentArea createSegmentArea() {
        return new SegmentArea();
    }

    /**
     * Create an instance of {@link SegmentPoint }
     */
    public SegmentPoint createSegmentPoint() {
        return new SegmentPoint();
    }

    /**
     * Create an instance of {@link Led }
     */
    public Led createLed() {
        return new Led();
    }

}
