/*
 * Parses the protocol table once, in the constructor, into a map that getTransmissionProtocols
 * returns live; a missing or unreadable resource leaves the map empty or partly filled and is
 * logged, not thrown.
 */
package se.tortevio.infrastructure.basestation.ir;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the IR transmission protocols (basestation parameter 1) by name, e.g. "PP4_Default" or
 * "PP16_Recalibration". They are read from the class path resource irprotocols.properties, one
 * protocol per line as name=hex bytes.
 */
public class IRInfrastructureFactory {

	private static final Logger log = LogManager.getLogger(IRInfrastructureFactory.class);

	/**
	 * The leading slash makes the path absolute from the class path root.
	 */
	private static final String PROTOCOL_RESOURCE = "/irprotocols.properties";

	private final Map<String, byte[]> transmissionProtocols = new HashMap<>();

	public IRInfrastructureFactory() {
		try (InputStream in = IRInfrastructureFactory.class.getResourceAsStream(PROTOCOL_RESOURCE)) {
			if (in == null) {
				log.warn("W80211 : No IR transmission protocols found ({}).", PROTOCOL_RESOURCE);
				return;
			}
			Properties props = new Properties();
			props.load(in);
			for (String name : props.stringPropertyNames()) {
				transmissionProtocols.put(name, toBytes(props.getProperty(name)));
			}
		} catch (IOException | NumberFormatException e) {
			log.error("E80212 : Unable to read IR transmission protocols: " + e.getMessage(), e);
		}
	}

	private static byte[] toBytes(String hex) {
		// Splits on whitespace and commas: "0A 1f,FF" gives 0x0A, 0x1F and -1. An empty value or a
		// leading comma gives an empty part that fails to parse, and "100" wraps to 0.
		String[] parts = hex.trim().split("[\\s,]+");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	public Map<String, byte[]> getTransmissionProtocols() {
		return transmissionProtocols;
	}
}
