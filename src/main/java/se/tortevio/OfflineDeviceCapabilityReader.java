/*
 * Builds an in-memory catalog of label device capabilities from files under
 * PRICER_HOME/R3Server/DeviceFiles, read once in the constructor. The constructor first loads
 * segment fonts from .fnt archives into the fonts map. It then reads driver definitions from .esl
 * archives, and for each driver stores optional picture and XML bytes plus a parsed device file,
 * whose parser needs the fonts already loaded. Lookups by type id or barcode type then read
 * deviceMap, keyed by driver type number. The map is filled during construction and is not changed
 * afterwards by this class.
 */
package se.tortevio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

import se.tortevio.basesupport.pojo.error.ConfigurationLoadException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.driver.CharacterInfoXMLReader;
import se.tortevio.esl.driver.DeviceFieldCapabilities;
import se.tortevio.esl.driver.EslDeviceFileDeserializer;
import se.tortevio.esl.driver.EslDriverDeserializer;
import se.tortevio.esl.driver.SegmentFont;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.JsonDeviceFile;

public class OfflineDeviceCapabilityReader implements DeviceCapabilityReaderInternal {

    private static final Logger log = LogManager.getLogger(OfflineDeviceCapabilityReader.class);
    /**
     * Keyed by EslDriverType.getType(); when two drivers share a type number, the one read later
     * replaces the earlier one and a warning is logged.
     */
    private Map<Integer, DeviceCapabilities> deviceMap = new HashMap<>();

    /**
     * Segment fonts keyed by the base name of the XML entry in a .fnt archive, so entry
     * fonts/abc.xml gives key abc. The map is passed to the device file deserializer and to each
     * JsonDeviceFile.
     */
    private Map<String, SegmentFont> fonts = new HashMap<>();

    public OfflineDeviceCapabilityReader() throws IOException {
        // Fonts must be loaded before the driver loop, because getDeviceFile hands the fonts map
        // to the device file parser.
        loadFonts();
        String pricer_home = System.getenv("PRICER_HOME");
        String deviceFileFolder = pricer_home + File.separator + "R3Server" + File.separator + "DeviceFiles";

        for (EslDriverType type : getDrivers()) {
            // Passed empty; nothing in this class adds field capabilities to it.
            List<DeviceFieldCapabilities> fields = new ArrayList<>();

            int typeId = type.getType();

            // For type 12 these are DeviceFiles/12/12.png and DeviceFiles/12/12.xml; a missing
            // file leaves its byte array null rather than failing the load.
            File imgFile = new File(deviceFileFolder + File.separator + typeId + "/" + typeId + ".png");
            File xmlFile = new File(deviceFileFolder + File.separator + typeId + "/" + typeId + ".xml");

            byte[] imgBytes = null;
            byte[] xmlBytes = null;
            if (imgFile.exists()) {
                imgBytes = FileUtils.readFileToByteArray(imgFile);

            }
            if (xmlFile.exists()) {
                xmlBytes = FileUtils.readFileToByteArray(xmlFile);
            }

            // Map.put returns the entry it replaced, and that return value is how a duplicate type
            // number is detected.
            DeviceCapabilities dc = this.deviceMap.put(type.getType(), new DeviceCapabilities(type, fields, imgBytes, xmlBytes,
                    getDeviceFile(typeId, type.getDeviceFileName())));
            if (dc != null) {
                log.warn("W65020 : Duplicate ESL type encountered: " + type.getType() + ". Using the last definition.");
            }
        }
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(int typeId) {
        return this.deviceMap.get(typeId);
    }

    @Override
    public Collection<DeviceCapabilities> getAllDeviceCapabilities() {
        // Returns the map's live values view, not a copy; its iteration order follows the HashMap,
        // not the order the files were read.
        return this.deviceMap.values();
    }

    /*
     * Only takes the ones with segment or DM display
     */
    @Override
    public Collection<DeviceCapabilities> getAllDeviceCapabilitiesForClientConfiguration() {
        // A new list is built, so callers can change it without touching deviceMap.
        Collection<DeviceCapabilities> result = new ArrayList<>();

        for(DeviceCapabilities devCap:  this.deviceMap.values()) {
            if (devCap.getDriverType().getDisplayType() == EslDisplayType.SEGMENT || devCap.getDriverType().getDisplayType() == EslDisplayType.DM) {
                result.add(devCap);
            }
        }
        return result;
    }
    
    @Override
    public DeviceCapabilities getDeviceCapabilities(ValidESLBarcode barcode) {
        return this.deviceMap.get(barcode.getPLTypeId());
    }

    @Override
    public EslDriverType getDriverType(ValidESLBarcode barcode) {
        // getDeviceCapabilities returns null for a type not in the map, so the call on it only
        // works for supported types. Callers can check isDeviceTypeSupported first; the int
        // overload below returns null in that case instead.
        return getDeviceCapabilities(barcode).getDriverType();
    }
    
    private List<EslDriverType> getDrivers() throws IOException {
        List<EslDriverType> drivers = new ArrayList<EslDriverType>();
        EslDriverDeserializer deserializer = new EslDriverDeserializer(true);
        String pricer_home = System.getenv("PRICER_HOME");
        String deviceFileFolder = pricer_home + File.separator + "R3Server" + File.separator + "DeviceFiles";

        File driverDir = new File(deviceFileFolder);
        ByteArrayOutputStream out = null;

        // listFiles returns null when the folder is missing or is not a directory, so the folder
        // must exist before construction.
        for (File f : driverDir.listFiles()) {
            String extension = FilenameUtils.getExtension(f.toString());
            // Only .esl archives directly in the folder are read, in whatever order listFiles
            // gives them.
            if(extension.equals("esl")) {
                ZipFile zipFile = new ZipFile(f.toString());
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = FilenameUtils.getBaseName(entry.getName());
                    // Driver definitions are the json entries with purely numeric names
                    if (FilenameUtils.getExtension(entry.toString()).equals("json") && !name.matches(".*[a-zA-Z]+.*")) {
                        InputStream is = zipFile.getInputStream(entry);
                        // Each matching entry yields one driver, so one archive may add several
                        // drivers. The same type number from two entries becomes a duplicate in
                        // the constructor.
                        drivers.add(deserializer.getDriver(is));
                        is.close();
                    }
                }
            }
        }
        return drivers;
    }

    @Override
    public EslDriverType getDriverType(int typeId) {
        DeviceCapabilities deviceCapabilities = getDeviceCapabilities(typeId);
        if (deviceCapabilities == null) {
            return null;
        }
        return deviceCapabilities.getDriverType();
    }

    @Override
    public boolean isDeviceTypeSupported(ValidESLBarcode barcode) {
        return this.deviceMap.containsKey(barcode.getPLTypeId());
    }

    @Override
    public void initialize() throws IllegalArgumentException {
        
        
    }

    /**
     * Returns null when the driver names no device file. Otherwise it reads the first .esl archive
     * named "<type id>-<version>.esl", so type 12 matches "12-1.0.0.esl" but not "123-1.0.0.esl".
     */
    private DeviceFile getDeviceFile(int typeId, String name) throws IOException {
        if (name == null || name.length() == 0) {
            return null;
        }
        
        String pricer_home = System.getenv("PRICER_HOME");
        String deviceFileFolder = pricer_home + File.separator + "R3Server" + File.separator + "DeviceFiles";
        File driverDir = new File(deviceFileFolder);
        driverDir.listFiles();

        FileFilter fileFilter = new WildcardFileFilter(typeId + "-*.esl");
        File deviceFile = driverDir.listFiles(fileFilter)[0];

        if(!deviceFile.exists()) {
            throw new ConfigurationLoadException("Unable to get device file for: " + typeId + "-" + name);
        }

        ZipFile zipFile = new ZipFile(deviceFile.toString());
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String zipName = FilenameUtils.getBaseName(entry.toString());
            // The device file is the json entry whose name contains letters
            if(FilenameUtils.getExtension(entry.toString()).equals("json") && zipName.matches(".*[a-zA-Z]+.*")) {
                InputStream is = zipFile.getInputStream(entry);
                // The device file is named "<type id>-<device file name>" and parsed with the
                // shared fonts. Only the first such entry in the archive is used, because the
                // method returns at once.
                JsonDeviceFile jsonDeviceFile = new JsonDeviceFile(typeId + "-" + name, new EslDeviceFileDeserializer().loadDeviceFile(is, fonts), fonts);
                is.close();
                return jsonDeviceFile;
            }
        }

        // Reached when the archive holds no JSON entry whose base name contains a letter.
        throw new ConfigurationLoadException("Unable to get device file for: " + typeId + "-" + name);
    }
    /**
     * Scans every .fnt archive in the device file folder and hands each XML entry to loadFont.
     * When an entry name is seen twice, the font parsed last is kept.
     */
    private void loadFonts() throws IOException {
        String pricer_home = System.getenv("PRICER_HOME");
        String deviceFileFolder = pricer_home + File.separator + "R3Server" + File.separator + "DeviceFiles";

        File driverDir = new File(deviceFileFolder);

        for (File f : driverDir.listFiles()) {
            String extension = FilenameUtils.getExtension(f.toString());
            if(extension.equals("fnt")) {
                ZipFile zipFile = new ZipFile(f.toString());
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (FilenameUtils.getExtension(entry.toString()).equals("xml")) {
                        String name = FilenameUtils.getBaseName(entry.toString());
                        InputStream is = zipFile.getInputStream(entry);
                        loadFont(name, is);
                        is.close();
                    }

                }
            }

        }
    }
    /**
     * Parses one font's character table into a SegmentFont. A parse or read error is logged with
     * its own code and the font is left out, so loading goes on with the rest.
     */
    private void loadFont(String font, InputStream is) {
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
}
