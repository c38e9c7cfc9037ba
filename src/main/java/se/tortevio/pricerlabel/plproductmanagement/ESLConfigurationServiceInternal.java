/*
 * Extends the public ESL configuration service with operations for in-process use: setup and
 * reload, lookups that include disabled models, existence checks, views, device files, IPF
 * selection for an item and the info registers in use. initialize and clearAndReload are the only
 * members that declare load-time exceptions, InitializationException and
 * ConfigurationLoadException.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.error.ConfigurationLoadException;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

public interface ESLConfigurationServiceInternal extends ESLConfigurationService {
    void initialize() throws InitializationException;

    void clearAndReload() throws ConfigurationLoadException, RuleConversionSetupViolation;

    List<ESLModel> getAllModelsIncludingDisabled();

    DeviceFileInfo getDeviceFileInfo(int deviceFileId);

    ESLView getView(ConfigId configId);

    boolean viewExists(ConfigId configId);

    boolean hasProduct(ValidESLBarcode eslBarcode);

    boolean modelExist(ConfigId configId);

    /**
     * Overloads the inherited getType(int), keyed by ConfigId instead of a type id.
     */
    ESLType getType(ConfigId configId);

    boolean eslTypeIdExist(int eslTypeId);

    boolean isItemPropertyInUse(ItemPropertyId cmdPropertyToProperty);

    /**
     * Redeclares the inherited getIRKeyConfig, and below it isModelInUse, with identical
     * signatures, so their contracts are the ones of the parent interface.
     */
    List<IRKeyButtonEntry> getIRKeyConfig();

    /**
     * Overload of the inherited getModel(ConfigId) that looks a model up by a name string.
     */
    ESLModel getModel(String modelName);

    /**
     * The only lookup here that declares PLException; it takes both a barcode and a model name.
     */
    ConfigId getModelId(ValidESLBarcode eslBarcode, String commandModelName) throws PLException;

    boolean isModelInUse(ConfigId configId);

    String getIpf(Item item);

    String getDefaultIPF();

    /**
     * Declares RemoteException, so callers must handle a remote failure.
     */
    Set<Integer> getInfoRegistersInUse(EslDisplayType displayType) throws RemoteException;
}
