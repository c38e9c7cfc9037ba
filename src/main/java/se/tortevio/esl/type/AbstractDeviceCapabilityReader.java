/*
 * Leaves only the type id lookup to subclasses: barcode lookups pass the barcode's PL type id to
 * getDeviceCapabilities(int), and both getDriverType overloads read the driver type from the
 * capabilities returned, so a null result there ends in NullPointerException.
 */
package se.tortevio.esl.type;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/** Base reader that resolves barcodes and type ids through {@link #getDeviceCapabilities(int)}. */
public abstract class AbstractDeviceCapabilityReader implements DeviceCapabilityReaderInternal {

    @Override
    public DeviceCapabilities getDeviceCapabilities(ValidESLBarcode barcode) {
        return this.getDeviceCapabilities(barcode.getPLTypeId());
    }

    @Override
    public EslDriverType getDriverType(ValidESLBarcode barcode) {
        return getDeviceCapabilities(barcode).getDriverType();
    }

    @Override
    public EslDriverType getDriverType(int typeId) {
        return getDeviceCapabilities(typeId).getDriverType();
    }
}
