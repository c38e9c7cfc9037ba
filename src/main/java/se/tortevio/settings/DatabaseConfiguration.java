/*
 * JAXB root for the database configuration document. Unmarshalling the DatabaseConfiguration
 * element fills two child objects: the connection parameters and a DatabaseBackupType.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of config/DatabaseConfiguration.xml: the connection parameters and the backup settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"databaseParameters", "databaseBackup"})
@XmlRootElement(name = "DatabaseConfiguration")
public class DatabaseConfiguration {

    // Either child stays null when its element is missing, because JAXB only creates objects for
    // the elements it finds. Callers must check before chaining getters such as
    // getDatabaseBackup().getNumberOfBackupsSaved().
    @XmlElement(name = "DatabaseParameters")
    protected DatabaseParameters databaseParameters;
    @XmlElement(name = "DatabaseBackup")
    protected DatabaseBackupType databaseBackup;

    public DatabaseParameters getDatabaseParameters() {
        return databaseParameters;
    }

    public void setDatabaseParameters(DatabaseParameters value) {
        this.databaseParameters = value;
    }

    public DatabaseBackupType getDatabaseBackup() {
        return databaseBackup;
    }

    public void setDatabaseBackup(DatabaseBackupType value) {
        this.databaseBackup = value;
    }

}
