package se.tortevio.esl.type;

/**
 * Extends {@link DeviceCapabilityReader} with entry points for internal use.
 */
public interface DeviceCapabilityReaderInternal extends DeviceCapabilityReader {

    /**
     * This method returns the driver type associated to a hardware type specified by its type id
     *
     * @param typeId type id of the ESL hardware type
     * @return driver of the hardware type specified
     */
    EslDriverType getDriverType(int typeId);

    /**
     * Initialize all driver type definitions.
     * @throws IllegalArgumentException if some part of initialization goes awry
     */
    void initialize() throws IllegalArgumentException;
}
