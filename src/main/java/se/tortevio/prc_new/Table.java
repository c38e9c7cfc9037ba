/*
 * Holds the dump settings of one table. The name and the three flags are fixed at construction,
 * while ignoreMatching starts empty and can be filled afterwards.
 */
package se.tortevio.prc_new;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A table to dump into a PRC: whether its script creates the table, holds its data and drops it
 * first. Dumped lines that match one of the ignoreMatching patterns are left out.
 */
@Getter
public class Table {

	private final String name;
	private final boolean createtable;
	private final boolean data;
	private final boolean droptable;

	/**
	 * Package-private and final, but mutable; the Lombok getter returns this same list, so
	 * patterns added through it take effect.
	 */
	final List<String> ignoreMatching = new ArrayList<>();

	public Table(String name, boolean createtable, boolean data, boolean droptable) {
		this.name = name;
		this.createtable = createtable;
		this.data = data;
		this.droptable = droptable;
	}
}
