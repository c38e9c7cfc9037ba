/*
 * JAXB binding of the item element of the PRC configuration, which carries two boolean attributes,
 * selected and data.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "item", propOrder = {})
public class Item {

    // Both flags are primitive booleans, so an attribute missing from the XML reads as false
    // rather than as unknown.
    @XmlAttribute(name = "selected")
    protected boolean selected;
    @XmlAttribute(name = "data")
    protected boolean data;

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public boolean getData() {
        return data;
    }

    public void setData(boolean value) {
        this.data = value;
    }

}
