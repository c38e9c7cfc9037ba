/*
 * AlphanumField looks its font up here by name and treats a null result as an unknown font.
 */
package se.tortevio.pricerlabel.driver;

import java.util.Map;

import se.tortevio.esl.driver.SegmentFont;

/**
 * The driver of a segment label: its number of segments, its fields and the fonts they use.
 */
public interface DeviceFile {

	String getName();

	int getSegments();

	Map<SegmentFieldName, DeviceField> getAllDeviceFields();

	SegmentFont getFont(String name);
}
