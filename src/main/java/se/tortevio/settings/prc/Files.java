/*
 * JAXB binding of a files element that lists prcfile entries, each a path with a script flag.
 */
package se.tortevio.settings.prc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "files", propOrder = {"prcfile"})
public class Files {

    @XmlElement(name = "prcfile")
    protected List<Prcfile> prcfile;

    // Creates the list on first call, so it never returns null. There is no setter, so changes go
    // through the returned list.
    public List<Prcfile> getPrcfile() {
        if (prcfile == null) {
            prcfile = new ArrayList<Prcfile>();
        }
        return prcfile;
    }

}
