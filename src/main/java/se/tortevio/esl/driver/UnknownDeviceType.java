package se.tortevio.esl.driver;

/**
 * The Class UnknownDeviceType.
 */
public class UnknownDeviceType extends RuntimeException {

    /**
     * Instantiates a new unknown device type.
     * 
     * @param typeId the typeId
     */
    public UnknownDeviceType(int typeId) {
        // Unchecked, so callers of getDeviceCapabilities need not declare it.
        super("Unknown device type: " + typeId);
    }
}
