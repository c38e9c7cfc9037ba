/*
 * JAXB binding of a subcell with an Id and a Name child element, written in that order when
 * marshalling.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subcell", propOrder = {"id", "name"})
public class Subcell {

    // id is a primitive int, so a missing Id element reads as 0; name stays null in the same case.
    @XmlElement(name = "Id")
    protected int id;
    @XmlElement(name = "Name")
    protected String name;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
