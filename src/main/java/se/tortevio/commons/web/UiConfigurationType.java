/*
 * The three shapes in which a web UI setting can store values.
 */
package se.tortevio.commons.web;

/**
 * How a web UI setting holds its values: one value, a list, or key/value pairs.
 */
public enum UiConfigurationType {
	SINGLE,
	MULTIPLE,
	MAP
}
