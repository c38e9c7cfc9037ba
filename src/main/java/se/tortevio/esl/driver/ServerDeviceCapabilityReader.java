/*
 * Builds the registry of ESL device capabilities from signed driver and font archives held in a
 * FileSource, and answers lookups by device type id. initialize must run first: it reads the
 * expected signer name, loads fonts, then loads drivers, because each driver's device file is
 * deserialized against the fonts already loaded. getFiles keeps only the newest archive per name
 * prefix and records its version in driverVersions, which getFileAsBytes later uses to rebuild the
 * archive name and pull single entries out of it. After loading, the type ids 1320 and 1321 are
 * remapped or dropped and compatible-type lists are made symmetric across all drivers.
 */
package se.tortevio.esl.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

import se.tortevio.basesupport.file.FileSource;
import se.tortevio.basesupport.file.ServerFileSource;
import se.tortevio.basesupport.pojo.error.ConfigurationLoadException;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.esltype.JsonEslDriverType;
import se.tortevio.esl.type.AbstractDeviceCapabilityReader;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.Revision;
import se.tortevio.pricerlabel.driver.BooleanField;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.JsonDeviceFile;
import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * The Class ServerDeviceCapabilityReader reads the device related drivers, bitmaps and files used for identification/validation.
 */
@Service("ServerDeviceCapabilityReader")
public class ServerDeviceCapabilityReader extends AbstractDeviceCapabilityReader {

    private static final Logger log = LogManager.getLogger(ServerDeviceCapabilityReader.class);

    /**
     * Keyed by driver type id, filled only by loadDrivers; type 0 is never stored here but is
     * served separately by getDeviceCapabilities.
     */
    private Map<Integer, DeviceCapabilities> deviceMap = new HashMap<Integer, DeviceCapabilities>();

    /**
     * Maps a file name prefix to the version part of the newest file with that prefix, minus its
     * extension, e.g. "42" to "2.4.1"; getFiles writes it for both driver and font listings,
     * getFileAsBytes reads it.
     */
    private Map<String, String> driverVersions = new HashMap<String, String>();
    /**
     * Font name to parsed font, filled by loadFonts and handed to every device file deserializer
     * in getDeviceFile.
     */
    private Map<String, SegmentFont> fonts = new HashMap<String, SegmentFont>();

    private FileSource fs;

    /**
     * Expected signer subject, compared part by part in verifyDriver; the value "nocert" turns the
     * check off.
     */
    private String certificateDN;

    private SystemParameterInternal sp;

    /**
     * Instantiates a new server device capability reader.
     */
    @Autowired
    public ServerDeviceCapabilityReader(FileSource fs, SystemParameterInternal sp) {
        this.fs = fs;
        this.sp = sp;
    }

    /**
     * Tell the instance to initialize - i.e. load/generate required data.
     */
    @Override
    public void initialize() throws IllegalArgumentException {
        // Must be read before loading, because verifyDriver consults it for every font and driver
        // archive.
        certificateDN = sp.getString(SystemParameters.DRIVER_SIGNATURE_DN);
        try {
            // Fonts go first so that the fonts map is complete when loadDrivers deserializes
            // device files that reference them.
            loadFonts();
            loadDrivers();
        } catch (IOException e) {
            // Only IOException is wrapped here; an IllegalArgumentException thrown by loadDrivers
            // for an undefined field name passes through unchanged.
            throw new IllegalArgumentException("EslTypes inconsistent with DeviceFileG3 implementations", e);
        }
    }

    /**
     * Gets the drivers.
     * 
     * @return the drivers
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private List<EslDriverType> getDrivers() throws IOException {
        List<EslDriverType> drivers = new ArrayList<EslDriverType>();
        Collection<FileWrapper> driverFiles = getFiles(FileType.EslDriver);
        // One deserializer is shared by all driver files, configured once from the Z_IS_FIRST
        // parameter.
        EslDriverDeserializer deserializer = new EslDriverDeserializer(sp.getBoolean(SystemParameters.Z_IS_FIRST));
        for (FileWrapper fw : driverFiles) {
            try {
                FileContentWrapper fcw = fs.getFile(fw);
                if (verifyDriver(fcw)) {
                    ByteArrayInputStream is = new ByteArrayInputStream(fcw.getData());
                    ZipInputStream zipStream = new ZipInputStream(is);
                    ZipEntry entry;
                    // Only the first entry ending in .json is deserialized; the zip stream is
                    // positioned at that entry, so the deserializer reads just its content, and
                    // the break skips any later .json entries.
                    while ((entry = zipStream.getNextEntry()) != null) {
                        String entryName = entry.getName();
                        if (entryName.endsWith(".json")) {
                            drivers.add(deserializer.getDriver(zipStream));
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a failed signature check result being skipped silently,
                // affects only this file; the remaining drivers still load.
                log.error("E52114 : Could not load esl driver: " + fw.getName(), e);
            }
        }
        return drivers;
    }

    /**
     * Keeps one file per name prefix, choosing the highest version, and as a side effect records
     * that version in driverVersions.
     */
    private Collection<FileWrapper> getFiles(FileType fileType) {
        List<FileWrapper> files = fs.getFileMetadataList(fileType, null);
        Map<String, FileWrapper> driverFileMap = new HashMap<String, FileWrapper>();
        Map<String, Integer> driverVersionMap = new HashMap<String, Integer>();

        for (FileWrapper fw : files) {
            try {
                // Pick the filename and split it into parts.
                String name = fw.getName();
                // A name such as "42-2.4.1.esl" yields type "42" and version part "2.4.1.esl"; a
                // name without a hyphen throws here and is logged below.
                String[] nameParts = name.split("-");

                String type = nameParts[0];
                // getVersionInt ignores the trailing "esl" piece, so "2.4.1.esl" gives 2004001.
                int thisVersion = getVersionInt(nameParts[1]);

                // Do we have a driver for this ESL type stored already?
                Integer storedVersion = driverVersionMap.get(type);
                // Equal versions are skipped too, so among duplicates the first file listed wins.
                if (storedVersion != null && thisVersion <= storedVersion) {
                    // We have a newer (or same) driver version already:
                    // Don't use this one!
                    continue;
                }

                driverVersionMap.put(type, thisVersion);
                // Cuts at the last dot to drop the extension, so "2.4.1.esl" is stored as "2.4.1".
                driverVersions.put(type, nameParts[1].substring(0, nameParts[1].lastIndexOf('.')));
                driverFileMap.put(type, fw);
            } catch (Exception e) {
                // Unparsable file name. Ignore it and log.
                log.error("E52115 : Could not load esl driver: " + fw.getName(), e);
            }
        }
        // The returned collection is a view over a local map, so its order follows HashMap
        // iteration, not the listing order.
        return driverFileMap.values();
    }

    /*
     * Returns the numeric value of a version string in the form x.y.z, based on 1000000 * x + 1000 * y + z.
     */
    private int getVersionInt(String versionstring) throws NumberFormatException {
        // Needs at least three dot-separated numeric parts; extra parts are ignored, fewer throw
        // ArrayIndexOutOfBoundsException.
        String[] ver = versionstring.split("\\.");
        // Ordering only holds while the second and third parts stay below 1000; for example
        // 1.1000.0 and 2.0.0 both give 2000000.
        int version = Integer.parseInt(ver[0]) * 1000000 + Integer.parseInt(ver[1]) * 1000 + Integer.parseInt(ver[2]);
        return version;
    }

    /**
     * Returns the on-disk files of the newest driver and font archives whose version differs from
     * the server's own version, whether higher or lower.
     */
    public List<File> getUpgradedDriversAndFonts() {
        List<File> upgradedDrivers = new ArrayList<File>();

        // Get the numeric value of this server's version:
        String versionString = JarVersionParser.getVersions().get(0).getVersion();
        // Keeps the text before the first hyphen and drops its first character, so "x2.4.1-b"
        // becomes "2.4.1".
        versionString = versionString.split("-")[0].substring(1);

        int serverVersion = getVersionInt(versionString);
        Collection<FileWrapper> drivers = getFiles(FileType.EslDriver);

        for (FileWrapper driver : drivers) {
            String name = driver.getName();
            String[] nameParts = name.split("-");

            // Names returned by getFiles already parsed once there, so this repeated parse does
            // not throw.
            int thisVersion = getVersionInt(nameParts[1]);

            if (thisVersion != serverVersion) {
                upgradedDrivers.add(ServerFileSource.getFilesystemFile(driver));
            }
        }
        // This call also adds the font prefixes to driverVersions.
        Collection<FileWrapper> fonts = getFiles(FileType.EslFont);
        for (FileWrapper font : fonts) {
            String name = font.getName();
            String[] nameParts = name.split("-");

            int thisVersion = getVersionInt(nameParts[1]);

            if (thisVersion != serverVersion) {
                upgradedDrivers.add(ServerFileSource.getFilesystemFile(font));
            }
        }
        return upgradedDrivers;
    }

    /**
     * Verify driver.
     * 
     * @param fcw the fcw
     * @return true, if successful
     */
    private boolean verifyDriver(FileContentWrapper fcw) {
        // With this setting every archive is accepted without opening it.
        if ("nocert".equals(certificateDN)) {
            return true;
        }
        try {
            File f = ServerFileSource.getFilesystemFile(fcw);
            try (JarFile jf = new JarFile(f)) {
                Enumeration<JarEntry> entries = jf.entries();
                while (entries.hasMoreElements()) {
                    JarEntry je = entries.nextElement();
                    // Entries under META-INF hold the signature data themselves and carry no
                    // signers, so only content entries are checked.
                    if (!je.getName().startsWith("META-INF/")) {
                        InputStream is = jf.getInputStream(je);
                        // JarFile reports code signers only after the entry has been read
                        // completely, so the content is drained before getCodeSigners is called.
                        IOUtils.copy(is, new ByteArrayOutputStream());
                        CodeSigner[] codeSigners = je.getCodeSigners();
                        if (codeSigners == null) {
                            log.error("E52116 : The driver is not signed or signature is invalid: " + fcw.getName());
                            return false;
                        }
                        boolean valid = false;
                        // Only the first signer is inspected; any certificate in its chain can
                        // satisfy the check.
                        for (Certificate cert : codeSigners[0].getSignerCertPath().getCertificates()) {
                            String currentName = ((X509Certificate) cert).getSubjectDN().getName();

                            // Both names are split on a comma followed by whitespace and compared
                            // as sets, so the configured name matches when all its parts occur in
                            // the subject in any order, e.g. "CN=a, O=b" matches "CN=a, OU=c,
                            // O=b".
                            Set<String> currentNameParts = new HashSet<String>(Arrays.asList(currentName.split(",\\s")));
                            Set<String> certNameParts = new HashSet<String>(Arrays.asList(certificateDN.split(",\\s")));

                            if (currentNameParts.containsAll(certNameParts)) {
                                valid = true;
                                break;
                            }
                        }
                        if (!valid) {
                            log.error("E52117 : The driver is not signed by Acme: " + fcw.getName());
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("E52118 : Could not load esl driver: " + fcw.getName());
            if (log.isDebugEnabled()) {
                log.debug("L52119 : Could not load esl driver: {}", fcw.getName(), ex);
            }
            return false;
        }
        // Also reached when the archive has no entries outside META-INF.
        return true;
    }

    /**
     * Gets the image bytes.
     * 
     * @param type the type
     * @return the image bytes
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private byte[] getImageBytes(int type) throws IOException {
        // The image entry is named after the type id, e.g. type 42 reads "42.png"; a missing entry
        // yields an empty array.
        return getFileAsBytes(type, type + ".png");
    }

    /**
     * Gets the xml bytes.
     * 
     * @param type the type
     * @return the xml bytes
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private byte[] getXmlBytes(int type) throws IOException {
        return getFileAsBytes(type, type + ".xml");
    }

    /**
     * Gets the device file.
     * 
     * @param type the type
     * @param name the name
     * @return the device file
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private DeviceFile getDeviceFile(int type, String name) throws IOException {
        // A driver without a device file name gets a null device file.
        if (name == null || name.length() == 0) {
            return null;
        }

        byte[] bytes = getFileAsBytes(type, name + ".json");
        // Null only when the driver archive itself is missing; a missing .json entry gives an
        // empty array instead and fails in the deserializer.
        if (bytes == null) {
            throw new ConfigurationLoadException("Unable to get device file for: " + type + "-" + name);
        }
        InputStream is = new ByteArrayInputStream(bytes);
        return new JsonDeviceFile(type + "-" + name, new EslDeviceFileDeserializer().loadDeviceFile(is, fonts), fonts);
    }

    /**
     * Gets the file as bytes.
     * 
     * @param type the type
     * @param name the name
     * @return the file as bytes
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private byte[] getFileAsBytes(int type, String name) throws IOException {

        // Rebuilds the archive name from the type and its recorded version, e.g. "42-2.4.1.esl",
        // and unzips the whole archive from memory on each call.
        FileContentWrapper fcw = fs.getFile(FileType.EslDriver, type + "-" + driverVersions.get(Integer.toString(type)) + ".esl");
        if (fcw != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(fcw.getData()));
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Stops at the first entry whose name matches exactly; if none matches, the stream
                // is empty and an empty array is returned.
                if (entryName.equals(name)) {
                    IOUtils.copy(zipStream, os);
                    break;
                }
            }
            return os.toByteArray();
        }
        return null;
    }

    /**
     * Gets the device capabilities.
     * 
     * @param typeId the type id
     * @return the device capabilities for type
     * @throws UnknownDeviceType the unknown device type
     */
    @Override
    public DeviceCapabilities getDeviceCapabilities(int typeId) {
        // Type 0 gets a fresh broadcast-only capability object on every call; it has no fields,
        // images or device file.
        if (typeId == 0) {
            return getBroadCastDeviceCapabilities();
        }
        DeviceCapabilities dc = deviceMap.get(typeId);
        if (dc == null) {
            // Unknown ids raise an unchecked exception instead of returning null.
            throw new UnknownDeviceType(typeId);
        }
        return dc;
    }

    private DeviceCapabilities getBroadCastDeviceCapabilities() {
        JsonEslDriverType type = new JsonEslDriverType();

        HashMap<EslFeature, EnumSet<Revision>> features = new HashMap<EslFeature, EnumSet<Revision>>();
        // The broadcast feature is enabled for every revision.
        features.put(EslFeature.BROADCAST, EnumSet.allOf(Revision.class));
        type.setFeatures(features);
        type.setHideInClient(true);
        type.setName("BroadCastDriver");
        type.setType(0);

        return new DeviceCapabilities(type, null, null, null, null);
    }

    /**
     * Gets all device capabilities.
     * 
     * @return the all device capabilities
     */
    @Override
    public Collection<DeviceCapabilities> getAllDeviceCapabilities() {
        // Returns the map's live values view, so later changes to deviceMap show through.
        return deviceMap.values();
    }

    /**
     * Gets all device capabilities for client configuration.
     * 
     * @return the all device capabilities for client configuration
     */
    @Override
    public Collection<DeviceCapabilities> getAllDeviceCapabilitiesForClientConfiguration() {
        Collection<DeviceCapabilities> result = new ArrayList<DeviceCapabilities>();
        for (DeviceCapabilities devCap : deviceMap.values()) {

            // Only segment and DM display types are offered to client configuration.
            if (devCap.getDriverType().getDisplayType() == EslDisplayType.SEGMENT || devCap.getDriverType().getDisplayType() == EslDisplayType.DM) {
                result.add(devCap);
            }
        }
        return result;
    }

    /**
     * Checks if is device type supported.
     * 
     * @param barcode the barcode
     * @return true, if is device type supported
     */
    @Override
    public boolean isDeviceTypeSupported(ValidESLBarcode barcode) {
        // Type 0 is not in deviceMap, so broadcast is reported unsupported here even though
        // getDeviceCapabilities accepts it.
        return deviceMap.containsKey(barcode.getPLTypeId());
    }

    /**
     * Load fonts.
     * 
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void loadFonts() throws IOException {
        // Unlike getDrivers, read or zip failures here are not caught per file and abort
        // initialize.
        for (FileWrapper fw : getFiles(FileType.EslFont)) {
            FileContentWrapper fcw = fs.getFile(fw);
            if (verifyDriver(fcw)) {
                ByteArrayInputStream is = new ByteArrayInputStream(fcw.getData());

                ZipInputStream zipStream = new ZipInputStream(is);
                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    // The font name is the first .xml entry's name without extension; later .xml
                    // entries in the same archive are ignored.
                    if (entryName.endsWith(".xml")) {
                        String fontName = entryName.substring(0, entryName.lastIndexOf('.'));
                        loadFont(fontName, zipStream);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Load font.
     * 
     * @param font the font
     * @param is the is
     */
    private void loadFont(String font, InputStream is) {
        // Parse failures are logged and the font is left out of the map, so device files
        // referencing it see no entry.
        try {
            Map<Integer, String> fontMap = new CharacterInfoXMLReader().loadCharInfoFromXMLFile(is);
            fonts.put(font, new SegmentFont(fontMap));
        } catch (ParserConfigurationException ex) {
            log.error("E70127 : loadCharInfoFromXMLFile failed", ex);
        } catch (IOException ex) {
            log.error("E70128 : loadCharInfoFromXMLFile failed", ex);
        } catch (SAXException ex) {
            log.error("E70129 : loadCharInfoFromXMLFile failed", ex);
        }
    }

    /**
     * Load drivers.
     * 
     * @throws IllegalArgumentException the illegal argument exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void loadDrivers() throws IllegalArgumentException, IOException {
        // When warp is not allowed, drivers with the WARP feature are skipped entirely and never
        // reach deviceMap.
        boolean allowWarp = sp.getBoolean(SystemParameters.UPDATE_SUCCESS_ALLOW_WARP);
        for (EslDriverType type : getDrivers()) {

            if (!allowWarp && type.hasFeature(EslFeature.WARP, null)) {
                continue;
            }
            List<DeviceFieldCapabilities> fields = new ArrayList<DeviceFieldCapabilities>();
            DeviceFile dev = getDeviceFile(type.getType(), type.getDeviceFileName());
            if (type.getDisplayType() == EslDisplayType.SEGMENT) {
                // Each segment field becomes a boolean capability or a string capability with no
                // length limit.
                for (DeviceField field : dev.getAllDeviceFields().values()) {
                    SegmentFieldName fn = field.getName();
                    if (fn == null) {
                        // This exception is not caught anywhere in the load path, so one undefined
                        // field name stops initialization.
                        throw new IllegalArgumentException("DeviceFile " + dev.getClass() + " refers to a field name not defined in FieldName: "
                                + field.getName());
                    } else if (field instanceof BooleanField) {
                        fields.add(new BooleanFieldCapabilities(fn));
                    } else {
                        fields.add(new StringFieldCapabilities(fn, Integer.MAX_VALUE));
                    }
                }
            }
            // Reads the driver archive three times: for image, XML and, through getDeviceFile
            // above, the device file.
            DeviceCapabilities newDevice = new DeviceCapabilities(type, fields, getImageBytes(type.getType()), getXmlBytes(type.getType()), dev);
            log.info("I52122 : Adding driver for ESL type: {} Name: {}", newDevice.getDriverType().getType(), newDevice.getDriverType().getName());
            // When two drivers declare the same type id, whichever comes later in iteration order
            // replaces the earlier one.
            DeviceCapabilities dc = deviceMap.put(type.getType(), newDevice);
            if (dc != null) {
                log.warn("W65020 : Duplicate ESL type encountered: " + type.getType() +  ". Using the last definition.");
            }
        }

        // With this parameter the driver found under 1320 is re-registered as 1275, and 1321 as
        // 1277, overwriting any driver already under those ids; its driver type id is changed to
        // match.
        if (sp.getBoolean(SystemParameters.TREAT_ALL_DM110_AS_OLD)) {
            DeviceCapabilities t1320 = deviceMap.get(1320);
            DeviceCapabilities t1321 = deviceMap.get(1321);
            if (t1320 != null) {
                JsonEslDriverType d1320 = ((JsonEslDriverType) t1320.getDriverType());
                d1320.setType(1275);
                deviceMap.put(1275, t1320);
            } else {
                log.warn("L67176 : SystemParameter TREAT_ALL_DM110_AS_OLD specifies that all 1275 shall be used as DMPL but the old driver " +
                        "(shipped as PLTYPE 1320) was not found. All DM110 will be treated as new ones.");
                if (deviceMap.get(1275) == null) {
                    log.warn("L67177 : Driver support for new 1275 not found either.");
                }
            }
            if (t1321 != null) {
                JsonEslDriverType d1321 = ((JsonEslDriverType) t1321.getDriverType());
                d1321.setType(1277);
                deviceMap.put(1277, t1321);
            } else {
                log.warn("L90196 : SystemParameter TREAT_ALL_DM110_AS_OLD specifies that all 1277 shall be used as DMPL but the old driver " +
                        "(shipped as PLTYPE 1321) was not found. All DM110 will be treated as new ones.");
                if (deviceMap.get(1277) == null) {
                    log.warn("L90197 : Driver support for new 1277 not found either.");
                }
            }
        }
        
        // Removed whether or not the parameter is set, so 1320 and 1321 are never served directly;
        // a remapped driver stays reachable under its new key.
        deviceMap.remove(1320);
        deviceMap.remove(1321);

        // Now make sure all drivers are bidirectionally compatible and complete
        Map<Integer, Set<Integer>> compatibilityMatrix = new HashMap<Integer, Set<Integer>>();
        for (DeviceCapabilities dc : deviceMap.values()) {
            // Empty lists get the type itself so it appears in its own matrix row; the list is
            // mutated in place, so it must be modifiable.
            if (dc.getDriverType().getCompatibleTypes().isEmpty()) {
                dc.getDriverType().getCompatibleTypes().add(dc.getDriverType().getType()); // Compatible with self, just to get the matrix right
            }
            compatibilityMatrix.put(dc.getDriverType().getType(), new HashSet<Integer>(dc.getDriverType().getCompatibleTypes()));
        }
        // Makes the relation symmetric: if 1 lists 2, then 1 is added to 2's row. Ids without a
        // loaded driver are skipped.
        for (DeviceCapabilities dc : deviceMap.values()) {
            for (Integer typeId : dc.getDriverType().getCompatibleTypes()) {
                Set<Integer> typeSet = compatibilityMatrix.get(typeId);
                if (typeSet == null) {
                    log.debug("L52120 : Type " + dc.getDriverType().getType() + " has a compatible type with id " + typeId + " that does not have a driver.");
                    continue;
                }
                typeSet.add(dc.getDriverType().getType());
            }
        }

        // Finally make sure all driverTypes has the same list of compatible types
        for (DeviceCapabilities dc : deviceMap.values()) {
            Set<Integer> compatibleTypes = compatibilityMatrix.get(dc.getDriverType().getType());
            // Example: 1 lists [1,2] and 2 lists [2]; 2's row becomes {1,2}, its size differs from
            // the list, so 2's list is replaced by the sorted [1,2]. Rows are compared only by
            // size.
            if (compatibleTypes.size() != dc.getDriverType().getCompatibleTypes().size()) {
                dc.getDriverType().getCompatibleTypes().clear();
                dc.getDriverType().getCompatibleTypes().addAll(compatibleTypes);
                Collections.sort(dc.getDriverType().getCompatibleTypes());
                log.debug("L52121 : The ESL driver for type " + dc.getDriverType().getType() + " has a mismatch in its list of compatible models.");
            }
        }
    }
}
