package se.tortevio.esl.type;

import java.util.Collection;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Gives access to the different capabilities of the supported ESL hardware types.
 */
public interface DeviceCapabilityReader {

    /**
     * This method accesses a hardware type based on its type id.
     *
     * @param typeId type id of the ESL hardware type
     * @return the capabilities of the ESL hardware type accessed
     */
    DeviceCapabilities getDeviceCapabilities(int typeId);

    /**
     * This method accesses all supported ESL hardware types.
     *
     * @return the capabilities of the ESL hardware types accessed
     */
    Collection<DeviceCapabilities> getAllDeviceCapabilities();

    /**
     * This method returns the device specifications that must be sent to the client.
     *
     * @return device capabilities of supported hardware for clients
     */
    Collection<DeviceCapabilities> getAllDeviceCapabilitiesForClientConfiguration();

    /**
     * This method checks whether the specified ESL hardware type is supported.
     *
     * @param barcode label information containing the physical layer style and typeID to check for.
     * @return <code>true</code> if the specified ESL hardware type is supported, <code>false</code> otherwise.
     */
    boolean isDeviceTypeSupported(ValidESLBarcode barcode);

    /**
     * This method returns all device capabilities associated with the ESL hardware type specified
     *
     * @param barcode barcode of the hardware type to be used for this operation
     * @return the capabilities and the specifications of the ESL hardware type specified
     */
    DeviceCapabilities getDeviceCapabilities(ValidESLBarcode barcode);

    /**
     * This method returns the driver type associated to a hardware type specified by its barcode
     *
     * @param barcode barcode of the hardware type to be used for this operation
     * @return driver of the hardware type specified
     */
    EslDriverType getDriverType(ValidESLBarcode barcode);

}
