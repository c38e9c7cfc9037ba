package se.tortevio.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A schema type of the segment image driver files that the server reads through ObjectFactory
 * but does not use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Led {
}
