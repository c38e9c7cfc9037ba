/*
 * JAXB binding of a tables element that lists table entries, each known only by name.
 */
package se.tortevio.settings.prc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tables", propOrder = {"table"})
public class Tables {

    @XmlElement(name = "table")
    protected List<Table> table;

    // Creates the list empty on first call, so it never returns null. There is no setter, so
    // additions go through the returned list.
    public List<Table> getTable() {
        if (table == null) {
            table = new ArrayList<Table>();
        }
        return table;
    }

}
