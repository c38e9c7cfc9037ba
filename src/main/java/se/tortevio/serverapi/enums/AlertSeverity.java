/*
 * The constants are declared in rising order, so compareTo ranks ERROR above WARNING.
 */
package se.tortevio.serverapi.enums;

/**
 * Severity of a server alert, from the least to the most severe.
 */
public enum AlertSeverity {
	OK,
	INFO,
	WARNING,
	ERROR
}
