/*
 * Three plain states with no fields or behavior of their own.
 */
package se.tortevio.basesupport.pojo.poster;

/**
 * Connection status of a poster.
 */
public enum PosterStatus {
	DISCOVERED, CONNECTED, FAILED;
}
