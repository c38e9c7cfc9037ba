/*
 * Contract for managing LED keep-alive registrations of labels: register and unregister with a
 * transmission priority and a PLRequestWaiterer, check membership, send broadcasts, clean the
 * registry and handle setup acknowledgements.
 */
package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

public interface FlashLedKeepAliveService {
    void sendBroadcast();

    boolean register(ValidESLBarcode barcode, long timePeriodMs, TransmissionPriority priority, PLRequestWaiterer plRequestWaiterer);
    boolean unregister(ValidESLBarcode barcode, boolean sync, TransmissionPriority priority, PLRequestWaiterer plRequestWaiterer);
    boolean contains(ValidESLBarcode barcode);
    boolean containsNotPendingRemoval(ValidESLBarcode barcode);

    void cleanRegistry();

    void keepAliveSetupAck(ValidESLBarcode barcode);
}
