/*
 * JAXB binding of an altertable element of the PRC configuration: a name attribute and any number
 * of column child elements.
 */
package se.tortevio.settings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "altertable", propOrder = {"column"})
public class Altertable {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlElement(name = "column")
    protected List<Column> column;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Creates the list on first access, so it never returns null. There is no setter, so callers
    // add columns by changing the returned list.
    public List<Column> getColumn() {
        if (column == null) {
            column = new ArrayList<Column>();
        }
        return column;
    }

}
