/*
 * Builds the select, from and where parts of the SQL that lists or counts the linked ESLs of one
 * subset, chosen by the API subset number. A caller pairs getSelect or getSelectNof with getFrom
 * and getWhere; only the extra condition in the where part differs between subsets. The conditions
 * are built once from the ESLState and ESLBatteryState ids, so changing those ids changes the SQL.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Subsets of the linked ESLs that can be counted and listed; the id is the subset number of the
 * public API. Each subset gives the parts of its SQL query on PRICERLABEL joined with ECLINK. An
 * ESL with several linked items is counted once.
 */
public enum ESLSubset {
	/**
	 * With a null condition nothing is added, so this subset keeps only the join and the non-null
	 * barcode filter.
	 */
	ALL_LINKED(0, null),
	LINKED_OK_STATE(1, "pl.PLSTATE = " + ESLState.OK.getId()),
	WAITING_FOR_UPDATE(2, "pl.PLSTATE = " + ESLState.WAITING_FOR_UPDATE.getId()),
	ROAMING(3, "pl.PLSTATE = " + ESLState.ROAMING.getId()),
	LOW_BATTERY(4, "pl.PLBATTERYSTATUS = " + ESLBatteryState.LOW.getId()),
	POSTERS(5, "pl.PLTYPEIDREF = 9501");

	private final int id;
	private final String condition;

	ESLSubset(int id, String condition) {
		this.id = id;
		this.condition = condition;
	}

	public int getId() {
		return id;
	}

	public static ESLSubset resolve(int id) {
		for (ESLSubset value : values()) {
			if (value.id == id) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown ESLSubset: " + id);
	}

	/**
	 * The barcode column of the listed ESLs.
	 */
	public String getSelect() {
		return "DISTINCT pl.PLBARCODE";
	}

	public String getSelectNof() {
		return "COUNT(DISTINCT pl.PLBARCODE)";
	}

	public String getFrom() {
		return "PRICERLABEL pl, ECLINK l";
	}

	/**
	 * IR keys are linked to item id "-1"; they are left out unless includeIRKey is set. A sorted
	 * list is ordered by barcode, so that pages of it follow each other.
	 */
	public String getWhere(boolean includeIRKey, boolean sorted) {
		StringBuilder where = new StringBuilder("pl.PLID = l.LINPLIDREF AND pl.PLBARCODE IS NOT NULL");
		if (condition != null) {
			where.append(" AND ").append(condition);
		}
		if (!includeIRKey) {
			where.append(" AND l.LINITEMIDREF != '-1'");
		}
		// ORDER BY is appended to the returned text, so callers must put the where part last in
		// the statement. For example, LOW_BATTERY with includeIRKey false and sorted true ends
		// with "AND pl.PLBATTERYSTATUS = 1 AND l.LINITEMIDREF != '-1' ORDER BY pl.PLBARCODE".
		if (sorted) {
			where.append(" ORDER BY pl.PLBARCODE");
		}
		return where.toString();
	}
}
