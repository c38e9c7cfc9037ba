/*
 * JAXB binding of a prcfile element: a path attribute and a script flag, both attributes.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "prcfile", propOrder = {})
public class Prcfile {

    @XmlAttribute(name = "path")
    protected String path;
    // script reads as false when the attribute is absent. In that case path stays null, and
    // nothing here checks that the path exists.
    @XmlAttribute(name = "script")
    protected boolean script;

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public boolean getScript() {
        return script;
    }

    public void setScript(boolean value) {
        this.script = value;
    }

}
