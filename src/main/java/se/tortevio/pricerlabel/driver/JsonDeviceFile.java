/*
 * Adds no behaviour to DeviceFileImpl; the constructor passes everything to the parent, which
 * computes the segment count.
 */
package se.tortevio.pricerlabel.driver;

import java.util.Map;

import se.tortevio.esl.driver.SegmentFont;

/**
 * A segment label driver read from the .json definition of a driver package; the fields come
 * from EslDeviceFileDeserializer.
 */
public class JsonDeviceFile extends DeviceFileImpl {

	public JsonDeviceFile(String name, Map<SegmentFieldName, DeviceField> fields, Map<String, SegmentFont> fonts) {
		super(name, fields, fonts);
	}
}
