/*
 * Holds the outcome of one validation run: the operations that failed, the MultiLink found by the
 * link check, the features the device lacks and the missing license features. Callers test
 * isValidated or isFailed rather than reading the failed set directly.
 */
package se.tortevio.pricerlabel.service.validation;

import java.beans.ConstructorProperties;
import java.util.EnumSet;
import java.util.Set;

import lombok.Data;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.license.LicenseFeature;
import se.tortevio.pricerlabel.MultiLink;

/**
 * Value object class, external public API
 *
 */
@Data
public class ValidationResult {

    /**
     * Both a null and an empty failed set count as success.
     */
    public boolean isValidated() {
        return (failedValidations == null) || (failedValidations.isEmpty());
    }

    public boolean isFailed() {
        return !isValidated();
    }

    private final Set<ValidationOperations> failedValidations;
    /**
     * Set only on success when the link check ran, otherwise null.
     */
    private final MultiLink link;
    private final EnumSet<EslFeature> missingFeatures;
    /**
     * The validate method in the shown service always passes null here.
     */
    private final EnumSet<LicenseFeature> missingLicenseFeatures;

    /**
     * Names the constructor parameters so java.beans tooling can map property names to constructor
     * arguments for this immutable type.
     */
    @ConstructorProperties({ "failedValidations", "link", "missingFeatures", "missingLicenseFeatures" })
    public ValidationResult(Set<ValidationOperations> failedValidations, MultiLink link,
            EnumSet<EslFeature> missingFeatures, EnumSet<LicenseFeature> missingLicenseFeatures) {
        this.failedValidations = failedValidations;
        this.link = link;
        this.missingFeatures = missingFeatures;
        this.missingLicenseFeatures = missingLicenseFeatures;
    }

    public Set<ValidationOperations> getFailedValidations() {
        return failedValidations;
    }

    public MultiLink getLink() {
        return link;
    }

    public EnumSet<EslFeature> getMissingFeatures() {
        return missingFeatures;
    }

    public EnumSet<LicenseFeature> getMissingLicenseFeatures() {
        return missingLicenseFeatures;
    }

}
