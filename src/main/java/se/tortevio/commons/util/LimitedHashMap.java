/*
 * A LinkedHashMap in insertion order that drops the oldest entry once a put takes the size past
 * the limit.
 */
package se.tortevio.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxEntries entries; adding one more drops the eldest.
 */
public class LimitedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LimitedHashMap(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Example: with maxEntries 2, putting a, b, c leaves b and c. Putting an existing key
		// again does not change its place.
		return size() > maxEntries;
	}
}
