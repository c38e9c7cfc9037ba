/*
 * A fixed catalogue of built-in item properties. Each constant holds a display name, a default
 * number and size, GUI and web visibility flags, a required flag, a customizable-number flag, a
 * value type, a source type and an optional history length. getDefaultItemPropertyId turns a
 * constant into a fresh ItemPropertyId from those defaults, and the getters expose the rest. A
 * missing history length reads as 0 wherever a number is needed.
 */
package se.tortevio.basesupport.pojo.prc;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertyType;

/**
 * Constant arguments follow the constructor order: name, number, size, visibleWeb, visible,
 * required, numberCustomizable, type, source type, history length. E.g. SIC_NUMBER is visible in
 * both GUIs, required and customizable, with STRING type, SIC source and no history.
 */
public enum SystemDefinedItemProperty {
    SIC_NUMBER("SIC_#", 9510, Integer.MAX_VALUE, true, true, true, true, ItemPropertyType.STRING, ItemPropertySourceType.SIC, null),
    LINK_ORDER("Link Order", -101, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LINK, null),
    LINK_VISIBLE("Link Visible", -102, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LINK, null),
    PRICER_INTERNAL_ITEM_SYNC_STATE("PRICER_INTERNAL_ITEM_SYNC_STATE", -103, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.ITEM, null),
    ACCESS_CODE("ACCESS_CODE", -104, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    ACCESS_CODE_RELEASED("ACCESS_CODE_RELEASED", -105, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    KEYCODESTATUS("KEYCODESTATUS", -106, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    REALTIME_TRANSMISSION("REALTIME_TRANSMISSION", -107, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),
    PRICER_API_DURATION("PRICER_API_DURATION", -108, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),
    PRICER_API_STRONG_FLASH("PRICER_API_STRONG_FLASH", -109, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),
    GEO_LOCATION("GEO_LOCATION", -110, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.POSITION, ItemPropertySourceType.NONE, null),
    /**
     * Only the three GEO_LOCATION_* source variants pass a history length (1); GEO_LOCATION itself
     * and every other constant pass null, so isHasHistory is false for them.
     */
    GEO_LOCATION_BLE("GEO_LOCATION_BLE", -111, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.POSITION, ItemPropertySourceType.LABEL, 1),
    GEO_LOCATION_IR("GEO_LOCATION_IR", -112, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.POSITION, ItemPropertySourceType.LABEL, 1),
    GEO_LOCATION_MANUAL("GEO_LOCATION_MANUAL", -113, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.POSITION, ItemPropertySourceType.LABEL, 1),

    /**
     * The default numbers of all constants are distinct, negatives included, but nothing in the
     * enum checks this, so a new constant must pick an unused number.
     */
    PL_ACTION("PL action", 1, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),
    ITEMDPTIDREF("ITEMDPTIDREF", 5, 50, true, true, true, true, ItemPropertyType.STRING, ItemPropertySourceType.ITEM, null),
    ITEMID("ITEMID", 2, 191, true, true, true, false, ItemPropertyType.STRING, ItemPropertySourceType.ITEM, null),
    PLBARCODE("PLBARCODE", 3, 30, true, true, true, true, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    ITEM_NAME("ITEM_NAME", 7, 100, true, true, true, true, ItemPropertyType.STRING, ItemPropertySourceType.ITEM, null),
    ITEM_GROUP("ITEM_GROUP", 6, 20, true, true, true, true, ItemPropertyType.STRING, ItemPropertySourceType.ITEM, null),
    PRICE("PRICE", 23, 10, true, true, true, true, ItemPropertyType.PRICE, ItemPropertySourceType.ITEM, null),
    NUMBER_OF_LABELS("Number Of labels", 77, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),
    PL_ID("PLID", 93, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    ITEMIPF("ITEMIPF", 121, 20, true, true, true, true, ItemPropertyType.STRING, ItemPropertySourceType.ITEM, null),
    MODEL("MODEL", 124, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),

    PFI_UPDATE_TIME("PFI_UPDATE_TIME", 250, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.DATETIME, ItemPropertySourceType.ITEM, null),
    SYSTEM_PARAMETER_ID("Global Parameter Name", 7001, Integer.MAX_VALUE, true, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),
    SYSTEM_PARAMETER_VALUE("Global Parameter Value", 7002, Integer.MAX_VALUE, true, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),

    SUBCELL("PLHOMESUBCELLID", 9100, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    PL_LOCATION("PLLOCATION", 9104, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    FACINGS("FACINGS", 9105, Integer.MAX_VALUE, true, true, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LINK, null),

    VALID_FROM("VALID_FROM", 9500, Integer.MAX_VALUE, true, false, true, false, ItemPropertyType.DATETIME, ItemPropertySourceType.ITEM, null),

    PLSTATE("PLSTATE", 9600, 4, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    PLTYPEIDREF("PLTYPEIDREF", 9601, 11, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    PLLASTOVLDATA("PLLASTOVLDATA", 9603, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    PLBATTERYSTATUS("PLBATTERYSTATUS", 9607, 4, false, true, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    PRELOADED("PRELOADED", 9609, 10, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    LASTTRXRESPONSELIST("LASTTRXRESPONSELIST", 9610, 255, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.LABEL, null),
    PRINTERNAME("PRINTERNAME", 9611, Integer.MAX_VALUE, false, false, true, false, ItemPropertyType.STRING, ItemPropertySourceType.NONE, null),
    ;

    private String name;
    private int defaultNumber;
    private boolean required;
    private int defaultSize;
    private boolean numberCustomizable;
    private boolean visible;
    private boolean visibleWeb;
    private ItemPropertyType type;
    private ItemPropertySourceType sourceType;
    private Integer defaultHistoryLength;

    /**
     * Fields are assigned in a different order from the parameter list, so a new argument must be
     * matched by name, not by position.
     */
    SystemDefinedItemProperty(String name, int defaultNumber, int defaultSize, boolean visibleWeb, boolean visible, boolean required, boolean numberCustomizable, ItemPropertyType type, ItemPropertySourceType sourceType, Integer defaultHistoryLength) {
        this.name = name;
        this.defaultNumber = defaultNumber;
        this.sourceType = sourceType;
        this.defaultSize = defaultSize;
        this.required = required;
        this.numberCustomizable = numberCustomizable;
        this.visibleWeb = visibleWeb;
        this.visible = visible;
        this.type = type;
        this.defaultHistoryLength = defaultHistoryLength;
    }

    public String getName() {
        return name;
    }

    public ItemPropertyId getDefaultItemPropertyId() {
        // Builds a new object on each call, with visible turned into 1 or 0 and the name passed
        // twice. E.g. PLBATTERYSTATUS gives (9607, "PLBATTERYSTATUS", LABEL, 1, 4, STRING,
        // "PLBATTERYSTATUS", "", 0).
        return new ItemPropertyId(defaultNumber, name, sourceType, visible ? 1 : 0, defaultSize, type, name, "", defaultHistoryLength == null ? 0 : defaultHistoryLength);
    }

    /**
     * A customizable number forces GUI visibility. Every current constant with numberCustomizable
     * true also has visible true, so this currently equals visible, e.g. LINK_ORDER gives false
     * and PLBATTERYSTATUS gives true.
     */
    public boolean isVisibleInGui() {
        return numberCustomizable || visible;
    }
    /**
     * Independent of the desktop flag: SYSTEM_PARAMETER_ID and VALID_FROM return true here but
     * false from isVisibleInGui.
     */
    public boolean isVisibleInWebGui() {
    	return visibleWeb;
    }
    
    public boolean isNumberCustomizable() {
        return numberCustomizable;
    }

    public int getDefaultNumber() {
        return defaultNumber;
    }

    /**
     * Every constant passes true, so this currently returns true for all of them.
     */
    public boolean isRequired() {
        return required;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public ItemPropertyType getType() {
        return type;
    }

    public ItemPropertySourceType getSourceType() {
        return sourceType;
    }

    /**
     * True only when a history length was given, i.e. for GEO_LOCATION_BLE, GEO_LOCATION_IR and
     * GEO_LOCATION_MANUAL.
     */
    public boolean isHasHistory() {
        return defaultHistoryLength != null;
    }

    public int getDefaultHistoryLength() {
        return defaultHistoryLength == null ? 0 : defaultHistoryLength;
    }

    @Override
    public String toString() {
        // Returns the display name, not the constant name, so valueOf cannot parse this output
        // where the two differ, e.g. "SIC_#" for SIC_NUMBER or "Link Order" for LINK_ORDER.
        return getName();
    }
}
