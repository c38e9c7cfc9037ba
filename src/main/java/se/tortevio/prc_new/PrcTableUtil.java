/*
 * Sorts table names into fixed category lists and dumps any given list of tables to SQL script
 * files. dumpTableData turns each name into a Table through getTableList, which adds row-ignore
 * patterns when the name is SYSTEMPARAMETER. It then runs one TableCreateUtil per Table against
 * the same baseFolder, in list order. The category getters hand these lists to callers, who pass
 * them back in as tableNames.
 */
package se.tortevio.prc_new;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.tortevio.basesupport.util.SystemParameters;

public class PrcTableUtil extends PrcCreateUtil {

	private static final List<String> eslConfigTables = Collections.singletonList("ECIRKEY");

	private static final List<String> eslLinkDataTables = Arrays.asList(new String[] {
		"D1PLREGISTER",
		"DMPLREGISTER",
		"PLROAMINFO",
		"PRICERLABEL",
		"ECLINK",
		"PRICERLABEL_UNLINKED",
		"ESL_ACCESS_CODE",
		"FLASH_LED_KEEP_ALIVE"
	});

	/**
	 * GLOBALPARAMETER also appears in systemConfigTables, so dumping both lists writes that table
	 * twice to the same file name.
	 */
	private static final List<String> itemDataTables = Arrays.asList(new String[] {
		"GLOBALPARAMETER",
		"ITEM",
		"ITEM_DELAYED",
		"ITEM_SIC",
		"PRELOADKEYCODES"
	});

	private static final List<String> systemConfigTables = Arrays.asList(new String[] {
		"SYSTEMPARAMETER",
		"UM_API_KEY",
		"UM_CONFIGURATION",
		"UM_EXTERNAL_GROUPS",
		"UM_EXTERNAL_USER_SETTINGS",
		"UM_GROUP",
		"UM_GROUP_ROLES",
		"UM_GROUP_USER",
		"UM_USER",
		"WEBPAGECONFIG",
		"MESSAGE_RESOURCES",
		"PDA_CONFIGURATION",
		"PDA_ITEM_CHANGE",
		"SCHEDULEDJOB",
		"SCHEDULEDJOB_PARAMETERS",
		"GLOBALPARAMETER",
		"RETRANSMISSON_DETAILS"
	});

	private static final List<String> infraTables = Arrays.asList(new String[] {
		"BASESTATION",
		"BASESTATIONTYPE",
		"SUBCELL",
		"SUBCELLTRXMAP",
		"TRANSCEIVER",
		"TRANSCEIVERTYPE"
	});

	private static final List<String> historyTables = Arrays.asList(new String[] {
		"ESL_STATUS_HISTORY",
		"ESLHISTORY",
		"ESLTRANSMISSIONINFO",
		"PRINTBATCHINFO",
		"PRINTOVERLAYREQUEST",
		"SCHEDULEDJOB_HISTORY",
		"BACKOFFICE_COMMAND_ENTRY_HISTORY",
		"BACKOFFICE_COMMAND_ESL_HISTORY",
		"BACKOFFICE_COMMAND_HISTORY",
		"ALERTS"
	});

	public static boolean dumpTableData(List<String> tableNames, String baseFolder) {
		boolean result = true;

		List<Table> tables = getTableList(tableNames);
		for (Table table : tables) {
			TableCreateUtil tableCreateUtil = new TableCreateUtil(table, baseFolder);
			// Because && short-circuits, once result is false the remaining tables get a
			// TableCreateUtil but run() is not called on it.
			result = result && tableCreateUtil.run();
		}
		return result;
	}

	private static List<Table> getTableList(List<String> tables) {
		List<Table> tableList = new ArrayList<>();
		tableList.clear();
		for (String name : tables) {
			Table table = new Table(name, false, true, false);
			// The match ignores case, so "systemparameter" also gets the ignore patterns.
			if ("SYSTEMPARAMETER".equalsIgnoreCase(name)) {
				addIgnoresForSystemParameters(table);
			}
			tableList.add(table);
		}
		return tableList;
	}

	// Rows holding these installation-specific parameters are left out of the dump
	private static void addIgnoresForSystemParameters(Table table) {
		// Each key is wrapped in ".*" on both sides, so the pattern matches any text that contains
		// the key anywhere.
		table.ignoreMatching.add(".*" + SystemParameters.STORE_UUID.getKey() + ".*");
		table.ignoreMatching.add(".*" + SystemParameters.REGISTRATION_KEY.getKey() + ".*");
		table.ignoreMatching.add(".*" + SystemParameters.CLOUD_REGISTRATION.getKey() + ".*");
		table.ignoreMatching.add(".*" + SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM.getKey() + ".*");
	}

	/**
	 * These getters return the shared static lists, not copies. The Arrays.asList lists allow
	 * set(), so a caller's change would be seen by every later caller.
	 */
	public static List<String> getEslConfigTables() {
		return eslConfigTables;
	}

	public static List<String> getEslLinkDataTables() {
		return eslLinkDataTables;
	}

	public static List<String> getItemDataTables() {
		return itemDataTables;
	}

	public static List<String> getSystemConfigTables() {
		return systemConfigTables;
	}

	public static List<String> getInfraTables() {
		return infraTables;
	}

	public static List<String> getHistoryTables() {
		return historyTables;
	}

}
