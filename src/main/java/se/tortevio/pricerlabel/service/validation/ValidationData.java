/*
 * Immutable input to the validation service: the barcode, the operations to run, and the features
 * the FEATURES check requires. Lombok's @Data generates the getters, equals, hashCode and
 * toString.
 */
package se.tortevio.pricerlabel.service.validation;

import java.util.EnumSet;

import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslFeature;

/**
 * Value object class, external public API
 *
 */
@Data
public class ValidationData {

    private final ValidESLBarcode barcode;
    private final EnumSet<ValidationOperations> validations;
    private final EnumSet<EslFeature> validateFeatures;

    public ValidationData(final ValidESLBarcode barcode, final EnumSet<ValidationOperations> validations, final EnumSet<EslFeature> validateFeatures) {
        this.barcode = barcode;
        this.validations = validations;
        this.validateFeatures = validateFeatures;
    }

}
