/*
 * Describes what a PRC backup or configuration export should contain: a name, a description, a
 * type, a list of chosen content categories, and extra database tables and files. The two factory
 * methods build preset selections and flag them as dummy. Every is* query goes through one
 * membership check, where ALL and FULL_BACKUP stand for several categories. getCopy builds a new
 * instance that shares the chosen and extra lists with the original.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PricerPrcConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ConfigChoice { SYSTEM_CONFIG, ESL_CONFIG, ITEM_DATA, ESL_LINK_DATA, INFRA, HISTORY, LOGS, POSTER_DESIGN, FULL_BACKUP, ALL;

        private static final long serialVersionUID = 1L;
    }

    public enum PrcType { BACKUP, CONFIGURATION;

        private static final long serialVersionUID = 1L;
    }

    public enum PrcVersion {
        VERSION_1_0(1.0f),
        VERSION_1_1(1.1f);

        private static final long serialVersionUID = 1L;

        private float version;

        private PrcVersion(float version) {
            this.version = version;
        }

        public float getVersionValue() {
            return version;
        }

        /**
         * Matches the text against String.valueOf of each float, so only "1.0" and "1.1" are
         * accepted; "1", "1.10", " 1.1" and null all reach the IllegalArgumentException.
         */
        public static PrcVersion getVersion(String version) {
            if (version != null && version.equals(String.valueOf(PrcVersion.VERSION_1_0.getVersionValue()))) {
                return PrcVersion.VERSION_1_0;
            } else if (version != null && version.equals(String.valueOf(PrcVersion.VERSION_1_1.getVersionValue()))) {
                return PrcVersion.VERSION_1_1;
            }
            throw new IllegalArgumentException("Unknown PrcVersion: " + version);
        }

    }

    public enum PrcConfigName {

        FULL_SYSTEM_BACKUP("Full System Backup", "new_full_backup", "This is a full backup of your pricer server to be used with installation."),
        PFI_ITEM_LINK("PFI Item Link", "new_pfi_config", "This is a link backup of your pricer server"),
        CUSTOMER_CONFIGURATION("Standard Customer Configuration", "new_customer_config", "This is the configuration of your pricer server");

        private static final long serialVersionUID = 1L;

        private String headerName;
        private String configName;
        private String description;

        private PrcConfigName(String headerName, String configName, String description) {
            this.headerName = headerName;
            this.configName = configName;
            this.description = description;
        }

        public String getHeaderName() {
            return headerName;
        }
        public String getConfigName() {
            return configName;
        }
        public String getDescription(){
            return description;
        }
    }

    /**
     * Every instance, copies included, starts at VERSION_1_1, and no method in this class changes
     * it.
     */
    protected PrcVersion version = PrcVersion.VERSION_1_1;
    protected final PrcType type;
    protected String name;
    protected String description;

    /**
     * Only the two factory methods set this, through the private setter; the constructors and
     * getCopy leave it false.
     */
    protected boolean dummy = false;

    /**
     * The first constructor starts this empty, so every is* query returns false until entries are
     * added.
     */
    protected List<ConfigChoice> chosen;

    // database tables to include
    protected List<String> extraDbTables;

    // files for the server to include
    protected List<File> extraFiles;

    public PricerPrcConfiguration(String name, String description, PrcType type) {
        this.name = name;
        this.description = description;
        this.chosen = new ArrayList<ConfigChoice>();
        this.type = type;
    }

    /**
     * The lists are stored as given, not copied, so later changes by the caller show up here; null
     * extra lists are replaced by the getters on first access.
     */
    public PricerPrcConfiguration(String name, String description, PrcType type, List<ConfigChoice> choices, List<String> extraDbTables, List<File> extraFiles) {
        this.name = name;
        this.description = description;
        this.extraDbTables = extraDbTables;
        this.extraFiles = extraFiles;
        this.type = type;
        this.chosen = choices;
    }

    /**
     * Holding FULL_BACKUP makes every is* query true except isLogs.
     */
    public static PricerPrcConfiguration getFullBackupConfiguration(String name, String description) {

        List<ConfigChoice> choices = new ArrayList<ConfigChoice>();
        choices.add(ConfigChoice.FULL_BACKUP);

        PricerPrcConfiguration c = new PricerPrcConfiguration(name, description, PrcType.BACKUP, choices, null, null);
        c.setDummy(true);
        return c;
    }

    /**
     * Only isSystemConfig, isEslConfig and isPosterDesign return true for this preset.
     */
    public static PricerPrcConfiguration getCustomerConfiguration(String name, String description) {

        List<ConfigChoice> choices = new ArrayList<ConfigChoice>();
        choices.add(ConfigChoice.SYSTEM_CONFIG);
        choices.add(ConfigChoice.ESL_CONFIG);
        choices.add(ConfigChoice.POSTER_DESIGN);

        PricerPrcConfiguration c = new PricerPrcConfiguration(name, description, PrcType.CONFIGURATION, choices, null, null);
        c.setDummy(true);
        return c;
    }

    public String getName() {
        return name;
    }

    /**
     * URL form encoding turns spaces into '+', e.g. "Full System Backup" becomes
     * "Full+System+Backup".
     */
    public String getEncodedName() throws UnsupportedEncodingException{
        return URLEncoder.encode(name, "UTF-8");
    }

    public String getDescription() {
        return description;
    }

    private void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    /**
     * Creates the list on first call and returns the stored list, so a caller's additions persist;
     * toString reads the field directly and prints null until this or the constructor has set it.
     */
    public List<String> getExtraDbTables() {
        if (this.extraDbTables == null) {
            this.extraDbTables = new ArrayList<String>();
        }
        return this.extraDbTables;
    }

    public List<File> getExtraFiles() {
        if( this.extraFiles == null) {
            this.extraFiles = new ArrayList<File>();
        }
        return this.extraFiles;
    }

    public PrcVersion getVersion() {
        return this.version;
    }

    /**
     * Each entry can grant the query: an exact match, ALL for anything, or FULL_BACKUP for
     * anything but LOGS. E.g. chosen [ESL_CONFIG, FULL_BACKUP] and query LOGS: ESL_CONFIG fails,
     * FULL_BACKUP is skipped for LOGS, so the result is false.
     */
    private boolean isChoosen(ConfigChoice choice) {
        for (ConfigChoice c : this.chosen) {
            if (c.equals(choice)) {
                return true;
            } else if (c.equals(ConfigChoice.ALL)) {
                return true;
            } else if (c.equals(ConfigChoice.FULL_BACKUP)) {
                if (!choice.equals(ConfigChoice.LOGS)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSystemConfig() {
        return isChoosen(ConfigChoice.SYSTEM_CONFIG);
    }

    public boolean isEslConfig() {
        return isChoosen(ConfigChoice.ESL_CONFIG);
    }

    public boolean isHistory() {
        return isChoosen(ConfigChoice.HISTORY);
    }

    public boolean isEslLinkData() {
        return isChoosen(ConfigChoice.ESL_LINK_DATA);
    }

    public boolean isItemData() {
        return isChoosen(ConfigChoice.ITEM_DATA);
    }

    public boolean isInfrastructure() {
        return isChoosen(ConfigChoice.INFRA);
    }

    public boolean isLogs() {
        return isChoosen(ConfigChoice.LOGS);
    }

    public boolean isPosterDesign() {
        return isChoosen(ConfigChoice.POSTER_DESIGN);
    }

    public boolean isDummy() {
        return dummy;
    }

    /**
     * A null argument keeps this instance's type, and BACKUP is the fallback when both are null.
     * The copy shares chosen and the extra lists, and it gets dummy false and the default version.
     */
    public PricerPrcConfiguration getCopy(PrcType type) {
        if (type == null && this.type != null) {
            return new PricerPrcConfiguration(this.name, this.description, this.type, this.chosen, this.extraDbTables, this.extraFiles);
        } else {
            return new PricerPrcConfiguration(this.name, this.description, type != null ? type : PrcType.BACKUP, this.chosen, this.extraDbTables, this.extraFiles);
        }
    }

    @Override
    public String toString() {
        return "PricerPrcConfiguration [name=" + this.name + ", systemConfig=" + isSystemConfig() + ", eslConfig=" + isEslConfig() + ", description=" + this.description + ", eslLinkData=" + isEslLinkData() + ", itemData=" + isItemData() + ", history=" + isHistory() + ", infrastructure=" + isInfrastructure() + ", logs=" + isLogs() + ", extraDbTables=" + this.extraDbTables + ", extraFiles=" + this.extraFiles + ", version=" + this.version + "]";
    }

    public PrcType getType() {
        return type;
    }

}
