/*
 * Contract exposing a transmission priority, a setter named for raising it, and a label barcode.
 */
package se.tortevio.pricerlabel.request;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

public interface PriorityOwner {

    void setPriorityIfHigher(TransmissionPriority newPrio);

    TransmissionPriority getPriority();

    ValidESLBarcode getBarcode();
}
