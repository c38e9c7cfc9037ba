/*
 * Runs the checks a ValidationData requests against one label barcode, in a fixed order: device
 * type, then features, then link. The first check that fails returns at once with a result naming
 * only that operation, so later checks are not run. If every requested check passes, the result
 * has an empty failed set and carries the MultiLink, when the link check was requested. The two
 * boolean overloads each wrap a single check in a ValidationData and reduce the result to
 * isValidated().
 */
package se.tortevio.pricerlabel.service.validation;

import static se.tortevio.pricerlabel.service.validation.ValidationOperations.FEATURES;
import static se.tortevio.pricerlabel.service.validation.ValidationOperations.LINK;
import static se.tortevio.pricerlabel.service.validation.ValidationOperations.VALID_DEVICE_TYPE;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.Revision;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;

/**
 * Validation service.
 *
 */
@Service("PricerLabelValidationService")
public class PricerLabelValidationServiceImpl implements PricerLabelValidationServiceInternal {

    private static final Logger log = LogManager.getLogger(PricerLabelValidationServiceImpl.class);

    /**
     * Tells whether a barcode's device type is supported and gives the driver's
     * feature-to-revision map that the feature check reads.
     */
    private final DeviceCapabilityReaderInternal devCap;
    private final SubcellServiceInternal subcellService;

    /**
     * Looks the bean up by its interface in the application context, for callers that do not get
     * it by injection.
     */
    public static PricerLabelValidationServiceInternal getSingleton() {
        return PricerApplicationContextHolder.getBean(PricerLabelValidationServiceInternal.class);
    }

    @Autowired
    public PricerLabelValidationServiceImpl(final DeviceCapabilityReaderInternal devCap, final SubcellServiceInternal subcellService) {
        this.devCap = devCap;
        this.subcellService = subcellService;
    }
    
    /* (non-Javadoc)
     * @see se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceInternal#validate(se.tortevio.pricerlabel.service.validation.ValidationData)
     */
    @Override
    public ValidationResult validate(final ValidationData valid) {
        // On an unsupported device type the result names only VALID_DEVICE_TYPE, with no link and
        // no missing features.
        if (valid.getValidations().contains(VALID_DEVICE_TYPE) && !devCap.isDeviceTypeSupported(valid.getBarcode())) {
            return new ValidationResult(EnumSet.of(VALID_DEVICE_TYPE), null, null, null);
        }
        // A null or empty feature set skips this check, so it counts as passed.
        if (valid.getValidations().contains(FEATURES) && ((valid.getValidateFeatures() != null) && (!valid.getValidateFeatures().isEmpty()))) {
            // Works on a copy, so removeAll below leaves the caller's feature set unchanged.
            final EnumSet<EslFeature> intersection = EnumSet.copyOf(valid.getValidateFeatures());
            final Map<EslFeature, EnumSet<Revision>> features = devCap.getDriverType(valid.getBarcode()).getFeatures();
            // Keeps only the features whose supported revisions include this barcode's revision.
            // For example, with {A, B} requested, A supported at this revision and B only at
            // others, featureSet holds A, and {B} is returned as the missing features.
            final Set<EslFeature> featureSet = features.entrySet().stream().
                    filter((final Entry<EslFeature, EnumSet<Revision>> e1) -> e1.getValue().contains(valid.getBarcode().getRevision())).
                    map((final Entry<EslFeature, EnumSet<Revision>> e1) -> e1.getKey()).collect(Collectors.toSet());
            intersection.removeAll(featureSet);
            if (!intersection.isEmpty()) {
                return new ValidationResult(EnumSet.of(FEATURES), null, intersection, null);
            }
        }
        MultiLink mlink = null;
        if (valid.getValidations().contains(LINK)) {
            // A null barcode fails the link check without querying the database.
            if (valid.getBarcode() == null) {
                return new ValidationResult(EnumSet.of(LINK), null, null, null);
            }
            try {
                // An SQLException is logged and rethrown as an unchecked PricerRuntimeException,
                // so callers get no ValidationResult.
                mlink = PLDBManager.getSingletonX().getMultiLink(null, valid.getBarcode(), subcellService);
            } catch (final SQLException sqle) {
                log.error("L67453 : {} SQL Exception while fetching link", valid.getBarcode());
                throw new PricerRuntimeException("SQL Exception while fetching link", sqle);
            }
            // A missing MultiLink and one with zero links both fail the same way.
            if ((mlink == null) || (mlink.numberOfLinks() == 0)) {
                return new ValidationResult(EnumSet.of(LINK), null, null, null);
            }
        }
        // mlink is still null here when LINK was not requested.
        return new ValidationResult(EnumSet.noneOf(ValidationOperations.class), mlink, null, null);
    }
    
    /* (non-Javadoc)
     * @see se.tortevio.pricerlabel.service.validation.PricerLabelValidationService#validate(se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode, se.tortevio.esl.type.EslFeature)
     */
    @Override
    public boolean validate(final ValidESLBarcode barcode, final EslFeature feature) {
        // Runs only the feature check for one feature, so the device type is not checked.
        return validate(new ValidationData(barcode, EnumSet.of(FEATURES), EnumSet.of(feature))).isValidated();
    }

    /* (non-Javadoc)
     * @see se.tortevio.pricerlabel.service.validation.PricerLabelValidationService#validateDeviceType(se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode)
     */
    @Override
    public boolean validateDeviceType(final ValidESLBarcode barcode) {
        // Passes null features, so only the device type is checked.
        return validate(new ValidationData(barcode, EnumSet.of(VALID_DEVICE_TYPE), null)).isValidated();
    }

    /**
     * Leaves devCap and subcellService null.
     */
    public PricerLabelValidationServiceImpl() {
        this(null, null);
    }


}
