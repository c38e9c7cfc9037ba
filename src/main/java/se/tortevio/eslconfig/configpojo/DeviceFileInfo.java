/*
 * An immutable holder of one DeviceFile reference, set in the constructor and returned as is.
 */
package se.tortevio.eslconfig.configpojo;

import se.tortevio.pricerlabel.driver.DeviceFile;

/**
 * The device file of a segment label type.
 */
public class DeviceFileInfo {

    private final DeviceFile deviceInstance;

    public DeviceFileInfo(DeviceFile deviceInstance) {
        this.deviceInstance = deviceInstance;
    }

    public DeviceFile getDeviceInstance() {
        return deviceInstance;
    }
}
