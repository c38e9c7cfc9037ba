/*
 * JAXB binding of a section of the PRC configuration: a name plus three lists, of tables, table
 * alterations and copies. When marshalling, the lists are written in that order, as propOrder
 * sets.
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
@XmlType(name = "section", propOrder = {"table", "altertable", "copy"})
public class Section {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlElement(name = "table")
    protected List<Table> table;
    @XmlElement(name = "altertable")
    protected List<Altertable> altertable;
    @XmlElement(name = "copy")
    protected List<Copy> copy;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Each of the three list getters creates its list on first call, so none of them ever returns
    // null. There are no setters, so callers change the contents through the returned lists.
    public List<Table> getTable() {
        if (table == null) {
            table = new ArrayList<Table>();
        }
        return table;
    }

    public List<Altertable> getAltertable() {
        if (altertable == null) {
            altertable = new ArrayList<Altertable>();
        }
        return altertable;
    }

    public List<Copy> getCopy() {
        if (copy == null) {
            copy = new ArrayList<Copy>();
        }
        return copy;
    }

}
