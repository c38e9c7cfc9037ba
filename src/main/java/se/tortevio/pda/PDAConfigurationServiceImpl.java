/*
 * Builds the PDA client configuration from built-in defaults plus stored key/value rows and
 * per-property item-change rows, and saves an edited configuration back to those two tables.
 * getPDAConfig starts from getDefaultPDAConfig, overrides each section field whose key has a
 * stored row, and then lets stored item rows replace or join the default item properties.
 * updatePDAConfig works the other way: it flattens every section field into a string row under the
 * same key, then merges those rows and replaces all item-change rows inside one transaction. Both
 * methods depend on the same key strings and the same text forms: booleans and integers as
 * toString text, enums by constant name.
 */
package se.tortevio.pda;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.RemotePDAConfig;
import se.tortevio.Remote.RemotePDAConfig.ConfigFingerprint;
import se.tortevio.Remote.RemotePDAConfig.ConfigFingerprint.FingerprintMode;
import se.tortevio.Remote.RemotePDAConfig.ConfigHome;
import se.tortevio.Remote.RemotePDAConfig.ConfigItemProperty;
import se.tortevio.Remote.RemotePDAConfig.ConfigLink;
import se.tortevio.Remote.RemotePDAConfig.ConfigLink.GeoLinkMode;
import se.tortevio.Remote.RemotePDAConfig.ConfigMenu;
import se.tortevio.Remote.RemotePDAConfig.ConfigMenu.LogoMode;
import se.tortevio.Remote.RemotePDAConfig.ConfigPresentation;
import se.tortevio.Remote.RemotePDAConfig.ConfigPresentation.PropertyMode;
import se.tortevio.Remote.RemotePDAConfig.ConfigPrint;
import se.tortevio.Remote.RemotePDAConfig.ConfigSearch;
import se.tortevio.Remote.RemotePDAConfig.ConfigSystem;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.pda.jpa.dao.PDAConfigurationDAO;
import se.tortevio.pda.jpa.dao.PDAItemChangeDAO;
import se.tortevio.pda.jpa.entity.PDAConfiguration;
import se.tortevio.pda.jpa.entity.PDAItemChange;

/**
 * Implementation of the PDAConfigurationService class.
 * 
 */
@Service("PDAConfigurationService")
public class PDAConfigurationServiceImpl extends TransactionBaseImpl implements PDAConfigurationServiceInternal {
	/**
	 * Used only on the failure path of updatePDAConfig, where a database error is logged before it
	 * is rethrown.
	 */
	private static final Logger log = LogManager.getLogger(PDAConfigurationServiceImpl.class);

	/**
	 * Computed once, when the instance is initialised, and returned unchanged by getCacheVersion
	 * for the life of the instance.
	 */
	private String cacheVersion = JarVersionParser.getUrlEncodedR3ServerVersion();
	
	/**
	 * Reads both tables first and releases the entity manager before any parsing, so the rest of
	 * the method works only on the loaded lists. A key with no stored row keeps its default value.
	 * A stored key that no case matches is ignored. A parse failure on any row throws and aborts
	 * the whole read, so no partial config is returned.
	 */
	@Override
	public RemotePDAConfig getPDAConfig() {
		List<PDAConfiguration> configurations;
		List<PDAItemChange> itemChangeList;
		try {

			PDAConfigurationDAO configurationDAO = new PDAConfigurationDAO();
			PDAItemChangeDAO itemChangeDAO = new PDAItemChangeDAO();
			
			configurations = configurationDAO.getAll();
			itemChangeList = itemChangeDAO.getAll();

		} finally {
			// In finally so the entity manager is released even when a getAll call throws; that
			// exception still propagates to the caller.
			releaseEntityManager();
		}
		
		// A fresh default object is built on every call, so values applied below never carry over
		// into a later call.
		RemotePDAConfig remotePDAConfig = getDefaultPDAConfig();
		ConfigSystem configSystem = remotePDAConfig.getConfigSystem();
		ConfigMenu configMenu = remotePDAConfig.getConfigMenu();
		ConfigHome configHome = remotePDAConfig.getConfigHome();
		ConfigLink configLink = remotePDAConfig.getConfigLink();
		ConfigPresentation configPresentation = remotePDAConfig.getConfigPresentation();
		ConfigPrint configPrint = remotePDAConfig.getConfigPrint();
		ConfigSearch configSearch = remotePDAConfig.getConfigSearch();
		ConfigFingerprint configFingerprint = remotePDAConfig.getConfigFingerprint();
		
		// Rows are applied in list order, so if two rows share a key, the one later in the list
		// wins.
		for(PDAConfiguration configuration : configurations) {
			String key = configuration.getKey();
			String valueString = configuration.getValue();
			// Any text other than "true", in any letter case, reads as false, and so does a null
			// stored value.
			Boolean valueBoolean = "true".equalsIgnoreCase(valueString);
		
			// A switch on a String throws NullPointerException for a null key. With no default
			// branch, unknown keys fall through without effect.
			switch(key) {
			
			// System Configuration
			case "SYSTEM_LANGUAGE":
				// Stored verbatim, so a null stored value replaces the default "en" with null.
				configSystem.setLanguage(valueString);
				break;
			case "SYSTEM_THEME":
				configSystem.setTheme(valueString);
				break;
			case "SYSTEM_LOGIN_NEEDED":
				configSystem.setLoginNeeded(valueBoolean);
				break;
			case "SYSTEM_TIMEOUT_DURATION":
				// Integer.valueOf parses decimal text, so "7500" becomes 7500. Non-numeric or null
				// text throws NumberFormatException, which ends the read.
				configSystem.setTimeoutDuration(Integer.valueOf(valueString));
				break;
			
			// Menu Configuration
			case "MENU_SHOW_REFRESH":
				configMenu.setShowRefresh(valueBoolean);
				break;
			case "MENU_SHOW_HOME":
				configMenu.setShowHome(valueBoolean);
				break;
			case "MENU_LOGO_MODE":
				// Enum valueOf needs the exact, case-sensitive constant name, such as "DEFAULT".
				// Other text throws IllegalArgumentException and null throws NullPointerException.
				// updatePDAConfig writes toString(), which is the constant name unless the enum
				// overrides it.
				configMenu.setLogoMode(LogoMode.valueOf(valueString));
				break;
			case "MENU_CUSTOM_LOGO_ID":
				// Same integer parsing and failure rules as SYSTEM_TIMEOUT_DURATION. The default
				// is 0.
				configMenu.setCustomLogoId(Integer.valueOf(valueString));
				break;
			
			// Home Configuration
			case "HOME_SHOW_LINK":
				configHome.setShowLink(valueBoolean);
				break;	
			case "HOME_SHOW_UNLINK":
				configHome.setShowUnlink(valueBoolean);
				break;
			case "HOME_SHOW_PRINT":
				configHome.setShowPrint(valueBoolean);
				break;
			case "HOME_SHOW_PRESENTATION":
				configHome.setShowPresentation(valueBoolean);
				break;
			case "HOME_SHOW_ITEM_INFORMATION":
				configHome.setShowItemInformation(valueBoolean);
				break;
			case "HOME_SHOW_SEARCH":
				configHome.setShowSearch(valueBoolean);
				break;
			case "HOME_SHOW_QUICK_SEARCH":
				configHome.setShowQuickSearch(valueBoolean);
				break;
			case "HOME_SHOW_STATUS":
				configHome.setShowStatus(valueBoolean);
				break;	
			case "HOME_SHOW_POSTER":
				configHome.setShowPoster(valueBoolean);
				break;
			case "HOME_SHOW_PICK_LIST":
				configHome.setShowPickList(valueBoolean);
				break;
			case "HOME_SHOW_TASK_TO_LIGHT":
				configHome.setShowTaskToLight(valueBoolean);
				break;
			case "HOME_SHOW_FINGERPRINT":
				configHome.setShowFingerprint(valueBoolean);
				break;	
			case "HOME_SHOW_ICONS_ONLY":
				configHome.setShowIconsOnly(valueBoolean);
				break;	
				
			// Link Configuration
			case "LINK_PLAY_LINK_SUCCESS_SOUND":
				configLink.setPlayLinkSuccessSound(valueBoolean);
				break;	
			case "LINK_PLAY_LINK_FAILURE_SOUND":
				configLink.setPlayLinkFailureSound(valueBoolean);
				break;	
			case "LINK_SHOW_SUBCELL_SELECTION":
				configLink.setShowSubcellSelection(valueBoolean);
				break;
			case "LINK_SHOW_LOCATION_SELECTION":
				configLink.setShowLocationSelection(valueBoolean);
				break;
			case "LINK_GEO_LINK_MODE":
				// Same exact-name rule as MENU_LOGO_MODE. The default is NO_POSITION.
				configLink.setGeoLinkMode(GeoLinkMode.valueOf(valueString));
				break;
			
			// Presentation Configuration
			case "PRESENTATION_PROPERTY_MODE":
				// Same exact-name rule as MENU_LOGO_MODE. The default is ITEM.
				configPresentation.setPropertyMode(PropertyMode.valueOf(valueString));
				break;
			case "PRESENTATION_PROPERTY":
				configPresentation.setProperty(valueString);
				break;
			case "PRESENTATION_LIMITED_VALUES":
				// Kept as one string and not split here. The default uses the pipe-separated form
				// "NORMAL|DISCOUNT".
				configPresentation.setLimitedValues(valueString);
				break;
				
			// Print Configuration
			case "PRINT_SHOW_PDA_LISTS_ONLY":
				configPrint.setShowPDAListsOnly(valueBoolean);
				break;
			case "PRINT_SHOW_PRINTER_GROUPS":
				configPrint.setShowPrinterGroups(valueBoolean);
				break;
			
			// Search Configuration
			case "SEARCH_SHOW_FLASH_LOCATOR":
				configSearch.setShowFlashProductLocator(valueBoolean);
				break;
			case "SEARCH_SHOW_FLASH_DURATION":
				configSearch.setShowFlashDuration(valueBoolean);
				break;
			case "SEARCH_DEFAULT_FLASH_DURATION":
				// Same integer parsing rules as the timeout. The default is 300.
				configSearch.setDefaultFlashDuration(Integer.valueOf(valueString));
				break;
			
			// Fingerprint Configuration
			case "FINGERPRINT_ICON_RADIUS":
				configFingerprint.setFingerprintIconRadius(Integer.valueOf(valueString));
				break;
			case "FINGERPRINT_ENABLE_ADD":
				configFingerprint.setEnableFingerprintAdd(valueBoolean);
				break;
			case "FINGERPRINT_ENABLE_UPDATE":
				configFingerprint.setEnableFingerprintUpdate(valueBoolean);
				break;
			case "FINGERPRINT_ENABLE_REMOVE":
				configFingerprint.setEnableFingerprintRemove(valueBoolean);
				break;
			case "FINGERPRINT_ENABLE_MEASURE":
				configFingerprint.setEnableFingerprintMeasure(valueBoolean);
				break;
			case "FINGERPRINT_DEFAULT_MODE":
				// Same exact-name rule as the other enum keys. The default is ADD.
				configFingerprint.setDefaultFingerprintMode(FingerprintMode.valueOf(valueString));
				break;
			}
		
		}
		
		// Copies the default item properties into a new TreeSet. From here on, ordering and
		// duplicate detection come from the set's comparison of ConfigItemProperty, not from
		// equals.
		TreeSet<ConfigItemProperty> configItemChange = new TreeSet<ConfigItemProperty>(remotePDAConfig.getConfigItemProperties());

		for (PDAItemChange itemChange : itemChangeList) {
			ConfigItemProperty itemProperty = new ConfigItemProperty(
					itemChange.getProperty(), itemChange.isVisible(), itemChange.isEditable(), 
					itemChange.isUseLimitedValues(), itemChange.getLimitedValues(), itemChange.getOrder(), itemChange.isVisibleInSearch());

			// TreeSet.add does nothing when an element that compares equal is already present, so
			// the removal comes first. That way a stored row replaces the matching default entry
			// instead of being dropped. A stored row that matches no default is simply added.
			configItemChange.remove(itemProperty);
			configItemChange.add(itemProperty);
		}
		
		// The result holds every default entry that no stored row matched, plus every stored row.
		remotePDAConfig.setConfigItemProperties(configItemChange);
		
		return remotePDAConfig;
	}

	/**
	 * Builds every row in memory before opening the transaction. A null section object or a null
	 * enum field throws NullPointerException here, before anything is written. Every key is
	 * written on each save, whether or not its value differs from the default.
	 */
	@Override
	public void updatePDAConfig(RemotePDAConfig remotePDAConfig) {
		PDAConfigurationDAO configurationDAO = new PDAConfigurationDAO();
		PDAItemChangeDAO itemChangeDAO = new PDAItemChangeDAO();

		ConfigSystem configSystem = remotePDAConfig.getConfigSystem();
		ConfigMenu configMenu = remotePDAConfig.getConfigMenu();
		ConfigHome configHome = remotePDAConfig.getConfigHome();
		ConfigLink configLink = remotePDAConfig.getConfigLink();
		ConfigPresentation configPresentation = remotePDAConfig.getConfigPresentation();
		ConfigPrint configPrint = remotePDAConfig.getConfigPrint();
		ConfigSearch configSearch = remotePDAConfig.getConfigSearch();
		ConfigFingerprint configFingerprint = remotePDAConfig.getConfigFingerprint();
		
		
		// These keys must stay in step with the switch in getPDAConfig. A key written here without
		// a matching case is never read back, and a case without a row here is never saved.
		List<PDAConfiguration> pdaConfigurations = new ArrayList<PDAConfiguration>();
		
		pdaConfigurations.add(new PDAConfiguration("SYSTEM_LANGUAGE", configSystem.getLanguage()));
		pdaConfigurations.add(new PDAConfiguration("SYSTEM_THEME", configSystem.getTheme()));
		// Boolean toString yields "true" or "false", which the read side's case-insensitive check
		// turns back into the same value.
		pdaConfigurations.add(new PDAConfiguration("SYSTEM_LOGIN_NEEDED", Boolean.valueOf(configSystem.isLoginNeeded()).toString()));
		// Integer toString writes plain decimal, such as "7500", which Integer.valueOf on the read
		// side parses back.
		pdaConfigurations.add(new PDAConfiguration("SYSTEM_TIMEOUT_DURATION", Integer.valueOf(configSystem.getTimeoutDuration()).toString()));
		
		pdaConfigurations.add(new PDAConfiguration("MENU_SHOW_REFRESH", Boolean.valueOf(configMenu.isShowRefresh()).toString()));
		pdaConfigurations.add(new PDAConfiguration("MENU_SHOW_HOME", Boolean.valueOf(configMenu.isShowHome()).toString()));
		// Enum toString is what MENU_LOGO_MODE's valueOf must parse back, so overriding toString
		// on these enums would break the read.
		pdaConfigurations.add(new PDAConfiguration("MENU_LOGO_MODE", configMenu.getLogoMode().toString()));
		pdaConfigurations.add(new PDAConfiguration("MENU_CUSTOM_LOGO_ID", Integer.valueOf(configMenu.getCustomLogoId()).toString()));
		
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_LINK", Boolean.valueOf(configHome.isShowLink()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_UNLINK", Boolean.valueOf(configHome.isShowUnlink()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_PRINT", Boolean.valueOf(configHome.isShowPrint()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_PRESENTATION", Boolean.valueOf(configHome.isShowPresentation()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_ITEM_INFORMATION", Boolean.valueOf(configHome.isShowItemInformation()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_SEARCH", Boolean.valueOf(configHome.isShowSearch()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_QUICK_SEARCH", Boolean.valueOf(configHome.isShowQuickSearch()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_STATUS", Boolean.valueOf(configHome.isShowStatus()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_POSTER", Boolean.valueOf(configHome.isShowPoster()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_PICK_LIST", Boolean.valueOf(configHome.isShowPickList()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_TASK_TO_LIGHT", Boolean.valueOf(configHome.isShowTaskToLight()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_FINGERPRINT", Boolean.valueOf(configHome.isShowFingerprint()).toString()));
		pdaConfigurations.add(new PDAConfiguration("HOME_SHOW_ICONS_ONLY", Boolean.valueOf(configHome.isShowIconsOnly()).toString()));
		
		pdaConfigurations.add(new PDAConfiguration("LINK_PLAY_LINK_SUCCESS_SOUND", Boolean.valueOf(configLink.isPlayLinkSuccessSound()).toString()));
		pdaConfigurations.add(new PDAConfiguration("LINK_PLAY_LINK_FAILURE_SOUND", Boolean.valueOf(configLink.isPlayLinkFailureSound()).toString()));
		pdaConfigurations.add(new PDAConfiguration("LINK_SHOW_SUBCELL_SELECTION", Boolean.valueOf(configLink.isShowSubcellSelection()).toString()));
		pdaConfigurations.add(new PDAConfiguration("LINK_SHOW_LOCATION_SELECTION", Boolean.valueOf(configLink.isShowLocationSelection()).toString()));
		pdaConfigurations.add(new PDAConfiguration("LINK_GEO_LINK_MODE", configLink.getGeoLinkMode().toString()));
		
		pdaConfigurations.add(new PDAConfiguration("PRESENTATION_PROPERTY_MODE", configPresentation.getPropertyMode().toString()));
		// A null property string is stored as is, and getPDAConfig reads it back as null.
		pdaConfigurations.add(new PDAConfiguration("PRESENTATION_PROPERTY", configPresentation.getProperty()));
		// Stored as a single string, exactly as the client supplied it.
		pdaConfigurations.add(new PDAConfiguration("PRESENTATION_LIMITED_VALUES", configPresentation.getLimitedValues()));
		
		pdaConfigurations.add(new PDAConfiguration("PRINT_SHOW_PDA_LISTS_ONLY", Boolean.valueOf(configPrint.isShowPDAListsOnly()).toString()));
		pdaConfigurations.add(new PDAConfiguration("PRINT_SHOW_PRINTER_GROUPS", Boolean.valueOf(configPrint.isShowPrinterGroups()).toString()));
		
		pdaConfigurations.add(new PDAConfiguration("SEARCH_SHOW_FLASH_LOCATOR", Boolean.valueOf(configSearch.isShowFlashProductLocator()).toString()));
		pdaConfigurations.add(new PDAConfiguration("SEARCH_SHOW_FLASH_DURATION", Boolean.valueOf(configSearch.isShowFlashDuration()).toString()));
		pdaConfigurations.add(new PDAConfiguration("SEARCH_DEFAULT_FLASH_DURATION", Integer.valueOf(configSearch.getDefaultFlashDuration()).toString()));
		
		pdaConfigurations.add(new PDAConfiguration("FINGERPRINT_ICON_RADIUS", Integer.valueOf(configFingerprint.getFingerprintIconRadius()).toString()));
		pdaConfigurations.add(new PDAConfiguration("FINGERPRINT_ENABLE_ADD", Boolean.valueOf(configFingerprint.isEnableFingerprintAdd()).toString()));
		pdaConfigurations.add(new PDAConfiguration("FINGERPRINT_ENABLE_UPDATE", Boolean.valueOf(configFingerprint.isEnableFingerprintUpdate()).toString()));
		pdaConfigurations.add(new PDAConfiguration("FINGERPRINT_ENABLE_REMOVE", Boolean.valueOf(configFingerprint.isEnableFingerprintRemove()).toString()));
		pdaConfigurations.add(new PDAConfiguration("FINGERPRINT_ENABLE_MEASURE", Boolean.valueOf(configFingerprint.isEnableFingerprintMeasure()).toString()));
		pdaConfigurations.add(new PDAConfiguration("FINGERPRINT_DEFAULT_MODE", configFingerprint.getDefaultFingerprintMode().toString()));
		
		// Each item property becomes one PDAItemChange with the same seven fields, in the supplied
		// collection's iteration order.
		List<PDAItemChange> pdaItemChangeList = new ArrayList<PDAItemChange>();
		
		for (ConfigItemProperty configItemProperty : remotePDAConfig.getConfigItemProperties()) {
			PDAItemChange itemChange = new PDAItemChange(configItemProperty.getProperty(), 
					configItemProperty.isVisible(), configItemProperty.isEditable(), 
					configItemProperty.isUseLimitedValues(), configItemProperty.getLimitedValues(), 
					configItemProperty.getOrder(), configItemProperty.isVisibleInSearch());
			
			pdaItemChangeList.add(itemChange);
		}

		
		try {
			// All merges and removals below run between requireTransaction and endTransaction.
			// endTransaction runs in finally, whether or not a write fails.
			requireTransaction();
			
			for(PDAConfiguration configuration: pdaConfigurations) {
				// Configuration rows are merged and never removed here, so a stored key missing
				// from this list stays in the table.
				configurationDAO.merge(configuration);
			}
			
			// Remove existing PDAItemChanges
			for(PDAItemChange itemChange: itemChangeDAO.getAll()) {
				// Every item-change row is deleted first, so a property left out of the supplied
				// set disappears from storage instead of keeping its old values.
				itemChangeDAO.remove(itemChange);
			}
			
			// ... so that only the new changes merged here remain
			for(PDAItemChange itemChange: pdaItemChangeList) {
				itemChangeDAO.merge(itemChange);
			}
			
		} catch (PricerDBException e) {
			// Only PricerDBException is logged with code W70225 and wrapped in an unchecked
			// RuntimeException. Other runtime exceptions propagate unwrapped, and endTransaction
			// still runs in either case.
			log.warn("W70225 : Error while updating pda configuration", e);
			throw new RuntimeException(e);
		} finally {
			endTransaction();
		}

	}
	
	/**
	 * Supplies the value for every key whose stored row is absent, and the starting item
	 * properties that stored rows may replace. A new object is created on each call, so callers
	 * may change it freely.
	 */
	private RemotePDAConfig getDefaultPDAConfig() {
		RemotePDAConfig defaultConfig = new RemotePDAConfig();
		
		defaultConfig.setConfigSystem(new ConfigSystem(
				"en", // Language
				"default", // Theme 
				false, // Login needed
				7500)); // Timeout duration
		
		defaultConfig.setConfigMenu(new ConfigMenu(
				true, // Show refresh icon
				true, // Show home icon
				LogoMode.DEFAULT, // Logo mode
				0));
		
		defaultConfig.setConfigHome(new ConfigHome(
				true,  // Show link tile
				true,  // Show unlink tile
				true,  // Show print tile
				true,  // Show presentation tile
				true,  // Show item information tile
				false, // Show search tile
				true,  // Show quick search tile
				true,  // Show status tile
				true,  // Show poster tile
				false, // Show pick list tile
				false, // Show task to light tile
				false, // Show fingerprint tile
				false  // Show icons only
				));
		
		defaultConfig.setConfigLink(new ConfigLink(
				false, // Play successful link sound
				false, // Play failed link sound
				true,  // Show subcell selection
				false, // Show location selection
				GeoLinkMode.NO_POSITION // Geo link mode
				));
		
		// "ITEMIPF" matches the name of one of the default item properties below.
		defaultConfig.setConfigPresentation(new ConfigPresentation(
				PropertyMode.ITEM, // Property mode
				"ITEMIPF", // Presentation properties
				"NORMAL|DISCOUNT")); // Presentation limited values
		
		defaultConfig.setConfigPrint(new ConfigPrint(
				true, // Show PDA lists only
				false)); // Show printer groups
		
		defaultConfig.setConfigSearch(new ConfigSearch(
				false, // Show Flash product locator
				true,  // Show Flash duration
				300)); // Default Flash duration
		
		defaultConfig.setConfigFingerprint(new ConfigFingerprint(
				10,     // Icon radius
				true,   // Enable add
				true,   // Enable update
				true,   // Enable remove
				false,  // Enable measure
				FingerprintMode.ADD)); // Define initial mode on fingerprint screen
		
		// Seven default item properties with order values 0 through 6. The set's comparison
		// decides iteration order and which stored rows replace them in getPDAConfig.
		TreeSet<ConfigItemProperty> configItemProperties = new TreeSet<ConfigItemProperty>();
		configItemProperties.add(new ConfigItemProperty(
				"PACKAGE_SIZE", true, true, false, "", 0, true));
		// The only default with limited values switched on (third flag, matching useLimitedValues
		// in the constructor call in getPDAConfig). Its choices use the same pipe-separated form
		// as the presentation limited values.
		configItemProperties.add(new ConfigItemProperty(
				"ITEMDPTIDREF", true, true, true, "Fruit|Dairy|Frozen Goods|Electronics", 1, true));
		configItemProperties.add(new ConfigItemProperty(
				"ITEM_NAME", true, false, false, "", 2, true));
		configItemProperties.add(new ConfigItemProperty(
				"PRICE", true, false, false, "", 3, true));
		configItemProperties.add(new ConfigItemProperty(
				"UNIT_PRICE", true, false, false, "", 4, true));
		configItemProperties.add(new ConfigItemProperty(
				"ITEMIPF", true, true, false, "", 5, true));
		configItemProperties.add(new ConfigItemProperty(
				"SUPPLIER", true, false, false, "", 6, true));
		defaultConfig.setConfigItemProperties(configItemProperties);

		return defaultConfig;
	}
	
	/**
	 * Returns the version string captured at initialisation. It does not change while the instance
	 * lives, even if the configuration is updated.
	 */
	@Override
	public String getCacheVersion() {
		return cacheVersion;
	}
}
