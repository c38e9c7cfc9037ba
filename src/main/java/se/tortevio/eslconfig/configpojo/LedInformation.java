package se.tortevio.eslconfig.configpojo;

/**
 * Marks the generators, commands and services that handle the LED of a label.
 */
public interface LedInformation {

}
