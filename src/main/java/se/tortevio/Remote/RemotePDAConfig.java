package se.tortevio.Remote;

import java.io.Serializable;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

// Helper class for storing config values
public class RemotePDAConfig implements Serializable
{
    /**
     * Every field and nested type must stay Serializable for this object to serialize. Changing
     * this value stops earlier serialized copies from loading.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Literal form for joining list values. Keep it in step with LIST_DELIMITER_REGEX.
     */
    public static final String LIST_DELIMITER = "|";
    /**
     * Regex form for String.split, where a bare "|" means alternation of two empty patterns and
     * would split between every character. For example, "a|b".split(LIST_DELIMITER_REGEX) gives
     * "a" and "b".
     */
    public static final String LIST_DELIMITER_REGEX = "\\|";
    // Config system properties, such as language and timeouts
    private ConfigSystem configSystem;
    // Config menu ui properties
    private ConfigMenu configMenu;
    // Config home ui properties
    private ConfigHome configHome;
    // Config link options
    private ConfigLink configLink;
    // Config presentation options
    private ConfigPresentation configPresentation;
    // Config print options
    private ConfigPrint configPrint;
    // Config search options
    private ConfigSearch configSearch;
    // Config for the fingerprint mapping feature
    private ConfigFingerprint configFingerprint;
    // A set of item properties
    private TreeSet<ConfigItemProperty> configItemProperties;
    
    /**
     * This outer class has hand-written accessors but no equals or hashCode, so two configs with
     * the same contents compare unequal.
     */
    public ConfigSystem getConfigSystem() { return configSystem; }
    public void setConfigSystem(ConfigSystem configSystem) { this.configSystem = configSystem; }
    public ConfigMenu getConfigMenu() { return configMenu; }
    public void setConfigMenu(ConfigMenu configMenu) { this.configMenu = configMenu; }
    public ConfigHome getConfigHome() { return configHome; }
    public void setConfigHome(ConfigHome configHome) { this.configHome = configHome; }
    public ConfigLink getConfigLink() { return configLink; }
    public void setConfigLink(ConfigLink configLink) { this.configLink = configLink; }
    public ConfigPresentation getConfigPresentation() { return configPresentation; }
    public void setConfigPresentation(ConfigPresentation configPresentation) { this.configPresentation = configPresentation; }
    public ConfigPrint getConfigPrint() { return configPrint; }
    public void setConfigPrint(ConfigPrint configPrint) { this.configPrint = configPrint; }
    public ConfigSearch getConfigSearch() { return configSearch; }
    public void setConfigSearch(ConfigSearch configSearch) { this.configSearch = configSearch; }
    public ConfigFingerprint getConfigFingerprint() { return configFingerprint; }
    public void setConfigFingerprint(ConfigFingerprint configFingerprint) { this.configFingerprint = configFingerprint; }
    /**
     * Returns the stored set itself, so changes a caller makes to it change this config.
     */
    public TreeSet<ConfigItemProperty> getConfigItemProperties() { return configItemProperties; }
    public void setConfigItemProperties(TreeSet<ConfigItemProperty> configItemProperties) { this.configItemProperties = configItemProperties; }

    /**
     * The all-args constructor takes fields in declaration order. Reordering or inserting fields
     * here or in any sibling class changes its parameter list for every caller.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigSystem implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private String language;
        private String theme;
        private boolean loginNeeded;
        private int timeoutDuration;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigMenu implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Enum constants are serialized by name, so renaming one here or in the other enums breaks
         * loading stored configs that use it.
         */
        public enum LogoMode
        {
            HIDDEN,
            DEFAULT,
            CUSTOM,
        }

        private boolean showRefresh;
        private boolean showHome;
        private LogoMode logoMode;
        private int customLogoId;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigHome implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private boolean showLink;
        private boolean showUnlink;
        private boolean showPrint;
        private boolean showPresentation;
        private boolean showItemInformation;
        private boolean showSearch;
        private boolean showQuickSearch;
        private boolean showStatus;
        private boolean showPoster;
        private boolean showPickList;
        private boolean showTaskToLight;
        private boolean showFingerprint;
        private boolean showIconsOnly;
    }
    
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigLink implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public static enum GeoLinkMode {MANUAL_POSITION, MANUAL_POSITION_SNAP_TO_SHELF, AUTO_POSITION, NO_POSITION}

        private boolean playLinkSuccessSound;
        private boolean playLinkFailureSound;
        private boolean showSubcellSelection;
        private boolean showLocationSelection;
        private GeoLinkMode geoLinkMode;
    }
    
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigPresentation implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public static enum PropertyMode {ITEM, ESL}

        // Presentation property mode
        private PropertyMode propertyMode;
        // Property chosen for presentation
        private String property;
        // Limit the values that can be presented using this
        private String limitedValues;
    }
    
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigPrint implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private boolean showPDAListsOnly;
        private boolean showPrinterGroups;
    }
    
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigSearch implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private boolean showFlashProductLocator;
        private boolean showFlashDuration;
        private int defaultFlashDuration;
    }
    
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigFingerprint implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public static enum FingerprintMode {ADD, UPDATE, REMOVE, MEASURE}

        // The radius of the fingerprint icons
        private int fingerprintIconRadius;
        // If it is possible to add new fingerprints
        private boolean enableFingerprintAdd;
        // If it is possible to update existing fingerprints
        private boolean enableFingerprintUpdate;
        // If it is possible to remove fingerprints
        private boolean enableFingerprintRemove;
        // If it is possible to measure fingerprints
        private boolean enableFingerprintMeasure;
        // Default mode for fingerprint mapping
        private FingerprintMode defaultFingerprintMode;
    }
    
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    public static class ConfigItemProperty implements Serializable, Comparable<ConfigItemProperty>
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compareTo(ConfigItemProperty o)
        {
            // Sorts by order alone, so configItemProperties iterates in ascending order. Two
            // entries with the same order count as one, and the TreeSet keeps the first added. A
            // null order throws NullPointerException on insertion.
            return order.compareTo(o.order);
        }

        // Name of property, like "salesprice"
        @EqualsAndHashCode.Include private String property;
        // If property should be visible in item information menu
        private boolean visible;
        // If property should be editable in item information menu
        private boolean editable;
        // If property should give limited values to choose between
        private boolean useLimitedValues;
        // Limited values to choose between
        private String limitedValues;
        // Order of properties
        private Integer order;
        // If property should be visible as a field in search
        private boolean visibleInSearch;
    }

}
