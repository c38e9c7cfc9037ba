/*
 * Keeps the electronic shelf label configuration in memory and answers lookups against it: types,
 * products, models, views, IPFs and IR key buttons. The configuration is loaded from a single JSON
 * row in the database. clearAndReload first refreshes the per-type device file and driver maps
 * from the device capabilities, then reads the stored config and swaps the config maps in under
 * the write lock, so readers holding the read lock see either the old set or the new one. Changes
 * go through updateEslConfig or removeEslProduct, which edit a fresh copy of the stored config and
 * verify it. They then hand it to storeFullConfig, which verifies again, strips driver types,
 * writes the JSON and reloads. Driver types are not kept in the stored JSON; setDeviceDrivers
 * attaches them again from the live capability map on every read.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.error.ConfigurationLoadException;
import se.tortevio.basesupport.pojo.error.DeviceFileDoesNotExistException;
import se.tortevio.basesupport.pojo.error.ESLTypeNotConnectedToProductException;
import se.tortevio.basesupport.pojo.error.ESLTypeNotSupportedException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.error.ViewDoesNotExistExcpetion;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.configpojo.MultiItemPropertyHardCodedPresentationData;
import se.tortevio.eslconfig.factories.ConversionFactory;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.eslconfig.factories.RulesFactory;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.eslconfig.factories.ShapeFactory;
import se.tortevio.jpa.entity.EslFullConfigEntity;
import se.tortevio.jpa.repositories.EslFullConfigRepository;
import se.tortevio.jpa.repositories.LinkRepository;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.serialization.CustomObjectMapper;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.ECEslConversionEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresBase;
import se.tortevio.serverapi.ec.ECEslFieldPresGfxEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresSegmentEntry;
import se.tortevio.serverapi.ec.ECEslRuleEntry;
import se.tortevio.serverapi.ec.HasOrder;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.ec.IRKeyButtonType;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.enums.ViolationType;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;
import se.tortevio.serverapi.errors.EslTypeDoesNotExistException;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

@Service("ESLConfigurationService")
public class ESLConfigurationServiceImpl implements ESLConfigurationServiceInternal {

  private static final Logger log = LogManager.getLogger(ESLConfigurationServiceImpl.class);
  /**
   * Type id whose device capabilities returnIRKEY reads; a barcode type that is missing from the
   * configuration but matches that capability's driver type, with the IR key feature, gets a
   * product built on the fly.
   */
  private static final int IRKEY_PLTYPE_ID = 1224;


  /**
   * The config-id keyed maps below are replaced as whole objects by clearAndReload under the write
   * lock. Getters read them under the read lock, and the list and map getters return immutable
   * copies of them.
   */
  private Map<ConfigId, ESLType> ciToESLType = new HashMap<>();
  private Map<ConfigId, ESLProduct> ciToESLProduct = new HashMap<>();
  private Map<ConfigId, ESLModel> ciToESLModel = new HashMap<>();
  private Map<ConfigId, ESLView> ciToESLView = new HashMap<>();
  /**
   * Item property ids referenced by the loaded configuration, as stored in it; isItemPropertyInUse
   * answers from this set.
   */
  private Set<ItemPropertyId> itemPropertiesInUse = new HashSet<>();
  /**
   * Keyed by the numeric ESL type id carried in a barcode. After a reload with warping allowed, it
   * also holds warp capable type ids that point to the ESLType of a compatible configured type.
   */
  private Map<Integer, ESLType> eslTypeIdToESLType = new HashMap<>();
  /**
   * Filled from the device capabilities at the start of each reload, outside the lock. An empty
   * Optional marks a type whose display is not segment, and getDeviceFileInfo(int) rejects such a
   * type.
   */
  private final Map<Integer, Optional<DeviceFileInfo>> eslTypeIdToDeviceFileInfo = new HashMap<>();
  /**
   * Driver type per numeric type id; setDeviceDrivers reads it to attach driver types to the
   * freshly parsed config, so it must be filled before getFullConfig runs.
   */
  private final Map<Integer, EslDriverType> eslTypeIdToEslDriverType = new HashMap<>();
  /**
   * IPF entries of the loaded config. verifyIPFArguments requires exactly one default before
   * anything is stored, and getDefaultIPF relies on that.
   */
  private Set<IPFEntry> ipfs = new HashSet<>();
  private List<IRKeyButtonEntry> irkeyButtons = new ArrayList<>();

  /**
   * Version of the loaded config: 1 for the built-in default, and incremented by one for each
   * product change made through updateEslConfig.
   */
  private long configVersion;

  /**
   * Readers share the read lock; only the swap in clearAndReload takes the write lock. Because the
   * lock is reentrant, getters such as hasIRKeyConfig, hasProduct, modelHasOverlay and getModelId
   * can call other read-locked getters while they already hold it.
   */
  private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
  private final Lock r = rwl.readLock();
  private final Lock w = rwl.writeLock();

  private final DeviceCapabilityReaderInternal devCapReader;
  private final PrinterConfigurationServiceInternal pcs;
  private final ItemPropertyServiceInternal itemPropertyService;
  private final EslFullConfigRepository eslFullConfigRepository;
  private final LinkRepository linkRepository;
  /**
   * Read on each reload to decide whether warp capable types are added to the type-id map.
   */
  private SystemParameterInternal sp;

  /**
   * Only stores the collaborators and loads nothing, so the maps stay empty until initialize or
   * clearAndReload has run.
   */
  @Autowired
  public ESLConfigurationServiceImpl(LinkRepository linkRepository,
          EslFullConfigRepository eslFullConfigRepository, DeviceCapabilityReaderInternal devCapReader,
          PrinterConfigurationServiceInternal printerConfigurationService,
          ItemPropertyServiceInternal itemPropertyService,
          SystemParameterInternal sp) throws InitializationException {
    this.devCapReader = devCapReader;
    this.pcs = printerConfigurationService;
    this.itemPropertyService = itemPropertyService;
    this.eslFullConfigRepository = eslFullConfigRepository;
    this.linkRepository = linkRepository;
    this.sp = sp;
  }

  /**
   * Loads the configuration once at startup. A rule or conversion setup violation is logged and
   * turned into InitializationException so that startup stops; any other exception from the reload
   * passes through unchanged.
   */
  @Override
  public void initialize() throws InitializationException {
    try {
      clearAndReload();
    } catch (RuleConversionSetupViolation e) {
      log.error("E65052 : Unable to read ESL Configuration. Server unable to start, reason:" + e.getMessage(), e);
      throw new InitializationException("Unable to read ESL Configuration. Server unable to start, reason:" + e.getMessage(), e);
    }
  }

  @Override
  public void clearAndReload() throws ConfigurationLoadException, RuleConversionSetupViolation {
    // The device maps are refreshed before getFullConfig because setDeviceDrivers, called while
    // parsing, reads eslTypeIdToEslDriverType to set the driver type of each parsed type.
    devCapReader.getAllDeviceCapabilities().forEach(dc -> {
      eslTypeIdToDeviceFileInfo.put(dc.getDriverType().getType(), getDeviceFileInfo(dc));
      eslTypeIdToEslDriverType.put(dc.getDriverType().getType(), dc.getDriverType());
    });
    // The database read and JSON parse happen before the write lock is taken, so readers are
    // blocked only while the fields are assigned.
    ESLConfig config = getFullConfig();
    w.lock();
    try {
      
      this.ciToESLType = config.getCiToESLType();
      this.ciToESLProduct = config.getCiToESLProduct();
      this.ciToESLModel = config.getCiToESLModel();
      this.ciToESLView = config.getCiToESLView();
      this.eslTypeIdToESLType = config.getEslTypeIdToESLType();
      this.itemPropertiesInUse = config.getItemPropertiesInUse();
      this.ipfs = config.getIpfs();
      this.irkeyButtons = config.getIrKeyConfig();
      this.configVersion =  config.getConfigVersion();
      // The warp entries are added to the newly assigned type-id map while the write lock is still
      // held, so no reader sees that map without them.
      boolean allowWarp = sp.getBoolean(SystemParameters.UPDATE_SUCCESS_ALLOW_WARP);
      if(allowWarp){
        addWarpingESLs();
      }
    } finally {
      w.unlock();
    }
  
  }

  
  /**
   * Maps each warp capable esl type id to the configured type of its compatible types.
   */
  private void addWarpingESLs() {
    Collection<DeviceCapabilities> deviceCapabilities = devCapReader.getAllDeviceCapabilities();
    for (DeviceCapabilities dc : deviceCapabilities) {
      // Example: a warp capable type 50 that lists compatible types [10, 20], where only 10 is
      // configured, ends up mapped to the ESLType of 10, so a lookup by 50 returns the product of
      // type 10.
      if (dc.getDriverType().hasFeature(EslFeature.WARP, null)) {
        List<Integer> compatibleTypes = dc.getDriverType().getCompatibleTypes();
        for (Integer compatibleType : compatibleTypes) {
          // Each configured compatible type overwrites the entry before it, so the last configured
          // one in the list decides. Compatible types that are not configured are skipped.
          ESLType compatibleEslType = this.eslTypeIdToESLType.get(compatibleType);
          if (compatibleEslType != null) {
            eslTypeIdToESLType.put(dc.getDriverType().getType(), compatibleEslType);
          }
        }
      }
    }
  }

  /**
   * Reads the single stored row with key 1 and parses it into a new ESLConfig on each call. When
   * no row exists it returns a default with version 1 and one IPF, NORMAL, marked as default, so a
   * fresh system meets the single-default rule of verifyIPFArguments.
   */
  @Override
  public ESLConfig getFullConfig() {

    // read from database
    EslFullConfigEntity eslFullConfigEntity = eslFullConfigRepository.findOne(1L);
    ESLConfig defaultConfig = new ESLConfig();
    defaultConfig.setConfigVersion(1);
    defaultConfig.getIpfs().add(new IPFEntry("NORMAL", true));

    CustomObjectMapper mapper = new CustomObjectMapper();

    if (eslFullConfigEntity != null) {
      try {
        ESLConfig eslConfig = mapper.readValue(eslFullConfigEntity.getEslFullConfig(), ESLConfig.class);
        // Driver types are removed before storing (see setDeviceDriversWithNull), so they are
        // restored here from the live driver map; a type id with no capabilities entry gets null.
        setDeviceDrivers(eslConfig);
        return eslConfig;
      } catch (IOException e) {
        // A config that cannot be read is not replaced by the default, so the stored row is never
        // overwritten by it.
        log.error("L45480 : Error in deserializing esl config." + e.getMessage(), e);
        // A stored config that cannot be parsed ends the call with an unchecked exception, and the
        // default is not returned in its place.
        throw new PricerRuntimeException("Error in deserializing esl config. " + e.getMessage());
      }
    } else {
      return defaultConfig;
    }
  }

  /**
   * Runs all checks first, so the first failing check throws and nothing is saved. It then clears
   * the driver types, serializes the config, saves it as row 1 and reloads, so the in-memory maps
   * match what was stored.
   */
  @Override
  public void storeFullConfig(ESLConfig fullConfig) throws RuleConversionSetupViolation, ApiConstraintViolationException {

    CustomObjectMapper customObjectMapper = new CustomObjectMapper();
    EslFullConfigEntity eslFullConfigEntity = null;
    verifyAllIpfs(fullConfig);
    verifyIPFArguments(fullConfig.getIpfs());
    verifyConfigFields(fullConfig);
    verifyAllFieldPresentations(fullConfig);
    // Item property names are compared with the properties the item property service lists at the
    // time of the call.
    verifyItemProperties(fullConfig.getItemPropertiesInUse(), itemPropertyService.getProperties());
    for (IRKeyButtonEntry btn : fullConfig.getIrKeyConfig()) {
      verifyIRKeyButton(btn);
    }

    verifyIPFArguments(fullConfig.getIpfs());
    // Driver types are cleared on the passed objects themselves, so after this call the caller's
    // config, including the one updateEslConfig returns, holds no driver types; only the reloaded
    // copy gets them back.
    setDeviceDriversWithNull(fullConfig);
    try {
      String eslFullConfig = customObjectMapper.writeValueAsString(fullConfig);
      eslFullConfigEntity = new EslFullConfigEntity(1L, eslFullConfig, "1.0");

    } catch (JsonProcessingException e) {
      log.debug("L45566 : Error when serializing ESLConfig " + e.getMessage());
    }
    eslFullConfigRepository.save(eslFullConfigEntity);
    // The reload also reads the device capabilities again and rebuilds the warp entries from the
    // stored config.
    clearAndReload();
  }

  /**
   * Sets the driver type on three places that hold ESLType objects: entries of the type-id map (by
   * map key), each product's connected types, and the config-id type map (both by getEslTypeId).
   * Each driver comes from eslTypeIdToEslDriverType, and a type id with no entry gets null.
   */
  private void setDeviceDrivers(ESLConfig eslConfig) {
    for (Map.Entry<Integer, ESLType> kv : eslConfig.getEslTypeIdToESLType().entrySet()) {
      kv.getValue().setDriverType(eslTypeIdToEslDriverType.get(kv.getKey()));
    }
    for (ESLProduct eslProduct : eslConfig.getCiToESLProduct().values()) {
      eslProduct.getConnectedEslTypes()
              .forEach(type -> type.setDriverType(eslTypeIdToEslDriverType.get(type.getEslTypeId())));
    }

    for (ESLType eslType : eslConfig.getCiToESLType().values()) {
      eslType.setDriverType(eslTypeIdToEslDriverType.get(eslType.getEslTypeId()));
    }

  }


  /**
   * Mirrors setDeviceDrivers, setting null everywhere so that the JSON written next holds no
   * driver type values.
   */
  private void setDeviceDriversWithNull(ESLConfig eslConfig) {
    for (Map.Entry<Integer, ESLType> kv : eslConfig.getEslTypeIdToESLType().entrySet()) {
      kv.getValue().setDriverType(null);
    }
    for (ESLProduct eslProduct : eslConfig.getCiToESLProduct().values()) {
      eslProduct.getConnectedEslTypes().forEach(type -> type.setDriverType(null));
    }

    for (ESLType eslType : eslConfig.getCiToESLType().values()) {
      eslType.setDriverType(null);
    }

  }

  /**
   * Collects the model numbers of the default host print configuration; a null list gives an empty
   * set. A model in this set may not be removed from the configuration.
   */
  @Override
  public Set<Integer> getPrintModels() {
    Set<Integer> printModels = new HashSet<>();
    List<PrintModelConfiguration> pms = pcs.getDefaultHostConfiguration();
    if (pms != null) {
      for (final PrintModelConfiguration pm : pms) {
        printModels.add(pm.getModel());
      }
    }
    return printModels;
  }


  /**
   * Applies one product change to a fresh copy of the stored config rather than to the in-memory
   * maps, then bumps the version by one, verifies the result and stores it. storeFullConfig runs
   * the same checks again before saving.
   */
  @Override
  public ESLConfig updateEslConfig(ESLProduct eslProduct, boolean prc)
          throws ApiConstraintViolationException, RuleConversionSetupViolation {

    ESLConfig eslconfig = getFullConfig();
    // Linked and print models are read now, so a model that gains linked labels after this point
    // is not seen by this update.
    updateEslConfig(eslconfig, eslProduct, prc, getLinkedModels(), getPrintModels());
    eslconfig.setConfigVersion(eslconfig.getConfigVersion() + 1);
    verifyAllIpfs(eslconfig);
    verifyIPFArguments(eslconfig.getIpfs());
    verifyConfigFields(eslconfig);
    verifyAllFieldPresentations(eslconfig);
    verifyItemProperties(eslconfig.getItemPropertiesInUse(), itemPropertyService.getProperties());
    storeFullConfig(eslconfig);
    return eslconfig;

  }

  /**
   * Removes a product. If this product is the system default etc the caller is responsible for handling these issues.
   * NOTE : method is expensive! The current prc is read in its entirity, this is not just a change of a single product.
   * @param eslProduct the product to remove
   */
  @Override
  public ESLConfig removeEslProduct(ESLProduct eslProduct) throws ApiConstraintViolationException, RuleConversionSetupViolation {
    ESLConfig fullConfig = getFullConfig();
    // Any model of the product that has linked labels or is a print model makes this call throw
    // before any map of the copy is changed.
    removeProductFromEslConfig(getPrintModels(), getLinkedModels(), eslProduct, fullConfig);

    verifyAllIpfs(fullConfig);
    verifyIPFArguments(fullConfig.getIpfs());
    verifyConfigFields(fullConfig);
    verifyAllFieldPresentations(fullConfig);
    verifyItemProperties(fullConfig.getItemPropertiesInUse(), itemPropertyService.getProperties());
    storeFullConfig(fullConfig);
    return fullConfig;
  }

  /**
   * Rejects a null entry, a second default, a missing default and an empty or null name. Example:
   * {A default, B default} fails at B; {A, B} with neither marked default fails after the loop; an
   * empty set also fails because no default is found.
   */
  private void verifyIPFArguments(final Set<IPFEntry> ipfs) throws ApiConstraintViolationException {
    boolean defaultFound = false;
    for (IPFEntry ipf : ipfs) {
      if (ipf == null) {
        throw new ApiConstraintViolationException("IPF with null value, not allowed ", ViolationType.ERROR_IPF_DOES_NOT_EXIST);
      }
      if (ipf.isDefault()) {
        if (defaultFound) {
          throw new ApiConstraintViolationException("Not allowed to have two default ipfs ", ViolationType.ERROR_IPF_DOES_NOT_EXIST);
        }
        defaultFound = true;
        // The default IPF must have a price view in each non-poster model of the loaded
        // configuration, not of the config being checked.
        verifyEslModelHasPriceViewForIPF(ipf.getName());
      }
      verifyIPFArgument(ipf.getName());
    }
    if (!defaultFound) {
      throw new ApiConstraintViolationException("No default ipf was chosen ", ViolationType.ERROR_IPF_DOES_NOT_EXIST);
    }
  }

  /**
   * Only null and the empty string are rejected; a name made of spaces passes.
   */
  private void verifyIPFArgument(final String ipf) throws ApiConstraintViolationException {
    if (ipf != null && !ipf.isEmpty()) {
      return;
    }
    log.warn("L65193 : Illegal ipf argument (ipf name cannot be null or empty), ipf name passed to API: " + ipf);
    throw new ApiConstraintViolationException(
            "Illegal ipf argument (ipf name cannot be null or empty), ipf name passed to API: " + ipf,
            ViolationType.ERROR_IPF_ILLEGAL_IPF_NAME);
  }

  private void verifyEslModelHasPriceViewForIPF(String ipf) throws ApiConstraintViolationException {
    for (ESLModel model : ciToESLModel.values()) {

      // Poster display models are exempt. Any other model without a price view for this IPF stops
      // the check at the first such model.
      if (!model.containsViewForIPF(ViewType.PRICE, ipf) && model.getProduct().getDisplayType() != EslDisplayType.POSTER) {
        log.warn("L65182 : Unable to set ipf as default, missing priceview for ipf: " + ipf + " for model: " + model.getName());
        throw new ApiConstraintViolationException(
                "Unable to set ipf as default, missing priceview for ipf: " + ipf + " for model: " + model.getName(),
                ViolationType.ERROR_WHEN_SETTING_DEFAULT_IPF_MODEL_HAS_NO_PRICE_VIEW);
      }
    }
  }

  /**
   * Validates gfx presentations and verifies that every conversion argument has exactly one of
   * argument and item property set.
   *
   * @param eslConfig
   * @throws ApiConstraintViolationException
   */
  public void verifyAllFieldPresentations(ESLConfig eslConfig) throws ApiConstraintViolationException {

    for (ESLField eslField : eslConfig.getCiToESLField().values()) {
      for (ESLFieldPresentation eslFieldPresentation : eslField.getPresentations()) {

        if (eslFieldPresentation instanceof ESLGfxFieldPresentation) {
          ESLGfxFieldPresentation eslGfxFieldPresentation = (ESLGfxFieldPresentation) eslFieldPresentation;
          eslGfxFieldPresentation.validate();
        }
        for (ESLConversion c : eslFieldPresentation.getAllConversionsImmutable()) {
          for (ESLConversionArgument arg : c.getAllArguments()) {
            // Example: argument "5" with a null item property id passes; both set, or both null,
            // throws ERROR_WHEN_HANDLING_FIELD.
            if (arg.getArgument() != null && arg.getItempropertyId() != null) {
              throw new ApiConstraintViolationException("Conversion argument can not both be non-null.",
                      ViolationType.ERROR_WHEN_HANDLING_FIELD);
            } else if (arg.getArgument() == null && arg.getItempropertyId() == null) {
              throw new ApiConstraintViolationException("Conversion argument can not be empty.",
                      ViolationType.ERROR_WHEN_HANDLING_FIELD);
            }
          }

        }

      }
    }

  }

  /**
   * Verify that itemproperties exists
   */
  public void verifyItemProperties(Set<ItemPropertyId> usedItemProps, List<ItemProperty> itemProperties)
          throws ApiConstraintViolationException {

    for (ItemPropertyId itemProp : usedItemProps) {
      boolean found = false;
      for (ItemProperty itemProperty : itemProperties) {
        if (itemProperty.getId().getName().equals(itemProp.getName())) {
          found = true;
        }
      }
      if (!found) {
        log.debug("L45671 : Trying to save a field with a reference to a non-existing item property id:" + itemProp);
        throw new ApiConstraintViolationException(
                "Trying to save a field with a reference to a non-existing item property: " + itemProp.getName(),
                ViolationType.ERROR_NON_EXISTING_ITEM_PROPERTY_USED);
      }
    }
  }

  /**
   * Creates new rule and conversion factories on each call. Each field checks its own rules and
   * conversions, and the first failure throws RuleConversionSetupViolation.
   */
  public void verifyConfigFields(ESLConfig eslConfig) throws RuleConversionSetupViolation {
    RulesFactory rulesFactory = new RulesFactoryImpl();
    ConversionFactory convsFactory = new ConversionFactoryImpl();

    for (ESLField field : eslConfig.getCiToESLField().values()) {
      field.verifyRulesAndConversions(rulesFactory, convsFactory);
    }

  }

  /**
   * Includes disabled models, so a disabled model whose price view names an IPF that is no longer
   * configured also blocks storing. Every IPF key in a model's price-view map must be a configured
   * IPF name.
   */
  public void verifyAllIpfs(ESLConfig eslConfig) throws ApiConstraintViolationException {
    for (ESLProduct product : eslConfig.getCiToESLProduct().values()) {
      for (ESLModel eslModel : product.getAllModelsIncludingDisabled()) {
        ESLModel.ModelViewInfo viewsInfo = eslModel.getViewsInfo();
        for (Map.Entry<String, ESLView> entry : viewsInfo.getPriceViewsPerIpf().entrySet()) {
          verifyIPF(eslConfig.getIpfs(), entry.getKey(), entry.getValue().getType());
        }
      }
    }
  }

  /**
   * A named IPF must match an entry ignoring case, so "normal" matches "NORMAL". A null IPF is
   * accepted for a null or non-price view type, but rejected for a price view.
   */
  public void verifyIPF(Set<IPFEntry> ipfs, String ipf, ViewType type) throws ApiConstraintViolationException {
    if (ipf != null) {

      boolean found = false;
      for (IPFEntry ipfEntry : ipfs) {
        if (ipfEntry.getName().equalsIgnoreCase(ipf)) {
          found = true;
          break;
        }
      }
      if (!found) {
        log.error("L65054 : Trying to use unknown ipf: " + ipf);
        throw new ApiConstraintViolationException("Trying to use unknown ipf: " + ipf, ViolationType.ERROR_IPF_DOES_NOT_EXIST);
      }

    } else {
      if (type == null) {
        // special case, is ok.
      } else if (!(type == ViewType.PRICE)) {
        // special case, is ok.
      } else {
        log.error("L65314 : Trying to use unknown (null) ipf for view of type: " + type);
        throw new ApiConstraintViolationException("Trying to use unknown (null) ipf for view of type: " + type,
                ViolationType.ERROR_IPF_NOT_SUPPLIED);
      }
    }
  }


  /**
   * Button numbers must be in 1..16, so 0 and 17 are rejected. A button type is required. DM
   * buttons need a DM page and duration, and Segment buttons need a segment page and duration;
   * other types need neither.
   */
  private void verifyIRKeyButton(IRKeyButtonEntry btn) throws ApiConstraintViolationException {

    if (btn.getButton() < 1 || btn.getButton() > 16) {
      log.warn("L65236 : Illegal IRKey Button. Value must be in range 1 through 16, inclusive. Value: " + btn.getButton());
      throw new ApiConstraintViolationException(
              "Illegal IRKey Button. Value must be in range 1 through 16, inclusive. Value: " + btn.getButton(),
              ViolationType.ERROR_IRKEY_ILLEGAL_BUTTON_NUMBER);
    }

    if (btn.getButtonType() == null) {
      log.warn("L65238 : Button type not specified.");
      throw new ApiConstraintViolationException("Button type not specified.", ViolationType.ERROR_IRKEY_BUTTON_TYPE_NOT_SPECIFIED);
    }

    if (btn.getButtonType() == IRKeyButtonType.DM) {
      if (btn.getDmPage() == null || btn.getDmDuration() == null) {
        log.warn("L65247 : Button: " + btn.getButton() + " specified as DM, both DmPage and DMDuration must be specified");
        throw new ApiConstraintViolationException("Button: " + btn.getButton()
                + " specified as DM, both DmPage and DMDuration must be specified", ViolationType.ERROR_IRKEY_ILLEGAL_DM_SPECIFICATION);
      }
    }

    if (btn.getButtonType() == IRKeyButtonType.Segment) {
      if (btn.getSegmentPage() == null || btn.getSegmentDuration() == null) {
        log.warn("L65239 : Button: " + btn.getButton()
                + " specified as Segment, both SegmentPage and SegmentDuration must be specified");
        throw new ApiConstraintViolationException("Button: " + btn.getButton()
                + " specified as Segment, both SegmentPage and SegmentDuration must be specified",
                ViolationType.ERROR_IRKEY_ILLEGAL_SEGMENT_SPECIFICATION);
      }
    }
  }

  /**
   * Answers from the set loaded at the last reload.
   */
  @Override
  public boolean isItemPropertyInUse(ItemPropertyId itemProp) {
    r.lock();
    try {
      return this.itemPropertiesInUse.contains(itemProp);
    } finally {
      r.unlock();
    }
  }

  @Override
  public long getConfigVersion() {
    r.lock();
    try {
      return configVersion;
    } finally {
      r.unlock();
    }
  }

  /**
   * Queries the link repository on every call and touches no in-memory state, so it takes no lock.
   * Duplicate model ids collapse in the returned set.
   */
  @Override
  public Set<Integer> getLinkedModels() {
    return new HashSet<>(linkRepository.findUniqueEslModels());
  }

  /**
   * The copy is taken under the read lock, so a later reload does not change the returned list;
   * the entry objects inside it are the same ones the service holds.
   */
  @Override
  public List<IPFEntry> getAllIpfs() {
    r.lock();
    try {
      return new ImmutableList.Builder<IPFEntry>().addAll(this.ipfs).build();
    } finally {
      r.unlock();
    }
  }

  @Override
  public List<ESLProduct> getAllProducts() {
    r.lock();
    try {
      return new ImmutableList.Builder<ESLProduct>().addAll(this.ciToESLProduct.values()).build();
    } finally {
      r.unlock();
    }
  }

  @Override
  public Map<Integer, ESLType> getEslTypeIdToESLType() {
    r.lock();
    try {
      return new ImmutableMap.Builder<Integer, ESLType>().putAll(this.eslTypeIdToESLType).build();
    } finally {
      r.unlock();
    }
  }

  /**
   * Skips disabled models; getAllModelsIncludingDisabled returns them all.
   */
  @Override
  public List<ESLModel> getAllModels() {
    r.lock();
    try {
      ImmutableList.Builder<ESLModel> builder = new ImmutableList.Builder<>();
      for (ESLModel m : this.ciToESLModel.values()) {
        if (!m.isDisabled()) {
          builder.add(m);
        }
      }
      return builder.build();
    } finally {
      r.unlock();
    }
  }

  @Override
  public List<ESLModel> getAllModelsIncludingDisabled() {
    r.lock();
    try {
      ImmutableList.Builder<ESLModel> builder = new ImmutableList.Builder<>();
      builder.addAll(this.ciToESLModel.values());
      return builder.build();
    } finally {
      r.unlock();
    }
  }

  @Override
  public List<ESLType> getAllTypes() {
    r.lock();
    try {
      return new ImmutableList.Builder<ESLType>().addAll(this.ciToESLType.values()).build();
    } finally {
      r.unlock();
    }
  }

  /**
   * Returns the name of the first default IPF found. Reaching the exception means the loaded
   * config has no default, which verifyIPFArguments prevents for any config saved through
   * storeFullConfig.
   */
  @Override
  public String getDefaultIPF() {
    r.lock();
    try {
      for (IPFEntry ipf : this.ipfs) {
        if (ipf.isDefault()) {
          return ipf.getName();
        }
      }
      // very very bad, should never ever happen!
      log.error("L65055 : Configuration error, no IPF is set as default. Should have been checked during server startup.");
      throw new PricerRuntimeException("Configuration error, no IPF is set as default.");
    } finally {
      r.unlock();
    }
  }

  @Override
  public List<IRKeyButtonEntry> getIRKeyConfig() {
    r.lock();
    try {
      return new ImmutableList.Builder<IRKeyButtonEntry>().addAll(irkeyButtons).build();
    } finally {
      r.unlock();
    }
  }

  /**
   * Calls getIRKeyConfig while already holding the read lock, which the reentrant lock allows.
   */
  @Override
  public boolean hasIRKeyConfig() {
    r.lock();
    try {
      return !getIRKeyConfig().isEmpty();
    } finally {
      r.unlock();
    }
  }

  /**
   * Present only for segment display types (see the static getDeviceFileInfo). For a known type
   * with any other display type, DeviceFileDoesNotExistException is thrown.
   */
  @Override
  public DeviceFileInfo getDeviceFileInfo(int eslTypeId) {
    r.lock();
    try {
      Optional<DeviceFileInfo> dfi = eslTypeIdToDeviceFileInfo.get(eslTypeId);
      if (!dfi.isPresent()) {
        log.error("E44139 : Device file requested for ESLTypeId: " + eslTypeId
                + ". This types does not have an associated device file info, "
                + "ie the device file was not found on server start.");
        throw new DeviceFileDoesNotExistException("Device file requested for ESLTypeId: " + eslTypeId
                + ". This types does not have an associated device file info, "
                + "ie the device file was not found on server start. ");
      }
      return dfi.get();
    } finally {
      r.unlock();
    }
  }

  /**
   * Looks up the barcode's numeric type id. An unconfigured id falls back to the IR key check,
   * then to ESLTypeNotSupportedException. A configured type without a product throws
   * ESLTypeNotConnectedToProductException.
   */
  @Override
  public ESLProduct getProduct(ValidESLBarcode barcode) {
    int plTypeId = barcode.getPLTypeId();
    r.lock();
    try {
      ESLType eslType = this.eslTypeIdToESLType.get(plTypeId);
      if (eslType == null) {
        // Additional check, is it IRKey?
        Optional<ESLProduct> irkProd = returnIRKEY(plTypeId);
        if (irkProd.isPresent()) {
          return irkProd.get();
        }

        log.warn("L44140 : ESLType not configured: {}. This types does not exist in the ESLConfiguration.", plTypeId);
        throw new ESLTypeNotSupportedException(
                "ESLType not configured: " + plTypeId + ". This types does not exist in the ESLConfiguration.");
      }
      ESLProduct product = eslType.getProduct();
      if (product == null) {
        log.error("E44141 : ESLType not connected to a product: {}", plTypeId);
        throw new ESLTypeNotConnectedToProductException("ESLType not connected to a product: " + plTypeId);
      }
      return product;
    } finally {
      r.unlock();
    }
  }

  /**
   * Builds a new product named IRKEY with one ESLType on each call, but only when plType equals
   * the driver type of the IRKEY_PLTYPE_ID capabilities and that driver has the IR key feature.
   * The product is not added to any configuration map.
   */
  private Optional<ESLProduct> returnIRKEY(int plType) {
    EslDriverType type = devCapReader.getDeviceCapabilities(IRKEY_PLTYPE_ID).getDriverType();
    if (type.getType() == plType && type.hasFeature(EslFeature.IR_KEY, null)) {
      ESLType irkType = new ESLType(IRKEY_PLTYPE_ID, null, type);
      ESLProduct irkProd = new ESLProduct("IRKEY");
      irkProd.addEslType(irkType);
      return Optional.of(irkProd);
    }
    return Optional.empty();
  }


  @Override
  public ESLView getView(ConfigId id) {
    r.lock();
    try {
      ESLView view = ciToESLView.get(id);
      if (view == null) {
        log.error("E44153 : View does not exist: " + id);
        throw new ViewDoesNotExistExcpetion("View does not exist: " + id);
      }
      return view;
    } finally {
      r.unlock();
    }
  }

  @Override
  public boolean viewExists(ConfigId id) {
    r.lock();
    try {
      return ciToESLView.get(id) != null;
    } finally {
      r.unlock();
    }
  }

  /**
   * Turns the two lookup failures of getProduct into false; any other exception passes through
   * after the lock is released.
   */
  @Override
  public boolean hasProduct(ValidESLBarcode barcode) {
    r.lock();
    try {
      getProduct(barcode);
      return true;
    } catch (ESLTypeNotSupportedException | ESLTypeNotConnectedToProductException e) {
      return false;
    } finally {
      r.unlock();
    }
  }

  @Override
  public boolean modelExist(ConfigId id) {
    r.lock();
    try {
      ESLModel model = ciToESLModel.get(id);
      return model != null;
    } finally {
      r.unlock();
    }
  }

  @Override
  public ESLModel getModel(ConfigId id) {
    r.lock();
    try {
      ESLModel model = ciToESLModel.get(id);
      if (model == null) {
        log.error("E44149 : Model identified by id: " + id + " does not exist.");
        throw new EslModelDoesNotExistException("Model identified by id: " + id + " does not exist.");
      }
      return model;
    } finally {
      r.unlock();
    }
  }

  @Override
  public ESLType getType(ConfigId id) {
    r.lock();
    try {
      ESLType type = ciToESLType.get(id);
      if (type == null) {
        log.error("E44154 : Type identified by id: " + id + " does not exist.");
        throw new EslTypeDoesNotExistException("Type identified by id: " + id + " does not exist.");
      }
      return type;
    } finally {
      r.unlock();
    }
  }

  @Override
  public ESLType getType(int eslTypeId) {
    r.lock();
    try {
      ESLType type = this.eslTypeIdToESLType.get(eslTypeId);
      if (type == null) {
        // IR-KEY special case
        Optional<ESLProduct> irkProd = returnIRKEY(eslTypeId);
        if (irkProd.isPresent()) {
          // The product built by returnIRKEY holds exactly one type, so index 0 is that type.
          return irkProd.get().getConnectedEslTypesImmutable().get(0);
        }

        log.debug("D44155 : Type identified by esl type id: {} does not exist.", eslTypeId);
        throw new EslTypeDoesNotExistException("Type identified by esl type id: " + eslTypeId + " does not exist.");
      }
      return type;
    } finally {
      r.unlock();
    }
  }

  @Override
  public boolean eslTypeIdExist(int eslTypeId) {
    r.lock();
    try {
      ESLType type = this.eslTypeIdToESLType.get(eslTypeId);
      return type != null;
    } finally {
      r.unlock();
    }
  }

  /**
   * getModel throws for an unknown id instead of returning false.
   */
  @Override
  public boolean modelHasOverlay(ConfigId modelId) {
    r.lock();
    try {
      ESLModel model = getModel(modelId);
      for (ESLView view : model.getAllViews()) {
        if (view.getType() == ViewType.OVERLAY) {
          return true;
        }
      }
      return false;
    } finally {
      r.unlock();
    }
  }

  /**
   * Delegates to the DM database manager singleton and takes no lock, since it does not read the
   * in-memory maps.
   */
  @Override
  public boolean isModelInUse(ConfigId modelId) {
    return DMPLDBManager.getSingleton().isModelInUse(modelId);
  }


  /**
   * Uses the item's ITEMIPF property value, or the default IPF when that value is missing, null or
   * empty. The value is not checked against the configured IPFs.
   */
  @Override
  public String getIpf(Item item) {
    ItemPropertyValue itemProp = item.getItemProperties().get(SystemDefinedItemProperty.ITEMIPF.getDefaultItemPropertyId());
    if (itemProp == null || itemProp.getValue() == null || itemProp.getValue().length() == 0) {
      return getDefaultIPF();
    }
    return itemProp.getValue();
  }

  /**
   * Matches names ignoring case across all models, disabled ones included. It returns null when
   * none match and throws when two match, for example "Small" and "SMALL".
   */
  @Override
  public ESLModel getModel(String name) {
    r.lock();
    try {
      boolean foundOne = false;
      ESLModel result = null;

      for (ESLModel model : this.ciToESLModel.values()) {
        if (model.getName().equalsIgnoreCase(name)) {
          if (foundOne) {
            log.error(
                    "E44165 : Unable to convert model name to id. Several models exist with the name you supplied.  Please adjust your configuration to use unique names if this API is to be used further. "
                            + LogUtil.getCurrentStackTrace());

            throw new IllegalArgumentException(
                    "Unable to convert model name to id. Several models exist with the name you supplied.  Please adjust your configuration to use unique names if this API is to be used further.");
          }
          result = model;
          foundOne = true;
        }
      }
      return result;
    } finally {
      r.unlock();
    }
  }



  /**
   * Finds the product of the barcode, then matches the model name case-sensitively in that
   * product's getAllModels list. A duplicate name throws IllegalArgumentException, and no match
   * throws EslModelDoesNotExistException.
   */
  @Override
  public ConfigId getModelId(ValidESLBarcode barcode, String model) throws PLException {
    r.lock();
    try {
      if (!this.hasProduct(barcode)) {
        throw new PLException("No product for barcode");


      }
      ESLProduct product = this.getProduct(barcode);
      List<ESLModel> models = product.getAllModels();
      boolean found = false;
      ConfigId id = null;
      for (ESLModel eslModel : models) {
        if (eslModel.getName().equals(model)) {
          if (found) {
            // two models with the same name
            log.error("E44135 : Found two models with the same name for pltype. Error");
            throw new IllegalArgumentException("E44135 : Found two models with the same name for pltype. Error");
          }
          found = true;
          id = eslModel.getId();
        }
      }
      if (!found) {
        log.debug("L44136 : Found no corresponding model with the specified name <" + model + "> for pltype <" + barcode.getPLTypeId() + ">");
        throw new EslModelDoesNotExistException("L44136 : Found no corresponding model with the specified name <" + model + "> for pltype <"
                + barcode.getPLTypeId() + ">");
      }
      return id;
    } finally {
      r.unlock();
    }
  }


  /**
   * Device file info for segment types, empty for all other display types.
   */
  private static Optional<DeviceFileInfo> getDeviceFileInfo(DeviceCapabilities devCap) throws ConfigurationLoadException {
    EslDriverType driverType = devCap.getDriverType();
    if (driverType.getDisplayType() != EslDisplayType.SEGMENT) {
      return Optional.empty();
    }
    DeviceFile instance = devCap.getDeviceFile();
    log.trace("L60027 : Device Type = " + devCap.getDriverType().getType() + " Name: " + driverType.getName());
    return Optional.of(new DeviceFileInfo(instance));
  }

  /**
   * Picks products by the display type of the driver of their first connected type, skipping
   * products with no connected types. It then collects the config register of every info view of
   * their models; duplicate registers collapse in the set.
   */
  @Override
  public Set<Integer> getInfoRegistersInUse(EslDisplayType type) throws RemoteException {
    r.lock();
    try {
      Set<Integer> result = new HashSet<>();

      List<ESLProduct> segmentProducts = new ArrayList<>();

      for (ESLProduct tmp : getAllProducts()) {
        List<ESLType> connectedEslTypes = tmp.getConnectedEslTypesImmutable();
        if (connectedEslTypes.size() > 0) {
          if (connectedEslTypes.get(0).getDriverType().getDisplayType() == type) {
            segmentProducts.add(tmp);
          }
        }
      }

      for (ESLProduct prod : segmentProducts) {
        for (ESLModel model : prod.getAllModels()) {
          for (ESLView view : model.getInfoViews()) {
            result.add(view.getConfigRegister());
          }
        }
      }
      return result;

    } finally {
      r.unlock();
    }

  }

  /**
   * Returns the highest id plus one, so freed ids are not reused: [3, 7] gives 8, and an empty
   * list gives 1. Callers add each returned id to their list, so the next new entry gets 9.
   */
  @Override
  public Integer getNextValidId(List<Integer> currentIds) {
    if (currentIds.size() == 0) {
      return 1;
    }

    return Collections.max(currentIds) + 1;
  }

  /**
   * Merges one product into the given config in place. When the product already has an id and prc
   * is false, it first removes models, views and fields that the product no longer has, checking
   * each removed model against linked and print models. It then records conversions and item
   * properties, numbers new entries (negative ids) and puts everything into the maps. Finally it
   * rebuilds the type-id map, rescans views for item properties and drops views, fields and
   * conversions that no product reaches.
   */
  public void updateEslConfig(ESLConfig eslConfig, ESLProduct eslProduct, boolean prc, Set<Integer> linkedModels,
          Set<Integer> printModels) throws ApiConstraintViolationException, RuleConversionSetupViolation {
    ConfigId productId = eslProduct.getId();
    List<ESLModel> eslModels = eslProduct.getAllModels();
    List<ESLType> eslTypes = eslProduct.getConnectedEslTypes();
    List<ESLView> eslViews = eslModels.stream().map(e -> e.getAllViews()).flatMap(Collection::stream).collect(Collectors.toList());
    List<ESLField> eslFields = eslViews.stream().map(e -> e.getFields()).flatMap(Collection::stream).collect(Collectors.toList());

    // The existing ids of each map seed getNextValidId, so new ids continue after the highest
    // existing one of each kind.
    List<Integer> productIds = eslConfig.getCiToESLProduct().keySet().stream().map(e -> e.getId()).collect(Collectors.toList());
    List<Integer> modelIds = eslConfig.getCiToESLModel().keySet().stream().map(e -> e.getId()).collect(Collectors.toList());
    List<Integer> viewIds = eslConfig.getCiToESLView().keySet().stream().map(e -> e.getId()).collect(Collectors.toList());
    List<Integer> eslFieldIds = eslConfig.getCiToESLField().keySet().stream().map(e -> e.getId()).collect(Collectors.toList());
    List<Integer> eslTypeIds = eslConfig.getCiToESLType().keySet().stream().map(e -> e.getId()).collect(Collectors.toList());
    // A non-negative id means an existing product, which must already be in the config, because
    // its stored models are read next. With prc set, this pruning step is skipped.
    if (productId.getId() > -1 && !prc) {
      List<ESLModel> oldProductModels = eslConfig.getCiToESLProduct().get(productId).getAllModels();
      List<ESLView> oldProductViews =
              oldProductModels.stream().map(e -> e.getAllViews()).flatMap(Collection::stream).collect(Collectors.toList());
      List<ESLField> oldProductFields =
              oldProductViews.stream().map(e -> e.getFields()).flatMap(Collection::stream).collect(Collectors.toList());

      Set<ConfigId> oldModels = oldProductModels.stream().map(e -> e.getId()).collect(Collectors.toSet());
      Set<ConfigId> newModels = eslModels.stream().map(e -> e.getId()).collect(Collectors.toSet());
      oldModels.removeAll(newModels);
      // Ids of the incoming models are removed from the model map here; they are put back, with
      // the incoming objects, in the numbering loop further down.
      eslConfig.getCiToESLModel().keySet().removeAll(newModels);

      for (ESLModel oldModel : oldProductModels) {
        boolean exist = false;
        for (ESLModel newEslModel : eslModels) {
          if (oldModel.getId().getId() == newEslModel.getId().getId()) {
            exist = true;
          }
        }
        if (!exist) {
          // If the removed model was the default, the first remaining model of the product becomes
          // the default; when no models remain, no default is set.
          if (oldModel.isDefault() && eslModels.size() > 0) {
            eslModels.get(0).setDefault(true);
          }
          // A removed model that has linked labels or is a print model aborts the whole update
          // with an exception.
          verifyPrintModelAndLinkedModelsBeforeUpdate(oldModel, linkedModels, printModels);
          eslConfig.getCiToESLModel().keySet().remove(oldModel.getId());
        }
      }

      // Views and fields that the stored product had but the incoming one lacks are removed from
      // the config, by id.
      Set<ConfigId> oldViews = oldProductViews.stream().map(e -> e.getId()).collect(Collectors.toSet());
      Set<ConfigId> newViews = eslViews.stream().map(e -> e.getId()).collect(Collectors.toSet());
      oldViews.removeAll(newViews);
      eslConfig.getCiToESLView().keySet().removeAll(oldViews);

      Set<ConfigId> oldFields = oldProductFields.stream().map(e -> e.getId()).collect(Collectors.toSet());
      Set<ConfigId> newFields = eslFields.stream().map(e -> e.getId()).collect(Collectors.toSet());
      oldFields.removeAll(newFields);
      eslConfig.getCiToESLField().keySet().removeAll(oldFields);
    }

    for (ESLView eslView : eslViews) {
      for (ESLField eslField : eslFields) {
        for (ESLFieldPresentation eslFieldPresentation : eslField.getPresentations()) {
          for (ESLConversion eslConversion : eslFieldPresentation.getAllConversionsImmutable()) {
            for (ESLView.CompoundFieldData compField : eslView.getAllRemoteCompoundFields()) {
              // Each entry is mapped to the conversion it was built from: its field's
              // presentation at the scroll sequence, and the conversion at the ordinal there.
              for (ECEslConversionEntry ecEslConversionEntry : compField.getEntry().getConvs()) {
                eslConfig.getConversionIdToESLConversion().put(
                        new ESLConfig.ConversionId(ecEslConversionEntry.getField(), ecEslConversionEntry.getPresScrollSequence(),
                                ecEslConversionEntry.getOrdinal()),
                        compField.getField().getPresentation(ecEslConversionEntry.getPresScrollSequence())
                                .getAllConversionsImmutable().get(ecEslConversionEntry.getOrdinal()));
              }
            }
            // Item property ids referenced by conversion arguments are added to the used set; null
            // arguments and arguments without an item property are skipped.
            for (ESLConversionArgument eslConversionArgument : eslConversion.getArguments()) {
              if (eslConversionArgument != null && eslConversionArgument.getItempropertyId() != null) {
                eslConfig.getItemPropertiesInUse().add(eslConversionArgument.getItempropertyId().getItemPropertyId());
              }
            }
          }
        }
      }
    }
    // setId changes the ConfigId object that serves as the map key, so the new id is set before
    // the product is put into the map.
    if (productId.getId() < 0) {
      Integer pid = getNextValidId(productIds);
      productId.setId(pid);
    }
    eslConfig.getCiToESLProduct().put(productId, eslProduct);

    // Example: with existing model ids [1, 4], two new models get 5 and 6, because each id is
    // added to modelIds before the next call. Views, fields and types are numbered the same way,
    // each from its own id list.
    for (ESLModel eslModel : eslModels) {
      if (eslModel.getId().getId() < 0) {
        Integer id = getNextValidId(modelIds);
        modelIds.add(id);
        eslModel.getId().setId(id);
      }
      eslConfig.getCiToESLModel().put(eslModel.getId(), eslModel);
    }
    for (ESLView eslView : eslViews) {
      if (eslView.getId().getId() < 0) {
        Integer id = getNextValidId(viewIds);
        viewIds.add(id);
        eslView.getId().setId(id);
      }
      eslConfig.getCiToESLView().put(eslView.getId(), eslView);
    }
    for (ESLField eslField : eslFields) {
      if (eslField.getId().getId() < 0) {
        Integer id = getNextValidId(eslFieldIds);
        eslFieldIds.add(id);
        eslField.getId().setId(id);
      }
      eslConfig.getCiToESLField().put(eslField.getId(), eslField);
    }
    for (ESLType eslType : eslTypes) {
      if (eslType.getId().getId() < 0) {
        Integer id = getNextValidId(eslTypeIds);
        eslTypeIds.add(id);
        eslType.getId().setId(id);
      }
      eslConfig.getCiToESLType().put(eslType.getId(), eslType);
    }
    // The type-id map is refilled from every configured type by numeric type id, so new and
    // renumbered types of this product become reachable by barcode type.
    for (ESLType eslType : eslConfig.getCiToESLType().values()) {
      eslConfig.getEslTypeIdToESLType().put(eslType.getEslTypeId(), eslType);
    }


    // update the un-stored itemPropertiesInUse from presentations and rules
    for (ESLView eslView : eslConfig.getCiToESLView().values()) {
      List<ESLView.CompoundFieldData> allRemoteCompoundFields = eslView.getAllRemoteCompoundFields();
      // Only the first remote compound field of each view is scanned. For each presentation entry,
      // the type of its field decides whether the whole entry list is cast to segment entries or
      // to gfx entries.
      if (allRemoteCompoundFields.size() > 0) {
        List<ECEslFieldPresBase> presBases = allRemoteCompoundFields.get(0).getEntry().getPres();
        for (ECEslFieldPresBase presBase : presBases) {
          // The field id of each entry must be in the field map at this point, because its type is
          // read directly.
          ESLField eslField = eslConfig.getCiToESLField().get(presBase.getFieldId());
          if (eslField.getType() == FieldPresentationType.Segment) {
            List<ECEslFieldPresSegmentEntry> segmPres = new ArrayList<>();
            for (ECEslFieldPresBase base : presBases) {
              segmPres.add((ECEslFieldPresSegmentEntry) base);
            }

            // sort segment presentations on scroll sequence
            Collections.sort(segmPres, PRES_ORDER);

            for (int i = 0; i < segmPres.size(); i++) {
              ECEslFieldPresSegmentEntry pres = segmPres.get(i);
              // An ordinal that differs from the entry's position after sorting is only logged;
              // for ordinals [0, 2], the second entry is logged and processing continues.
              if (pres.getOrdinal() != i) {
                log.error("L45685 : Internal error, segment presentation scroll sequence out of order. Resorting for field:" + eslField.getId());
              }

              if (pres.getItempropertyId() != null) {
                eslConfig.getItemPropertiesInUse().add(pres.getItempropertyId().getItemPropertyId());
              }
            }

          } else if (eslField.getType() == FieldPresentationType.Gfx) {
            List<ECEslFieldPresGfxEntry> gfxPres = new ArrayList<>();
            for (ECEslFieldPresBase base : presBases) {
              gfxPres.add((ECEslFieldPresGfxEntry) base);
            }
            for (ECEslFieldPresGfxEntry pres : gfxPres) {
              // A shape is built from each gfx entry only to see whether it is a multi item
              // property shape; its property id is then added to the used set.
              ESLGfxFieldPresentation eslgfx =
                      ShapeFactory.create(pres, pres.getRuleAggregationItemData(), pres.getRuleAggregationConvResult());
              if (eslgfx instanceof MultiItemPropertyHardCodedPresentationData) {
                MultiItemPropertyHardCodedPresentationData tmp = (MultiItemPropertyHardCodedPresentationData) eslgfx;
                if (tmp.getMultiProp() != null) {
                  eslConfig.getItemPropertiesInUse().add(tmp.getMultiProp().getItemPropertyId());
                }
              }
            }
          }
        }
        // Rule item properties are also taken from the first compound field only.
        List<ECEslRuleEntry> rules = eslView.getAllRemoteCompoundFields().get(0).getEntry().getRules();
        for (ECEslRuleEntry rule : rules) {
          if (rule.getItempropertyId() != null) {
            eslConfig.getItemPropertiesInUse().add(rule.getItempropertyId().getItemPropertyId());
          }
        }
      }
    }

    // Reachable view and field ids are gathered from every product's models. Anything in the view
    // or field map outside these sets is removed below, including entries left over by earlier
    // updates.
    Set<ConfigId> views = eslConfig.getCiToESLProduct().values().stream().map(e -> e.getAllModels()).flatMap(Collection::stream)
            .map(e -> e.getAllViews()).flatMap(Collection::stream).map(e -> e.getId()).collect(Collectors.toSet());
    Set<ConfigId> fieldIds = eslConfig.getCiToESLProduct().values().stream().map(e -> e.getAllModels()).flatMap(Collection::stream)
            .map(e -> e.getAllViews()).flatMap(Collection::stream).map(e -> e.getFields()).flatMap(Collection::stream).map(e -> e.getId())
            .collect(Collectors.toSet());

    // remove views and fields that have been removed
    Set<ConfigId> oldVIds = new HashSet<>(eslConfig.getCiToESLView().keySet());
    oldVIds.removeAll(views);
    eslConfig.getCiToESLView().keySet().removeAll(oldVIds);

    Set<ConfigId> oldFIds = new HashSet<>(eslConfig.getCiToESLField().keySet());
    oldFIds.removeAll(fieldIds);
    eslConfig.getCiToESLField().keySet().removeAll(oldFIds);

    // remove conversions of removed fields
    List<ESLConfig.ConversionId> cvids = new ArrayList<>();
    // Matching keys are collected first and removed after the loop, because removing from the key
    // set while iterating it would fail with a concurrent modification error.
    for (ESLConfig.ConversionId cvid : eslConfig.getConversionIdToESLConversion().keySet()) {
      if (!eslConfig.getCiToESLField().keySet().contains(cvid.getFieldId())) {
        cvids.add(cvid);
      }
    }
    eslConfig.getConversionIdToESLConversion().keySet().removeAll(cvids);

  }


  /**
   * Orders entries by ascending ordinal; equal ordinals compare as 0.
   */
  private static final Comparator<HasOrder> PRES_ORDER = (e1, e2) -> e1.getOrdinal() == e2.getOrdinal() ? 0 : e1.getOrdinal() > e2.getOrdinal() ? 1 : -1;

  /**
   * Checks every model of the product in order, and the first model that has linked labels or is a
   * print model throws.
   */
  private static void verifyPrintModelAndLinkedModelBeforeRemoval(List<ESLModel> removedModels, Set<Integer> linkedModels,
          Set<Integer> printModels) throws ApiConstraintViolationException {
    for (ESLModel eslModel : removedModels) {
      if (linkedModels.contains(eslModel.getId().getId())) {
        throw new ApiConstraintViolationException("Trying to delete a model with linked labels",
                ViolationType.ERROR_MODEL_HAS_LINKED_LABELS_ILLEGAL_TO_REMOVE);
      }
      if (printModels.contains(eslModel.getId().getId())) {
        throw new ApiConstraintViolationException(
                "Trying to delete a model used as a print model, this is not allowed, model: " + eslModel.getId(),
                ViolationType.ERROR_MODEL_IS_USED_AS_PRINT_MODEL);
      }
    }
  }

  /**
   * Single-model variant used while updating a product, for a model that the incoming product no
   * longer has.
   */
  private static void verifyPrintModelAndLinkedModelsBeforeUpdate(ESLModel removedModel, Set<Integer> linkedModels,
          Set<Integer> printModels) throws ApiConstraintViolationException {

    if (linkedModels.contains(removedModel.getId().getId())) {
      throw new ApiConstraintViolationException("Trying to delete a model with linked labels",
              ViolationType.ERROR_MODEL_HAS_LINKED_LABELS_ILLEGAL_TO_REMOVE);
    }
    if (printModels.contains(removedModel.getId().getId())) {
      throw new ApiConstraintViolationException(
              "Trying to delete a model used as a print model, this is not allowed, model: " + removedModel.getId(),
              ViolationType.ERROR_MODEL_IS_USED_AS_PRINT_MODEL);
    }

  }

  /**
   * Verifies first, so a refused removal leaves the config unchanged. It then removes the product
   * and each model, view, field and type collected from it, with types removed both by config id
   * and by numeric type id.
   */
  public void removeProductFromEslConfig(Set<Integer> printModels, Set<Integer> linkedModels, ESLProduct product,
          ESLConfig eslConfig) throws ApiConstraintViolationException, RuleConversionSetupViolation {
    List<ESLModel> eslModels = product.getAllModels();
    verifyPrintModelAndLinkedModelBeforeRemoval(eslModels, linkedModels, printModels);

    List<ESLType> eslTypes = product.getConnectedEslTypes();
    List<ESLView> eslViews = new ArrayList<>();
    List<ESLField> eslFields = new ArrayList<>();
    eslModels.forEach(e -> eslViews.addAll(e.getAllViews()));
    eslViews.forEach(e -> eslFields.addAll(e.getFields()));

    eslConfig.getCiToESLProduct().remove(product.getId());
    eslConfig.getEslTypeIdToESLType().keySet().removeAll(eslTypes.stream().map(e -> e.getEslTypeId()).collect(Collectors.toSet()));
    eslConfig.getCiToESLModel().keySet().removeAll(eslModels.stream().map(e -> e.getId()).collect(Collectors.toList()));
    eslConfig.getCiToESLView().keySet().removeAll(eslViews.stream().map(e -> e.getId()).collect(Collectors.toList()));
    eslConfig.getCiToESLField().keySet().removeAll(eslFields.stream().map(e -> e.getId()).collect(Collectors.toList()));
    eslConfig.getCiToESLType().keySet().removeAll(eslTypes.stream().map(e -> e.getId()).collect(Collectors.toList()));
  }

  /**
   * Leaves every injected collaborator null; methods that need none of them, such as
   * getNextValidId or the verify methods, still work on an instance built this way.
   */
  public ESLConfigurationServiceImpl() {
    devCapReader = null;
    pcs = null;
    itemPropertyService = null;
    eslFullConfigRepository = null;
    linkRepository = null;
  }

}
