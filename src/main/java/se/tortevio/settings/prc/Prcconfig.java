/*
 * JAXB root for the prcconfig element of this package: a name attribute plus single esl, item,
 * tables and files children. The settings package has another class bound to the same root element
 * name, so the JAXBContext a caller builds decides which of the two is produced.
 */
package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of prcconfig.xml of the PRC schema, wrapped by prc_new.ExtendedPrcConfig.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"esl", "item", "tables", "files"})
@XmlRootElement(name = "prcconfig")
public class Prcconfig {

    @XmlAttribute(name = "name")
    protected String name;
    // Each single child is null when its element is absent. Unlike the list getters in Tables and
    // Files, these getters never create empty objects, so callers must check before going deeper.
    @XmlElement(name = "esl")
    protected Esl esl;
    @XmlElement(name = "item")
    protected Item item;
    @XmlElement(name = "tables")
    protected Tables tables;
    @XmlElement(name = "files")
    protected Files files;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Esl getEsl() {
        return esl;
    }

    public void setEsl(Esl value) {
        this.esl = value;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item value) {
        this.item = value;
    }

    public Tables getTables() {
        return tables;
    }

    public void setTables(Tables value) {
        this.tables = value;
    }

    public Files getFiles() {
        return files;
    }

    public void setFiles(Files value) {
        this.files = value;
    }

}
