package se.tortevio.settings.prc;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the se.tortevio.settings.prc package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: se.tortevio.settings.prc
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Esl }
     * 
     */
    public Esl createEsl() {
        // This registry only covers se.tortevio.settings.prc. Types with matching names in
        // se.tortevio.settings come from that package's factory.
        return new Esl();
    }

    /**
     * Create an instance of {@link Item }
     * 
     */
    public Item createItem() {
        return new Item();
    }

    /**
     * Create an instance of {@link Table }
     * 
     */
    public Table createTable() {
        // This returns se.tortevio.settings.prc.Table, not the class of the same name in
        // se.tortevio.settings.
        return new Table();
    }

    /**
     * Create an instance of {@link Files }
     * 
     */
    public Files createFiles() {
        return new Files();
    }

    /**
     * Create an instance of {@link Tables }
     * 
     */
    public Tables createTables() {
        return new Tables();
    }

    /**
     * Create an instance of {@link Prcconfig }
     * 
     */
    public Prcconfig createPrcconfig() {
        // Each call returns a new instance. No state is shared between calls.
        return new Prcconfig();
    }

    /**
     * Create an instance of {@link Prcfile }
     * 
     */
    public Prcfile createPrcfile() {
        return new Prcfile();
    }

}
