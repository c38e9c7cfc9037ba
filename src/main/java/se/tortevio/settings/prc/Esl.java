/*
 * JAXB binding of the esl element of the PRC configuration. Its single boolean data attribute
 * reads as false when it is absent.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "esl", propOrder = {})
public class Esl {

    @XmlAttribute(name = "data")
    protected boolean data;

    public boolean getData() {
        return data;
    }

    public void setData(boolean value) {
        this.data = value;
    }

}
