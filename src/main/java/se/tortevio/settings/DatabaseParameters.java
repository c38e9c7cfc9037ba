package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DatabaseParameters complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DatabaseParameters">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DatabaseAddress" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Database" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="User" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Password" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Driver" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Url" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Port" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="MaxConnections" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="EncodingType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="NumRetryConnLost" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="ConnectionTracking" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatabaseParameters", propOrder = {
    "databaseAddress",
    "database",
    "user",
    "password",
    "driver",
    "url",
    "port",
    "maxConnections",
    "encodingType",
    "numRetryConnLost",
    "connectionTracking"
})
public class DatabaseParameters {

    // JAXB reads and writes these fields directly because of XmlAccessType.FIELD, so the setters
    // are bypassed during unmarshalling. The propOrder list above names these fields and fixes the
    // element order on output. Renaming a field means updating that list too.
    @XmlElement(name = "DatabaseAddress", required = true)
    protected String databaseAddress;
    // JAXB does not check required=true unless a schema is set on the unmarshaller. Without one, a
    // missing String element leaves the field null.
    @XmlElement(name = "Database", required = true)
    protected String database;
    @XmlElement(name = "User", required = true)
    protected String user;
    // The password is kept and returned exactly as it appears in the XML.
    @XmlElement(name = "Password", required = true)
    protected String password;
    @XmlElement(name = "Driver", required = true)
    protected String driver;
    @XmlElement(name = "Url", required = true)
    protected String url;
    // Port is a primitive with no required flag. A missing element leaves it at 0, and nothing
    // here checks its range.
    @XmlElement(name = "Port")
    protected int port;
    // As with Port, a missing MaxConnections leaves 0. No lower or upper bound is enforced here.
    @XmlElement(name = "MaxConnections")
    protected int maxConnections;
    @XmlElement(name = "EncodingType", required = true)
    protected String encodingType;
    // A missing NumRetryConnLost leaves 0. Negative values are accepted as written.
    @XmlElement(name = "NumRetryConnLost")
    protected int numRetryConnLost;
    // The declared default "false" equals the primitive default. So an absent element and an empty
    // element both give false.
    @XmlElement(name = "ConnectionTracking", defaultValue = "false")
    protected boolean connectionTracking;

    /**
     * Gets the value of the databaseAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseAddress() {
        return databaseAddress;
    }

    /**
     * Sets the value of the databaseAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseAddress(String value) {
        // Setters store the value as given, with no null check or trimming. The same holds for
        // every setter in this class.
        this.databaseAddress = value;
    }

    /**
     * Gets the value of the database property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabase() {
        return database;
    }

    /**
     * Sets the value of the database property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabase(String value) {
        this.database = value;
    }

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser(String value) {
        this.user = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the driver property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDriver() {
        return driver;
    }

    /**
     * Sets the value of the driver property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDriver(String value) {
        this.driver = value;
    }

    /**
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Gets the value of the port property.
     * 
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     * 
     */
    public void setPort(int value) {
        // Any int is accepted, including 0, negatives and values above 65535.
        this.port = value;
    }

    /**
     * Gets the value of the maxConnections property.
     * 
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Sets the value of the maxConnections property.
     * 
     */
    public void setMaxConnections(int value) {
        this.maxConnections = value;
    }

    /**
     * Gets the value of the encodingType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEncodingType() {
        return encodingType;
    }

    /**
     * Sets the value of the encodingType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEncodingType(String value) {
        this.encodingType = value;
    }

    /**
     * Gets the value of the numRetryConnLost property.
     * 
     */
    public int getNumRetryConnLost() {
        return numRetryConnLost;
    }

    /**
     * Sets the value of the numRetryConnLost property.
     * 
     */
    public void setNumRetryConnLost(int value) {
        this.numRetryConnLost = value;
    }

    /**
     * Gets the value of the connectionTracking property.
     * 
     */
    public boolean isConnectionTracking() {
        return connectionTracking;
    }

    /**
     * Sets the value of the connectionTracking property.
     * 
     */
    public void setConnectionTracking(boolean value) {
        this.connectionTracking = value;
    }

}
