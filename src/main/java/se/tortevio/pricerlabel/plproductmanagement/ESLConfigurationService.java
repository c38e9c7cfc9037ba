/*
 * Declares the public operations on the ESL configuration: reading products, models, types, IPF
 * entries and IR key settings, and changing the stored configuration. Only the three write
 * methods, updateEslConfig, removeEslProduct and storeFullConfig, declare
 * ApiConstraintViolationException and RuleConversionSetupViolation, so callers of the read methods
 * need no checked-exception handling.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.util.List;
import java.util.Map;
import java.util.Set;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

public interface ESLConfigurationService {
    Set<Integer> getPrintModels();

    Set<Integer> getLinkedModels();

    ESLConfig updateEslConfig(ESLProduct productToUpdate, boolean isPrintType) throws ApiConstraintViolationException, RuleConversionSetupViolation;

    ESLConfig removeEslProduct(ESLProduct productToRemove) throws ApiConstraintViolationException, RuleConversionSetupViolation;

    List<IPFEntry> getAllIpfs();

    List<ESLProduct> getAllProducts();

    Integer getNextValidId(List<Integer> idsNotToUse);

    long getConfigVersion();

    /**
     * Types are looked up here by a plain int id, while models use ConfigId; getEslTypeIdToESLType
     * returns the types in a map keyed by Integer.
     */
    ESLType getType(int eslTypeId);

    List<ESLType> getAllTypes();

    boolean modelHasOverlay(ConfigId configId);

    boolean hasIRKeyConfig();

    Map<Integer, ESLType> getEslTypeIdToESLType();

    ESLModel getModel(ConfigId configId);

    List<ESLModel> getAllModels();

    ESLProduct getProduct(ValidESLBarcode eslBarcode);

    ESLConfig getFullConfig();

    void storeFullConfig(ESLConfig config) throws RuleConversionSetupViolation, ApiConstraintViolationException;

    boolean isModelInUse(ConfigId configId);

    List<IRKeyButtonEntry> getIRKeyConfig();
}
