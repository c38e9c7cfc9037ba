/*
 * Two boolean checks on a barcode: validate against an EslFeature, and validateDeviceType on its
 * own.
 */
package se.tortevio.pricerlabel.service.validation;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslFeature;

/**
 * Checks whether a label supports a feature and is of a known device type.
 */
public interface PricerLabelValidationService {

    boolean validate(ValidESLBarcode barcode, EslFeature feature);

    boolean validateDeviceType(ValidESLBarcode barcode);
}
