package se.tortevio.settings;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the se.tortevio.settings package.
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
     * schema derived classes for package: se.tortevio.settings
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Subcell }
     * 
     */
    public Subcell createSubcell() {
        // JAXB finds the classes to bind through this registry's create methods. A class without a
        // method here may not be known to a context built from this package.
        return new Subcell();
    }

    /**
     * Create an instance of {@link se.tortevio.settings.Altertable }
     * 
     */
    public Altertable createAltertable() {
        return new Altertable();
    }

    /**
     * Create an instance of {@link se.tortevio.settings.DatabaseBackupType }
     * 
     */
    public DatabaseBackupType createDatabaseBackupType() {
        return new DatabaseBackupType();
    }

    /**
     * Create an instance of {@link Images }
     * 
     */
    public Images createImages() {
        return new Images();
    }

    /**
     * Create an instance of {@link Column }
     * 
     */
    public Column createColumn() {
        return new Column();
    }

    /**
     * Create an instance of {@link se.tortevio.settings.BasestationResponse }
     * 
     */
    public BasestationResponse createBasestationResponse() {
        return new BasestationResponse();
    }

    /**
     * Create an instance of {@link se.tortevio.settings.DatabaseParameters }
     * 
     */
    public DatabaseParameters createDatabaseParameters() {
        // Each call returns a new, independent instance with all fields at their defaults.
        return new DatabaseParameters();
    }

    /**
     * Create an instance of {@link DatabaseConfiguration }
     * 
     */
    public DatabaseConfiguration createDatabaseConfiguration() {
        return new DatabaseConfiguration();
    }

    /**
     * Create an instance of
     * {@link se.tortevio.settings.BasestationResponse.ResponseStatistics }
     * 
     */
    public BasestationResponse.ResponseStatistics createBasestationResponseResponseStatistics() {
        // Nested types of BasestationResponse need their own factory methods so JAXB can bind them
        // alongside the outer type.
        return new BasestationResponse.ResponseStatistics();
    }

    /**
     * Create an instance of
     * {@link se.tortevio.settings.BasestationResponse.ResponseStatus }
     * 
     */
    public BasestationResponse.ResponseStatus createBasestationResponseResponseStatus() {
        return new BasestationResponse.ResponseStatus();
    }

    /**
     * Create an instance of {@link se.tortevio.settings.Table }
     * 
     */
    public Table createTable() {
        // This returns se.tortevio.settings.Table. The same simple name in se.tortevio.settings.prc is
        // a separate class with its own factory.
        return new Table();
    }

    /**
     * Create an instance of {@link se.tortevio.settings.WelcomeImage }
     * 
     */
    public WelcomeImage createWelcomeImage() {
        return new WelcomeImage();
    }

    /**
     * Create an instance of {@link Copy }
     * 
     */
    public Copy createCopy() {
        return new Copy();
    }

    /**
     * Create an instance of {@link Default }
     * 
     */
    public Default createDefault() {
        return new Default();
    }

    /**
     * Create an instance of {@link Prcconfig }
     * 
     */
    public Prcconfig createPrcconfig() {
        // As with Table, this is the Prcconfig of this package. The prc package has its own
        // Prcconfig and its own create method.
        return new Prcconfig();
    }

    /**
     * Create an instance of {@link Section }
     * 
     */
    public Section createSection() {
        return new Section();
    }

    /**
     * Create an instance of
     * {@link se.tortevio.settings.BasestationResponse.ResponseData }
     * 
     */
    public BasestationResponse.ResponseData createBasestationResponseResponseData() {
        return new BasestationResponse.ResponseData();
    }

}
