/*
 * JAXB root for a prcconfig element with a name attribute and a list of section elements. Each
 * Section in turn lists its table, altertable and copy entries.
 */
package se.tortevio.settings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a prcconfig.xml of the old PRC schema: named sections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"section"})
@XmlRootElement(name = "prcconfig")
public class Prcconfig {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlElement(name = "section")
    protected List<Section> section;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Returns the list itself, created empty on first call when the XML had no sections. Adding to
    // it changes what is written out, and there is no setter.
    public List<Section> getSection() {
        if (section == null) {
            section = new ArrayList<Section>();
        }
        return section;
    }

}
