/*
 * Two security kinds, with no stored form defined here.
 */
package se.tortevio.serverapi.enums;

/**
 * WLAN security of a poster's network: WPA with a pre-shared key, or WPA enterprise.
 */
public enum WLanType {
	WPA,
	WPA_ENT
}
