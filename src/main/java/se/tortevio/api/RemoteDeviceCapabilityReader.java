/*
 * Supplies device capabilities by asking the configuration server through EslConfigAPI rather than
 * reading them locally. Each method builds a Call, runs it synchronously on the calling thread and
 * returns the response body. An IOException is logged and turned into null, or into false for the
 * support check.
 */
package se.tortevio.api;

import java.io.IOException;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.AbstractDeviceCapabilityReader;
import se.tortevio.esl.type.DeviceCapabilities;

public class RemoteDeviceCapabilityReader extends AbstractDeviceCapabilityReader {

	/**
	 * Every lookup goes over the network through this client, and nothing is cached in this class.
	 */
	private final EslConfigAPI configAPI;

	private static final Logger log = LogManager.getLogger(RemoteDeviceCapabilityReader.class);

	public RemoteDeviceCapabilityReader(EslConfigAPI configAPI) {
		this.configAPI = configAPI;
	}

	/**
	 * Empty, since this reader holds no local data to load and each query goes to the server.
	 */
	@Override
	public void initialize() throws IllegalArgumentException {

	}

	@Override
	public DeviceCapabilities getDeviceCapabilities(final int typeId) {

		try {
			// execute() blocks until the response arrives, and body() is null for a non-2xx
			// response, so callers get null both for HTTP errors and, through the catch, for I/O
			// failures.
			return configAPI.getDeviceCapabilities(typeId).execute().body();
		} catch (IOException ex) {
                    log.error("E52183 : Failed to get type.", ex);
		}

		return null;
	}

	@Override
	public Collection<DeviceCapabilities> getAllDeviceCapabilities() {

            try {
                return configAPI.getAllDeviceCapabilities().execute().body();
            } catch (IOException ex) {
                log.error("E52184 : Failed to get types.", ex);
            }

            return null;
	}

	@Override
	public Collection<DeviceCapabilities> getAllDeviceCapabilitiesForClientConfiguration() {
            try {
                return configAPI.getAllDeviceCapabilitiesForClientConfiguration().execute().body();
            } catch (IOException ex) {
                log.error("E52185 : Failed to get types.", ex);
            }

            return null;
	}

	@Override
	public boolean isDeviceTypeSupported(ValidESLBarcode barcode) {

            try {
                // The endpoint takes an ESLBarcode, so the validated barcode is rewrapped from its
                // raw barcode value.
                ESLBarcode b = new ESLBarcode(barcode.getBarcode());
                // Boolean.TRUE.equals maps a null body from a non-2xx response to false instead of
                // failing on unboxing.
                return Boolean.TRUE.equals(configAPI.isDeviceTypeSupported(b).execute().body());
            } catch (IOException ex) {
                log.error("E44575 : Failed to get types.", ex);
            }

            return false;
	}
}
