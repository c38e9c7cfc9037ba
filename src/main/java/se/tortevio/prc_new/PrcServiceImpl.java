/*
 * Installs, generates, stores and reads PRC packages and the saved configurations that describe
 * them. install hands a file to PricerPrcInstaller and then records the file's SHA-1 as a system
 * parameter. generatePrc gets a PrcCreator bean and remembers it by output file name in
 * prcCreators; getStatus and getPrcFile consult that map together with the file system, and bytes
 * are returned only once a file is COMPLETED. systemBackup runs generatePrc synchronously, moves
 * the result into the database backup folder and prunes older backups. Configurations are
 * Java-serialized objects in the PRC_CONFIG folder, and the two built-in configurations are built
 * in code rather than read from disk.
 */
package se.tortevio.prc_new;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.prc.PrcHistory;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.LimitedHashMap;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.repositories.PrcHistoryRepository;
import se.tortevio.prc_new.installer.NotValidPrcException;
import se.tortevio.prc_new.installer.PricerPrcInstaller;

@Service("PrcService")
public class PrcServiceImpl implements PrcServiceInternal {

    private static final Logger log = LogManager.getLogger(PrcServiceImpl.class);

    /**
     * Tables treated as standard: getCustomTables reports every database table whose name matches
     * none of these entries, ignoring case.
     */
    public static final List<String> pricerTableNames = Arrays.asList(
            "ECFULLCONFIG","BACKOFFICE_COMMAND","BACKOFFICE_COMMAND_ENTRY","BACKOFFICE_COMMAND_ENTRY_SIC",
            "BACKOFFICE_COMMAND_ENTRY_HISTORY","BACKOFFICE_COMMAND_ESL_HISTORY","BACKOFFICE_COMMAND_HISTORY",
            "BACKOFFICE_DAILY_STATISTICS","BASESTATION","BASESTATIONTYPE","D1PLREGISTER","DM_SHOWVIEW","DMPLREGISTER",
            "ECLINK","ECLINK_PROPERTIES","ECLOADEDVIEWS","ECPRINTBATCHINFO","ECPRINTOVERLAYREQUEST","ESL_DIRTY_FLAG",
            "ESL_STATUS_HISTORY","ESLHISTORY","ESLTRANSMISSIONINFO","ESLTRANSMISSIONINFO_LED","FALSE_ACK_TEST_STAT",
            "GLOBALPARAMETER","IPF","ITEM","ITEM_DELAYED","ITEM_SIC","PLROAMINFO","POSTER_CONFIG",
            "PRC_HISTORY","PRELOADKEYCODES","PRICERLABEL","PRICERLABEL_IMAGE","PRICERLABEL_PROPERTIES","PRICERLABEL_UNLINKED",
            "PRINTHOSTCONFIGURATION","PRINTMODELCONFIGURATION","SCHEDULEDJOB","SCHEDULEDJOB_HISTORY","SCHEDULEDJOB_PARAMETERS",
            "STICKERSIZE","SUBCELL","SUBCELLTRXMAP","SYSTEMPARAMETER","TEXTADAPTERCONFIGURATION","TEXTADAPTERFIELDPROPERTIES",
            "TRANSCEIVER","TRANSCEIVERTYPE","JPAIDGEN","PROPERTIES_PRP","WEBPAGECONFIG","WEBUICONFIG","PDA_CONFIGURATION",
            "PDA_ITEM_CHANGE","POSTER_TEMPLATE","MESSAGE_RESOURCES","ESL_ACCESS_CODE",
            "PICK_LIST","PICK_LIST_ITEM","PICK_LIST_ACTUAL_ITEM","FLASH_LED_KEEP_ALIVE","LICENSE",
            "SERVER_STATUS","GEO_STORE", "ALERTS",
            "RETRANSMISSON_DETAILS", "CLOUD_LABEL_UPDATE_REQUEST", "MERCHANDISING_SHELF_TALKER_CHANGE",
            "TASK_TO_LIGHT_LIST","TASK_TO_LIGHT_LIST_ITEM","TASK_TO_LIGHT_LIST_ITEM_TASK_VALUE","TASK_TO_LIGHT_LIST_TASK","TASK_TO_LIGHT_LIST_TASK_VALUE",
            "STORE_INFORMATION","STORE_BUSINESS_HOURS", "ARTICLE_GROUP", "ARTICLE_GROUP_CONFIGURATION",
            "IR_POS_BASE_DATA", "FINGERPRINT_CALIBRATION", "FINGERPRINT_REMOVE",
            "UM_API_KEY", "UM_CONFIGURATION", "UM_EXTERNAL_GROUPS", "UM_EXTERNAL_USER_SETTINGS", "UM_GROUP",
            "UM_GROUP_ROLES", "UM_GROUP_USER", "UM_USER", "UM_USER_LOGIN_TOKEN",
            "TRX_TRANSMISSION_TIME_TOTAL", "TRX_TRANSMISSION_TIME_DAILY");

    public static List<String> getPricerTableNames() {
        return pricerTableNames;
    }

    /**
     * Creators keyed by the generated PRC file name, filled only by generatePrc; getStatus uses an
     * entry to tell a running job from a finished or failed one.
     */
    private Map<String, PrcCreator> prcCreators = new LimitedHashMap<>(20);

    private final PrcHistoryRepository prcHistoryRepository;
    private IDBFactory dbFactory;
    private SystemParameterInternal systemParameter;

    @Autowired
    public PrcServiceImpl(PrcHistoryRepository prcHistoryRepository, IDBFactory dbFactory, SystemParameterInternal systemParameter){
        this.prcHistoryRepository = prcHistoryRepository;
        this.dbFactory = dbFactory;
        this.systemParameter = systemParameter;
    }

    @Override
    public boolean install(String prcPath){
        File prcFile = new File(prcPath);
        if(prcFile.exists()){
            log.info("I36876 : Starting for installation of prc ");
            PricerPrcInstaller installer;
            try {
                installer = PricerPrcInstaller.getPricerPrcInstaller(prcFile);
                PricerPrcInstaller.PrcInstallResult result = installer.install();
                if(!result.equals(PricerPrcInstaller.PrcInstallResult.SUCCESS)) {
                    log.error("E36913 : Failed to install supplied prc, installer returned: {}", result.name());
                    return false;
                }
            } catch (NotValidPrcException e) {
                log.error("E36882 : The prc file is not a valid prc! {}",e.getMessage(),e);
                return false;
            }

            try {
                // The checksum is the hex string of the SHA-1 over the whole file and is taken
                // only after a successful install; a hashing failure is only logged and the
                // install still counts as successful.
                String configurationChecksum = Files.hash(prcFile, Hashing.sha1()).toString();
                systemParameter.update(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM, configurationChecksum);
            } catch (IOException e) {
                log.warn("L45645 : Failed to update system parameter INSTALLED_CONFIGURATION_CHECKSUM",e);
            }

            log.info("L45227 : Prc {} installed successfully",prcFile);

        }else{
            log.error("E36877 : The prc file pointed at does not exists or is nor readable! {}",prcFile.getAbsolutePath());
            System.err.println("Prc file does not exist!");
            System.exit(1);
        }
        return true;
    }

    @Override
    public File generatePrc(PricerPrcConfiguration configuration, boolean async){
        if(configuration == null){
            throw new IllegalArgumentException("Name cannot be null!");
        }
        PrcCreator prcCreator = PricerApplicationContextHolder.getBean(PrcCreator.class);
        prcCreator.setConfig(configuration);
        File genPrcFile = prcCreator.genPrcFile(async);
        // Registration happens only after genPrcFile returns, so a status query on this name
        // cannot find the creator before this point.
        prcCreators.put(genPrcFile.getName(),prcCreator);
        return genPrcFile;
    }

    @Override
    public byte[] getPrcFile(String name){
        if(name == null){
            throw new IllegalArgumentException("Name cannot be null!");
        }
        if(getStatus(name) != Status.COMPLETED){
            throw new IllegalStateException("Unknown or incomplete PRC file.");
        }
        File prcFile = getPrcFileName(name);
        try(InputStream is = new FileInputStream(prcFile)){
            byte[] bytes = IOUtils.toByteArray(is);
            return bytes;
        }catch(IOException ex){
            return null;
        }
    }

    @Override
    public Status getStatus(String prcFileName){
        File prcFile = getPrcFileName(prcFileName);
        return getStatus(prcFile);
    }

    /**
     * Resolves the name against the PRC folder and compares canonical paths, so a name such as
     * "../x.prc" or a symbolic link leading out of the folder throws IllegalArgumentException.
     */
    private File getPrcFileName(String prcFileName) {
        File prcFile = new File(PrcCreator.getPrcFolder(),prcFileName);
        File prcFolder = new File(PrcCreator.getPrcFolder(),".");
        try {
            if(!prcFile.getCanonicalFile().toPath().startsWith(prcFolder.getCanonicalFile().toPath())){
                throw new IllegalArgumentException("PRC file name must refer to a file in the PRC folder.");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to resolve PRC file name.", e);
        }
        return prcFile;
    }

    @Override
    public Status getStatus(File prcFile){
        PrcCreator pc = prcCreators.get(prcFile.getName());
        if(pc != null){
            if(pc.isRunning()){
                return Status.RUNNING;
            }else if(prcFile.exists()){
                return Status.COMPLETED;
            }else{
                return Status.FAILED;
            }
        }

        if(prcFile.exists()){
            // File exists but was not created by a tracked creator
            return Status.COMPLETED;
        }else
            return Status.UNKNOWN;
    }

    @Override
    public boolean systemBackup(PricerPrcConfiguration config) {
        if (config != null) {

            File configTargetPath = new File(DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getDatabaseBackupFullFilePath());
            File targetFolder = configTargetPath.getParentFile();
            String filenameExlusiveExt = configTargetPath.getName().substring(0,configTargetPath.getName().lastIndexOf("."));
            String targetFileName = filenameExlusiveExt+
                    "-"+
                    FileDirUtils.getFileDateSuffix()+
                    R3ServerFileUtil.R3FileExtension.PRC.getExt();

            if(!targetFolder.exists()){
                if(!targetFolder.mkdirs()){
                    log.error("E37013 : Failed to create target folder for storage of prc at: {}",targetFolder.getAbsolutePath());
                    return false;
                }
            }

            File dest = new File(targetFolder,targetFileName);

            try {
                boolean failed = false;

                // async is false so that the file is complete before it is renamed; this call also
                // registers the creator under the work file's name.
                File result = generatePrc(config,false);
                if (!result.renameTo(dest)) {
                    failed = true;
                    log.error("E37010 : Failed to move prc to target at: {}", dest.getAbsolutePath());
                }

                // After a successful rename the work file no longer exists and nothing is deleted;
                // after a failed rename the work file is removed so that it does not stay in the
                // PRC folder.
                if(result.exists() && !result.delete()){
                    log.error("E37011 : Failed to remove work-prc: {}",result.getAbsolutePath());
                }

                if(!failed){
                    // Pruning runs only after a successful move. It passes the configured backup
                    // count, a filter on the shared base name ignoring case, and
                    // FileDirUtils.dateComparator to limitFiles.
                    FileDirUtils.limitFiles(
                            DBConfigController.getSingleton().getDatabaseBackUpDir(),
                            DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getNumberOfBackupsSaved(),
                            (dir,name) -> name.toUpperCase().startsWith(filenameExlusiveExt.toUpperCase()),
                            FileDirUtils.dateComparator
                    );
                    return true;
                }

                return false;
            } catch (IOException e) {
                // Reached only when limitFiles fails, so false is returned even though the new
                // backup file is already in place.
                log.error("E37012 : Error from FileDirUtils.limitFiles: {}",e.getMessage(),e);
                return false;
            }
        } else {
            log.error("E37014 : Cannot handle null as config!");
            return false;
        }
    }

    @Override
    public List<PricerPrcConfiguration> getPrcConfigurations(PricerPrcConfiguration.PrcType type) throws RemoteException{
        List<File> configFiles = R3ServerFileUtil.getChildren(R3ServerFileUtil.R3Folder.PRC_CONFIG,
                R3ServerFileUtil.R3FileExtension.PRC_CONFIGURATION);
        List<PricerPrcConfiguration> pricerPrcConfigs = new ArrayList<>();
        // full system backup
        if(type == null || type.equals(PricerPrcConfiguration.PrcType.BACKUP)){
            pricerPrcConfigs.add(PricerPrcConfiguration.getFullBackupConfiguration(
                    PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP.getHeaderName(),
                    PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP.getDescription()));
        }
        if(type == null || type.equals(PricerPrcConfiguration.PrcType.CONFIGURATION)){
            pricerPrcConfigs.add(PricerPrcConfiguration.getCustomerConfiguration(
                    PricerPrcConfiguration.PrcConfigName.CUSTOMER_CONFIGURATION.getHeaderName(),
                    PricerPrcConfiguration.PrcConfigName.CUSTOMER_CONFIGURATION.getDescription()));
        }

        for(File f : configFiles){
            PricerPrcConfiguration ppc = getPricerPrcConfiguration(f);
            if(ppc != null){
                if(ppc.getType() == null)
                    ppc = ppc.getCopy(PricerPrcConfiguration.PrcType.BACKUP);
                if(type == null || ppc.getType().equals(type)){
                    pricerPrcConfigs.add(ppc);
                }
            }
        }

        return pricerPrcConfigs;
    }

    @Override
    public void savePrcConfiguration(PricerPrcConfiguration config) throws RemoteException{
        FileOutputStream fos = null;
        File file = R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.PRC_CONFIG,
                config.getName()+ R3ServerFileUtil.R3FileExtension.PRC_CONFIGURATION.getExt());

        File f = file.getParentFile();
        if (f == null) {
            log.error("E36969 : Internal error. Parent to Pricerserver directory null.");
            throw new IllegalArgumentException("Internal error. Parent to Pricerserver directory null.");
        }
        if (!f.exists()) {
            f.mkdirs();
        }

        try {

            fos = new FileOutputStream(file);
            // The delegate closes its ObjectOutputStream and with it fos; the close in finally
            // covers the case where the delegate never wraps the stream.
            savePrcConfiguration(config, fos);

        } catch (FileNotFoundException e) {
            log.error("E36920 : FileNotFoundException while opening stream for file! {}",e.getMessage(),e);
        } finally {
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                log.error("E36918 : IOException while closing stream! {}",e.getMessage(),e);
            }
        }
    }

    @Override
    public void savePrcConfiguration(PricerPrcConfiguration config, OutputStream os) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(os);
            oos.writeObject(config);
        } catch (IOException ex) {
            log.error("E36919 : IOException while writing ItemPropertyDump! {}",ex.getMessage(),ex);
        } finally {
            try {
                if(oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                log.error("E36921 : IOException while closing stream! {}",e.getMessage(),e);
            }
        }
    }

    /**
     * Reads the content of a file and return the PricerPrcConfiguration in the file.
     * @param file A file.
     * @return The PricerPrcConfiguration in the file. <code>null</code> if an error occurs.
     */
    @Override
    public PricerPrcConfiguration getPricerPrcConfiguration(File file) {
        // A null or missing file throws, while read and deserialization errors return null.
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File to read from cannot be null and must exist!");
        }
        PricerPrcConfiguration ppc = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ppc = getPricerPrcConfiguration(is);
        } catch (FileNotFoundException ex) {
            log.error("E36916 : Failed to get FileinputStream from file: {}",ex.getMessage(),ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    log.error("E36917 : Failed to close FileInputStream for file: {}",ex.getMessage(),ex);
                }
            }
        }
        return ppc;
    }

    @Override
    public PricerPrcConfiguration getPricerPrcConfiguration(InputStream is) {
        PricerPrcConfiguration ppc = null;
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(is);
            ppc = (PricerPrcConfiguration) ois.readObject();
        } catch (IOException e) {
            log.error("E36923 : IOException while reading PricerPrcConfiguration!",e);
        } catch (ClassNotFoundException e) {
            log.error("E36915 : ClassNotFoundException while reading ItemPropertyDump {}",e.getMessage(),e);
        } finally {
            try {
                if(ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                log.error("E36922 : Got IOException on closing input streams! {}",e.getMessage(),e);
            }
        }

        return ppc;
    }

    @Override
    public void deletePrcConfiguration(PricerPrcConfiguration config) throws RemoteException{
        File file = R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.PRC_CONFIG,
                config.getName()+ R3ServerFileUtil.R3FileExtension.PRC_CONFIGURATION.getExt());
        if (file.exists()) {
            boolean success = file.delete();
            if (!success) {
                log.error("E90160 : Failed to delete the file {}", file.getAbsolutePath());
            }
        }
    }

    @Override
    public List<String> getCustomTables() {
        List<String> result = new ArrayList<>();
        try {
            List<String> allPricerTableNames = dbFactory.getAllPricerTableNames();
            for (String tableName : allPricerTableNames) {
                boolean exists = false;
                for (String pricerTableName : pricerTableNames) {
                    if(tableName.equalsIgnoreCase(pricerTableName)) {
                        exists = true;
                        break;
                    }
                }
                if(!exists) {
                    result.add(tableName);
                }
            }
        } catch (SQLException e) {
            log.error("E36995 : Failed to get list of table names! {}",e.getMessage(),e);
        }
        return result;
    }

    /**
     * scans the PRC_CONFIG-folder for a specified PRC-configuration.
     *
     * @param name
     * @return the found configuration. <code>null</code> if no such configuration
     * exists.
     */
    @Override
    public PricerPrcConfiguration getPrcConfiguration(String name) {
        // A null name throws NullPointerException here. The built-in names win over a saved file
        // that has the same name.
        if (name.equals(PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP.getHeaderName())) { // full system backup
            return PricerPrcConfiguration.getFullBackupConfiguration(
                    PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP.getHeaderName(),
                    PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP.getDescription());
        }
        if (name.equals(PricerPrcConfiguration.PrcConfigName.CUSTOMER_CONFIGURATION.getHeaderName())) { // customer configuration
            return PricerPrcConfiguration.getCustomerConfiguration(
                    PricerPrcConfiguration.PrcConfigName.CUSTOMER_CONFIGURATION.getHeaderName(),
                    PricerPrcConfiguration.PrcConfigName.CUSTOMER_CONFIGURATION.getDescription());
        }

        File configFile = R3ServerFileUtil.getFile(
                R3ServerFileUtil.R3Folder.PRC_CONFIG,
                name + R3ServerFileUtil.R3FileExtension.PRC_CONFIGURATION.getExt()
        );
        if (!configFile.exists()) {
            log.error("E37008 : Configuration does not exist! ({})",name);
            return null;
        }
        return getPricerPrcConfiguration(configFile);
    }

    @Override
    public List<PrcHistory> getHistory(){
        return prcHistoryRepository.getAllHistory()
                .stream()
                .map(prcHistoryEntity -> prcHistoryEntity.convertToModel())
                .collect(Collectors.toList());
    }

    /**
     * Values returned by getStatus, following the decision order described there.
     */
    public static enum Status{
        RUNNING,COMPLETED,FAILED,UNKNOWN
    }
}
