package se.tortevio.pricerlabel.service.validation;

/**
 * Service interface class, internal Implementation
 *
 */
public interface PricerLabelValidationServiceInternal extends PricerLabelValidationService {

    /**
     * Runs the checks named in the data and returns the first failure, or success with the link
     * when LINK was checked.
     */
    public ValidationResult validate(ValidationData valid);

}
