/*
 * Defines the fixed set of UI settings, each constant carrying a category, a lookup key, a
 * help-text key and a default value list. Constructors set a value type of SINGLE unless a type is
 * passed, a data type of String unless a class is passed, and hidden as false unless a flag is
 * passed. getValue builds a fresh list with any fixed values ahead of the defaults, and every
 * constant names itself as its own default.
 */
package se.tortevio.commons.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum UiConfigurationEnum implements UiConfiguration {

	//SESSION
	SESSION_TIMEOUT(ConfigurationCategory.SESSION, "Timeout", "websettings.ui.help.Timeout", new String[] { "18000" }, Integer.class), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Boolean and Integer defaults are still stored as strings; dataType only records which type
	 * the text is meant as.
	 */
	SOUND(ConfigurationCategory.SESSION, "Sound", "websettings.ui.help.Sound", new String[] { "true" }, Boolean.class), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * An empty default is a one-element list holding "", not an empty list, so getValue returns a
	 * list of size one.
	 */
	DEFAULT_USER_LANGUAGE(ConfigurationCategory.SESSION, "DefaultUserLanguage", "websettings.ui.help.DefaultUserLanguage", new String[] { "" }, String.class), //$NON-NLS-1$ //$NON-NLS-2$
	DEFAULT_LOGIN_LANGUAGE(ConfigurationCategory.SESSION, "DefaultLoginLanguage", "websettings.ui.help.DefaultLoginLanguage", new String[] { "" }, String.class), //$NON-NLS-1$ //$NON-NLS-2$
	
	//SEARCH
	SUPPLEMENTARY_ITEM_SEARCH(ConfigurationCategory.SEARCH, "SupplementaryItemSearch", "websettings.ui.help.SupplementaryItemSearch", new String[] { "ITEM_NAME" }, new String[] { "ITEMID" }, UiConfigurationType.MULTIPLE), //$NON-NLS-1$
	
	// LINK
	LINK_PRESS_COMPULSORY(ConfigurationCategory.LINK, "LinkPressCompulsory", "websettings.ui.help.LinkPressCompulsory", new String[] { "false" }, Boolean.class), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * No data type or value type is given, so this constant uses the four-argument constructor and
	 * ends up SINGLE with String data.
	 */
	BARCODE_CONFIRMATION(ConfigurationCategory.LINK, "BarcodeConfirmation", "websettings.ui.help.BarcodeConfirmation", new String[] { "#LC" }),
	TRUNCATE_LEADING_ZEROS(ConfigurationCategory.LINK, "TruncateLeadingZeros", "websettings.ui.help.TruncateLeadingZeros", new String[] { "false" }, Boolean.class), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * MAP constants take their strings as one flat array; each one here lists an even count, two
	 * for this entry.
	 */
	PAD_WITH_LEADING_ZEROS(ConfigurationCategory.LINK, "PadWithLeadingZeros", "websettings.ui.help.PadWithLeadingZeros", new String[] { "0-0", "0"}, UiConfigurationType.MAP), //$NON-NLS-1$ //$NON-NLS-2$
	DISABLE_ITEM_VALIDATION(ConfigurationCategory.LINK, "DisableItemValidation", "websettings.ui.help.DisableItemValidation", new String[] { "false" }, Boolean.class), //$NON-NLS-1$ //$NON-NLS-2$
	
	//PRINT
	DEFAULT_BATCH_NAME_PREFIX(ConfigurationCategory.PRINT, "DefaultBatchName", "websettings.ui.help.DefaultBatchName", new String[] { "Pricer" }, true), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The trailing true selects the hidden-flag constructor; only this constant,
	 * DEFAULT_BATCH_NAME_PREFIX and PRINTER_VISIBLE are hidden.
	 */
	DEFAULT_BATCH_NAME_SUFFIX(ConfigurationCategory.PRINT, "DefaultBatchNameSuffix", "websettings.ui.help.DefaultBatchNameSuffix", new String[] { "yyMMddHHmmss" }, true), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Combines a data type with the hidden flag through the chained constructor that takes both.
	 */
	PRINTER_VISIBLE(ConfigurationCategory.PRINT, "PrinterVisible", "websettings.ui.help.PrinterVisible", new String[] { "false" }, Boolean.class, true), //$NON-NLS-1$ //$NON-NLS-2$

	//OTHER
	LOCATIONS(ConfigurationCategory.LINK, "Locations", "websettings.ui.help.Locations", new String[] { "Aisle 1" , "Aisle 2"}, UiConfigurationType.MULTIPLE), //$NON-NLS-1$
	ITEM_ID_FILTERS(ConfigurationCategory.OTHER, "ItemIdFilters", "websettings.ui.help.ItemIdFilters", new String[] { "", ""}, UiConfigurationType.MAP), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Six strings that alternate between a #-delimited code and a control path, giving three
	 * pairs.
	 */
	BARCODE_LINKS(ConfigurationCategory.SEARCH, "BarcodeLinks", "websettings.ui.help.BarcodeLinks", new String[] { "#0101#", "/WebInstoreUI/control/printOverlay", "#0202#", "/WebInstoreUI/control/linkPL", "#0303#", "/WebInstoreUI/control/unLinkPL"}, UiConfigurationType.MAP), //$NON-NLS-1$ //$NON-NLS-2$
	STORE_DRAWING(ConfigurationCategory.OTHER, "StoreDrawing", "websettings.ui.help.StoreDrawing", new String[] { "store_drawing_placeholder.png" }), //$NON-NLS-1$ //$NON-NLS-2$
	CUSTOMER_LOGO(ConfigurationCategory.OTHER, "CustomerLogo", "websettings.ui.help.CutomerLogo", new String[] { "customer_logo.png" }), //$NON-NLS-1$ //$NON-NLS-2$

	ITEMINFO_PRINT_TARGET(ConfigurationCategory.OTHER, "IteminfoPrintTarget", "websettings.ui.help.IteminfoPrintTarget", new String[]{"SinglePrint"}),
	
	/**
	 * As a MULTIPLE setting with one empty entry, getValue returns [""] rather than an empty list.
	 */
	SEARCH_REMOVE(ConfigurationCategory.SEARCH, "SearchRemove", "websettings.ui.help.SearchRemove", new String[]{ "" }, UiConfigurationType.MULTIPLE), //$NON-NLS-1$ //$NON-NLS-2$
	
	PRICE_FORMATTING(ConfigurationCategory.OTHER, "PriceFormatting", "websettings.ui.help.PriceFormatting", new String[]{"true"}, Boolean.class),
	
	ENABLE_SHOW_VIEW_DM(ConfigurationCategory.OTHER, "EnableShowViewDm", "websettings.ui.help.EnableShowViewDm", new String[] { "false" }, Boolean.class), //$NON-NLS-1$ //$NON-NLS-2$  
	
	SUPPORT_LINK_TITLE(ConfigurationCategory.OTHER, "SupportTitle", "websettings.ui.help.SupportLinkTitle", new String[]{""}, String.class),
	SUPPORT_LINK_URL(ConfigurationCategory.OTHER, "SupportText", "websettings.ui.help.SupportLinkUrl", new String[]{""}, String.class),
	ENABLE_REFRESH_DM_SCREEN(ConfigurationCategory.OTHER, "EnableRefreshDMScreen", "websettings.ui.help.EnableRefreshDMScreen", new String[] { "true" }, Boolean.class); //$NON-NLS-1$ //$NON-NLS-2$

	private ConfigurationCategory category;
	private String key;
	private List<String> value;
	/**
	 * Defaults to an immutable empty list; only the constructor that takes fixedValue replaces it,
	 * so every other constant has no fixed values.
	 */
	private List<String> fixedValue = Collections.<String>emptyList();
	private UiConfiguration defaultValue;
	private UiConfigurationType type;
	private String helpTextKey;
	
	/**
	 * Field initializers run before each constructor body, so constructors that omit a class keep
	 * String here.
	 */
	private Class<?> dataType = String.class;
	
	private boolean hidden = false;
	
	/**
	 * Base constructor used directly by constants without a type or class and as the first step of
	 * the hidden-flag constructor.
	 */
	private UiConfigurationEnum(ConfigurationCategory category, String key, String helpTextKey, String[] value) {
		this.category = category;
		this.key = key;
		this.value = Arrays.asList(value);
		this.helpTextKey = helpTextKey;
		this.defaultValue = this;
		this.type = UiConfigurationType.SINGLE;
	}
	
	/**
	 * Chains to the base constructor first, then overrides the hidden default.
	 */
	private UiConfigurationEnum(ConfigurationCategory category, String key, String helpTextKey, String[] value, boolean hidden) {
		this(category, key, helpTextKey, value);
		this.hidden = hidden;
	}
	
	private UiConfigurationEnum(ConfigurationCategory category, String key, String helpTextKey, String[] value, Class<?> dataType) {
		this.category = category;
		this.key = key;
		this.value = Arrays.asList(value);
		this.helpTextKey = helpTextKey;
		this.defaultValue = this;
		this.dataType = dataType;
		this.type = UiConfigurationType.SINGLE;
	}
	
	private UiConfigurationEnum(ConfigurationCategory category, String key, String helpTextKey, String[] value, Class<?> dataType, boolean hidden) {
		this(category, key, helpTextKey, value, dataType);
		this.hidden = hidden;
	}
	
	/**
	 * Leaves dataType at String, so MAP and MULTIPLE constants built here report String data.
	 */
	private UiConfigurationEnum(ConfigurationCategory category, String key, String helpTextKey, String[] value, UiConfigurationType type) {
		this.category = category;
		this.key = key;
		this.value = Arrays.asList(value);
		this.helpTextKey = helpTextKey;
		this.defaultValue = this;
		this.type = type;
	}
	
	/**
	 * Used only by SUPPLEMENTARY_ITEM_SEARCH, giving it fixed value ITEMID alongside default
	 * ITEM_NAME.
	 */
	private UiConfigurationEnum(ConfigurationCategory category, String key, String helpTextKey, String[] value, String[] fixedValue, UiConfigurationType type) {
		this.category = category;
		this.key = key;
		this.value = Arrays.asList(value);
		this.fixedValue = Arrays.asList(fixedValue);
		this.helpTextKey = helpTextKey;
		this.defaultValue = this;
		this.type = type;
	}
	
	/**
	 * Copies into a new ArrayList so callers can change the result without touching the constant;
	 * SUPPLEMENTARY_ITEM_SEARCH yields [ITEMID, ITEM_NAME], fixed value first.
	 */
	@Override
	public List<String> getValue() {
		List<String> ret = new ArrayList<String>(fixedValue);
		ret.addAll(value);
		return ret;
	}
	
	@Override
	public ConfigurationCategory getCategory() {
		return category;
	}
	@Override
	public String getKey() {
		return key;
	}
	
	/**
	 * Returns the stored list itself rather than a copy; it is either the immutable empty list or
	 * a fixed-size Arrays.asList view.
	 */
	public List<String> getFixedValue() {
		return fixedValue;
	}
	
	/**
	 * Always the constant itself, since every constructor assigns defaultValue = this.
	 */
	@Override
	public UiConfiguration getDefaultValue() {
		return defaultValue;
	}

	public UiConfigurationType getType() {
		return type;
	}

	public String getHelpTextKey() {
		return helpTextKey;
	}

	public Class<?> getDataType() {
		return dataType;
	}

	public boolean isHidden() {
		return hidden;
	}
}
