/*
 * JAXB binding of the backup block nested in DatabaseConfiguration. JAXB reads and writes the
 * fields directly, and propOrder fixes the order of the four child elements when writing.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Backup part of DatabaseConfiguration.xml: folder of mysqldump, backup folder, backups kept, print overlay purge days.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "databaseBackupType", propOrder = {"mysqlbinpath", "databaseBackupFullFilePath", "numberOfBackupsSaved", "printOverlayPurgeDays"})
public class DatabaseBackupType {

    // Both paths are stored exactly as given in the XML, with no normalisation and no check that
    // they exist.
    @XmlElement(name = "Mysqlbinpath")
    protected String mysqlbinpath;
    @XmlElement(name = "DatabaseBackupFullFilePath")
    protected String databaseBackupFullFilePath;
    // Both counts are primitive ints. A missing element leaves 0, and this class checks no range,
    // so a zero or negative value reaches its users unchanged.
    @XmlElement(name = "NumberOfBackupsSaved")
    protected int numberOfBackupsSaved;
    @XmlElement(name = "PrintOverlayPurgeDays")
    protected int printOverlayPurgeDays;

    public String getMysqlbinpath() {
        return mysqlbinpath;
    }

    public void setMysqlbinpath(String value) {
        this.mysqlbinpath = value;
    }

    public String getDatabaseBackupFullFilePath() {
        return databaseBackupFullFilePath;
    }

    public void setDatabaseBackupFullFilePath(String value) {
        this.databaseBackupFullFilePath = value;
    }

    public int getNumberOfBackupsSaved() {
        return numberOfBackupsSaved;
    }

    public void setNumberOfBackupsSaved(int value) {
        this.numberOfBackupsSaved = value;
    }

    public int getPrintOverlayPurgeDays() {
        return printOverlayPurgeDays;
    }

    public void setPrintOverlayPurgeDays(int value) {
        this.printOverlayPurgeDays = value;
    }

}
