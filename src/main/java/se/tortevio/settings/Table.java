/*
 * JAXB binding of a table element of a PRC section. The name and three boolean flags are all
 * attributes, and the empty propOrder means there are no child elements to order.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "table", propOrder = {})
public class Table {

    @XmlAttribute(name = "name")
    protected String name;
    // The flags are primitive booleans. A table without droptable, data or createtable reads as
    // false for each one, so an omitted flag cannot be told apart from an explicit false.
    @XmlAttribute(name = "droptable")
    protected boolean droptable;
    @XmlAttribute(name = "data")
    protected boolean data;
    @XmlAttribute(name = "createtable")
    protected boolean createtable;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean getDroptable() {
        return droptable;
    }

    public void setDroptable(boolean value) {
        this.droptable = value;
    }

    public boolean getData() {
        return data;
    }

    public void setData(boolean value) {
        this.data = value;
    }

    public boolean getCreatetable() {
        return createtable;
    }

    public void setCreatetable(boolean value) {
        this.createtable = value;
    }

}
