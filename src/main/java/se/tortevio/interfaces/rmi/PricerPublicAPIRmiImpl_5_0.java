/*
 * Exposes the server's public 5.0 API over Java RMI: the class extends UnicastRemoteObject,
 * implements PricerPublicAPI_5_0, and forwards each remote call to one of the injected internal
 * services. Arguments and results cross between the internal domain objects and the versioned _5_0
 * transfer objects in one of two ways: Apache Commons BeanUtils property copying with per-call
 * converter registries, or hand-built constructors in the private convert helpers further down.
 * Most methods catch failures, record an ApiErrorCodes value in the shared ApiErrorHandler and
 * return null, or return a result-code name. Callers are therefore expected to check for null and
 * then call getLastError, which returns the recorded code through the handler's
 * getAndResetLastError.
 */
package se.tortevio.interfaces.rmi;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.general.UpdateStatus;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusCheckLevel;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.SubcellInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TrxProperties;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemOrder;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.Subcell;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.imageapi.ImageApiService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.BasicServerStatusService;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.global.ServerPropertyServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.interfaces.common.ApiErrorCodes;
import se.tortevio.interfaces.common.ApiErrorHandler;
import se.tortevio.interfaces.public_5_0.BaseStationInfo_5_0;
import se.tortevio.interfaces.public_5_0.BasicServerStatus_5_0;
import se.tortevio.interfaces.public_5_0.Dimension_5_0;
import se.tortevio.interfaces.public_5_0.ESLModel_5_0;
import se.tortevio.interfaces.public_5_0.ESLRoamInfo_5_0;
import se.tortevio.interfaces.public_5_0.ESLType_5_0;
import se.tortevio.interfaces.public_5_0.ESL_5_0;
import se.tortevio.interfaces.public_5_0.GlobalParameter_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLinkList_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLink_5_0;
import se.tortevio.interfaces.public_5_0.ItemOrder_5_0;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.Limit_5_0;
import se.tortevio.interfaces.public_5_0.LinkInformation_5_0;
import se.tortevio.interfaces.public_5_0.LinkStatus_5_0;
import se.tortevio.interfaces.public_5_0.Page_5_0;
import se.tortevio.interfaces.public_5_0.PickListItem_5_0;
import se.tortevio.interfaces.public_5_0.PickList_5_0;
import se.tortevio.interfaces.public_5_0.PosterItem_5_0;
import se.tortevio.interfaces.public_5_0.PosterTemplateConfiguration_5_0;
import se.tortevio.interfaces.public_5_0.Poster_5_0;
import se.tortevio.interfaces.public_5_0.PrcConfiguration_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.PrintBatch_5_0;
import se.tortevio.interfaces.public_5_0.PrintRequest_5_0;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.public_5_0.PropertyValue_5_0;
import se.tortevio.interfaces.public_5_0.SubcellInfo_5_0;
import se.tortevio.interfaces.public_5_0.SystemVersion_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListItem_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTaskValue_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTask_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightList_5_0;
import se.tortevio.interfaces.public_5_0.TransceiverInfo_5_0;
import se.tortevio.interfaces.public_5_0.UpdateStatus_5_0;
import se.tortevio.interfaces.public_5_0.VersionEntry_5_0;
import se.tortevio.interfaces.rmi.converters.ConfigIdConverter;
import se.tortevio.interfaces.rmi.converters.DateConverter;
import se.tortevio.interfaces.rmi.converters.ESLRoamInfoPublicConverter;
import se.tortevio.interfaces.rmi.converters.EnumConverter;
import se.tortevio.interfaces.rmi.converters.ItemIdConverter;
import se.tortevio.interfaces.rmi.converters.PropertyIdConverter;
import se.tortevio.interfaces.rmi.converters.PropertyValueConverter;
import se.tortevio.interfaces.rmi.converters.PublicApiConverter;
import se.tortevio.interfaces.rmi.converters.SubcellConverter;
import se.tortevio.interfaces.rmi.converters.TransceiverStringConverter;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.license.NotLicensedException;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterService;
import se.tortevio.prc_new.PrcServiceInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.report.ReportSubsystemInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.systembackup.pfi.PfiBackupServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;
import se.tortevio.util.VersionUtilInternal;

/**
 * Documentation in interface.
 */
public class PricerPublicAPIRmiImpl_5_0 extends UnicastRemoteObject implements PricerPublicAPI_5_0 {
  private static final Logger log = LogManager.getLogger(PricerPublicAPIRmiImpl_5_0.class);
  protected static final long serialVersionUID = 1L;
  /**
   * Returned by operations that have no natural result, so that a non-null string means the call
   * completed and null means the caller should ask getLastError for the reason.
   */
  private static final String SUCCESS = "SUCCESS";
  /**
   * Single error slot shared by all remote methods of this instance: failure paths write a code
   * through setLastError, and getLastError reads it back through getAndResetLastError.
   */
  private final ApiErrorHandler apiErrorHandler;
  private final ServerStatusServiceInternal serverStatusService;
  private final PricerLabelServiceInternal pricerLabelService;
  private final InfrastructureServiceInternal infrastructureService;
  private final SubcellServiceInternal subcellService;
  private final ESLSubsetServiceInternal eslSubsetService;
  private final VersionUtilInternal versionUtil;
  private final ItemServiceInternal itemService;
  private final ServerPropertyServiceInternal propertyService;
  private final BasicServerStatusService basicServerStatusService;
  private final ReportSubsystemInternal reportSubsystem;
  private final PosterConfigurationServiceInternal posterConfigurationService;
  private final ESLConfigurationServiceInternal eslConfigService;
  private final PosterService posterService;
  private final PrcServiceInternal prcService;
  private final StickersServiceInternal stickersService;
  private final PrinterConfigurationServiceInternal printerConfigService;
  private final PfiBackupServiceInternal pfiBackupService;
  private final ItemPropertyServiceInternal itemPropertyService;
  private final ImageApiService imageApiService;
  private final BackOfficeServiceInternal backOfficeService;
  private final PickListServiceInternal pickListService;
  private final TaskToLightServiceInternal taskToLightService;

  /**
   * Stores the injected services unchanged. The implicit no-argument UnicastRemoteObject
   * constructor exports this object for remote calls as soon as it is built, which is why
   * construction itself can throw RemoteException.
   */
  public PricerPublicAPIRmiImpl_5_0(final ApiErrorHandler apiErrorHandler,
                                    final ServerStatusServiceInternal serverStatusService,
                                    final PricerLabelServiceInternal pricerLabelService,
                                    final InfrastructureServiceInternal infrastructureService,
                                    final SubcellServiceInternal subcellService,
                                    final ESLSubsetServiceInternal eslSubsetService,
                                    final VersionUtilInternal versionUtil,
                                    final ItemServiceInternal itemService,
                                    final ServerPropertyServiceInternal propertyService,
                                    final BasicServerStatusService basicServerStatusService,
                                    final ReportSubsystemInternal reportSubsystem,
                                    final PosterConfigurationServiceInternal posterConfigurationService,
                                    final ESLConfigurationServiceInternal eslConfigService,
                                    final PosterService posterService,
                                    final PrcServiceInternal prcService,
                                    final StickersServiceInternal stickersService,
                                    final PrinterConfigurationServiceInternal printerConfigService,
                                    final PfiBackupServiceInternal pfiBackupService,
                                    final ItemPropertyServiceInternal itemPropertyService,
                                    final ImageApiService imageApiService,
                                    final BackOfficeServiceInternal backOfficeService,
                                    final PickListServiceInternal pickListService,
                                    final TaskToLightServiceInternal taskToLightService) throws RemoteException {

    this.apiErrorHandler = apiErrorHandler;
    this.serverStatusService = serverStatusService;
    this.pricerLabelService = pricerLabelService;
    this.infrastructureService = infrastructureService;
    this.subcellService = subcellService;
    this.eslSubsetService = eslSubsetService;
    this.versionUtil = versionUtil;
    this.itemService = itemService;
    this.propertyService = propertyService;
    this.basicServerStatusService = basicServerStatusService;
    this.reportSubsystem = reportSubsystem;
    this.posterConfigurationService = posterConfigurationService;
    this.eslConfigService = eslConfigService;
    this.posterService = posterService;
    this.prcService = prcService;
    this.stickersService = stickersService;
    this.printerConfigService = printerConfigService;
    this.pfiBackupService = pfiBackupService;
    this.itemPropertyService = itemPropertyService;
    this.imageApiService = imageApiService;
    this.backOfficeService = backOfficeService;
    this.pickListService = pickListService;
    this.taskToLightService = taskToLightService;
  }

  @Override
  public Boolean isAlive(final int level) throws RemoteException {
    try {
      // The raw int level is mapped to a ServerStatusCheckLevel before the check runs. An
      // IllegalArgumentException, whether from that mapping or from the check, becomes a null
      // result with ILLEGAL_ARGUMENT recorded instead of reaching the client.
      return serverStatusService.isAlive(ServerStatusCheckLevel.resolve(level));
    } catch (IllegalArgumentException e) {
      log.warn("L44834 : Failed to check if server is alive", e.getCause());
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    }
  }

  @Override
  public LinkStatus_5_0 link(final String itemId,
                             final String barcode,
                             LinkInformation_5_0 linkInfo) throws RemoteException {
    try {
      // A fresh converter registry is built on every call, so these registrations affect only this
      // copy. The custom converters turn plain public values into the internal ItemId, ConfigId,
      // Subcell, PropertyValue and PropertyId types. PropertyValue and PropertyId use the R5_0
      // rules.
      final ConvertUtilsBean cub = new ConvertUtilsBean();
      cub.register(new ItemIdConverter(), ItemId.class);
      cub.register(new ConfigIdConverter(), ConfigId.class);
      cub.register(new SubcellConverter(), Subcell.class);
      // Registering the Boolean and Integer converters with a null default makes a missing or
      // unconvertible value arrive as null in the internal LinkInformation, instead of a
      // conversion error or a primitive default such as false or 0.
      cub.register(new BooleanConverter(null), Boolean.class);
      cub.register(new IntegerConverter(null), Integer.class);
      cub.register(new PropertyValueConverter(PublicApiConverter.Version.R5_0), PropertyValue.class);
      cub.register(new PropertyIdConverter(PublicApiConverter.Version.R5_0), PropertyId.class);
      // A missing link description is treated as an empty one, so the property copy and the
      // getEslProperties check below never work on null.
      if (linkInfo == null) {
        linkInfo = new LinkInformation_5_0();
      }
      log.debug("L52742 : Public link - itemId {} barcpde {} Link information {}", itemId, barcode, linkInfo);
      final LinkInformation li = new LinkInformation();

      final BeanUtilsBean bub = new BeanUtilsBean(cub);
      bub.copyProperties(li, linkInfo);
      // The ESL property list is cleared after the bulk copy so the internal object never keeps
      // whatever that copy placed there. The loop below rebuilds it from element-by-element
      // copies, and it stays null when the caller sent no properties.
      li.setEslProperties(null);

      if (linkInfo.getEslProperties() != null) {
        final List<PropertyValue> props = new ArrayList<>();
        for (final PropertyValue_5_0 prop50 : linkInfo.getEslProperties()) {
          final PropertyValue prop = new PropertyValue();
          bub.copyProperties(prop, prop50);
          props.add(prop);
        }
        li.setEslProperties(props);
      }

      // Both identifiers are wrapped before the service call. A successful link comes back as the
      // result-code name plus the link-status id that getLinkStatus can be polled with.
      return convert(pricerLabelService.link(new ItemId(itemId), new ESLBarcode(barcode), li));
    } catch (LinkError e) {
      // A link failure is answered with a status instead of null: the error cause's name and the
      // id -1. The client therefore learns the reason directly, and no last-error code is set.
      return new LinkStatus_5_0(e.getErrorCause().name(), -1L);
    } catch (NotLicensedException e) {
      log.warn("L44838 : License for link is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      log.error("L52743 : Error linking.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public LinkStatus_5_0 unlink(final String barcode,
                               final String homeSubcellId,
                               final Integer linkPosition) throws RemoteException {
    log.debug("L52744 : Public unlink - barcode {} homeSubcellId {} Link position {}", barcode, homeSubcellId, linkPosition);
    try {
      // The home subcell id is wrapped as a Subcell, and the optional link position is passed
      // through. The final argument is always 0 here. A LinkError is answered as in link, with the
      // cause name and id -1.
      return convert(pricerLabelService.unlink(new ESLBarcode(barcode), new Subcell(homeSubcellId), linkPosition, 0));
    } catch (LinkError e) {
      return new LinkStatus_5_0(e.getErrorCause().name(), -1L);
    } catch (Exception ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * Shared by link, unlink and unlinkItem. It keeps only the result code's enum name and the
   * link-status id, and it expects a non-null status with a non-null result code.
   */
  private LinkStatus_5_0 convert(final LinkStatus link) {
    return new LinkStatus_5_0(link.getResultCode().name(), link.getLinkStatusId());
  }

  @Override
  public LinkStatus_5_0 getLinkStatus(final LinkStatus_5_0 linkStatus) throws RemoteException {
    // There is no try block here. A null argument, or any failure inside the service, reaches the
    // remote caller as an exception instead of a recorded error code.
    final ResultCode resultCode = pricerLabelService.getLinkStatus(linkStatus.getId());

    // The id echoes the one the caller passed in. When the service knows no result code for it,
    // the status name is null while the id is kept.
    return new LinkStatus_5_0(resultCode == null ? null : resultCode.name(), linkStatus.getId());
  }

  @Override
  public LinkStatus_5_0 unlinkItem(final String itemId, final String homeSubcellId) throws RemoteException {
    log.debug("L52745 : Public unlinkItem - itemId {} homeSubcellId {}", itemId, homeSubcellId);
    try {
      return convert(pricerLabelService.unlinkItem(new ItemId(itemId), new Subcell(homeSubcellId)));
    } catch (LinkError e) {
      return new LinkStatus_5_0(e.getErrorCause().name(), -1L);
    } catch (Exception ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {

    try {
      // Each basestation record is copied onto a BaseStationInfo_5_0 by convertBsInfoList. A copy
      // failure ends the whole call with INTERNAL_SERVER_ERROR rather than returning a partial
      // list.
      return convertBsInfoList(infrastructureService.getAllBasestationInfos());
    } catch (Exception ex) {
      log.error("L52746 : Error getting basestations.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }

  }

  @Override
  public List<TransceiverInfo_5_0> getTransceivers(final String basestationName) throws RemoteException {
    try {
      // The name is wrapped as a BasestationName before the lookup. An IllegalArgumentException
      // from the wrapping or the lookup is reported as ILLEGAL_ARGUMENT, and anything else as
      // INTERNAL_SERVER_ERROR. getAllSubcells also calls this method, once per basestation, when
      // it builds its transceiver lookup.
      final List<TransceiverInfo> trxInfos = infrastructureService
          .getTransceivers(new BasestationName(basestationName));
      return convertTranceivers(trxInfos);
    } catch (IllegalArgumentException ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception ex) {
      log.error("L52748 : Error getting transceivers.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {

    try {
      // The subcell set is converted by convertSubcells. That helper queries basestations and
      // transceivers again, so a failure in either also ends here with INTERNAL_SERVER_ERROR.
      final Set<SubcellInfo> subcells = subcellService.getAllSubcellConfiguration();
      return convertSubcells(subcells);
    } catch (final Exception ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public Integer getNoOfESLs(final int subset) throws RemoteException {

    try {
      // The int subset selector is mapped to an ESLSubset before counting. Any failure, including
      // an unknown selector, is reported as INTERNAL_SERVER_ERROR rather than ILLEGAL_ARGUMENT.
      return eslSubsetService.getNof(ESLSubset.resolve(subset));
    } catch (Exception ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }

  }

  @Override
  public List<String> getESLs(final Limit_5_0 limit, final int subset) throws RemoteException {

    try {
      // A missing limit stays null and is passed on as such. A given limit is copied property by
      // property onto the internal Limit type.
      Limit l = null;
      if (limit != null) {
        l = new Limit();
        BeanUtils.copyProperties(l, limit);
      }
      // The subset query yields ValidESLBarcode objects, and only their barcode strings go back to
      // the client, in the order the service returned them. The third argument is always false
      // here.
      return eslSubsetService.getSubset(l, ESLSubset.resolve(subset), false)
          .stream().map(ValidESLBarcode::getBarcode).collect(Collectors.toList());
    } catch (IllegalArgumentException e) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      log.error("L52749 : Error getting esls.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public ESL_5_0 getESL(final String barcode) throws RemoteException {

    try {
      // The barcode is wrapped before the lookup. An invalid barcode and an unknown device type
      // are both reported as ILLEGAL_ARGUMENT, and both are logged with the exception message
      // only.
      final ESL esl = pricerLabelService.getESL(new ESLBarcode(barcode));
      return convertEsl(esl);
    } catch (InvalidBarcodeException e) {
      log.warn("L44836 : Invalid barcode, message: " + e.getMessage());
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (UnknownDeviceTypeException e) {
      log.warn("L44835 : Unknown Device Type, message: " + e.getMessage());
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception ex) {
      log.error("L52750 : Error getting esl.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public SystemVersion_5_0 getSystemVersion() throws RemoteException {
    try {
      final SystemVersion_5_0 svPub = new SystemVersion_5_0();
      // Every readable property of the internal system version is copied onto the public object by
      // matching property name. On failure the method falls through to the trailing return null
      // after recording the error.
      BeanUtils.copyProperties(svPub, versionUtil.getSystemVersion());
      return svPub;
    } catch (Exception ex) {
      log.error("L52751 : Error when copying properties.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
    }
    return null;
  }

  @Override
  public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
    try {
      final List<VersionEntry> vers = versionUtil.getServerJarVersions();
      final List<VersionEntry_5_0> result = new ArrayList<>();
      // Entries are copied one at a time in service order. The first failed copy abandons the
      // whole list.
      for (final VersionEntry ver : vers) {
        VersionEntry_5_0 ver50 = new VersionEntry_5_0();
        BeanUtils.copyProperties(ver50, ver);
        result.add(ver50);
      }
      return result;
    } catch (Exception ex) {
      log.error("L52752 : Error when getting server jar versions.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String postImage(final String itemId,
                          final byte page,
                          final byte[] image,
                          final int resize,
                          final Long updateTime) throws RemoteException {
    // An item id that is null or empty is rejected before the image is checked. In that case the
    // result is a PostImageResult name, not null, and ILLEGAL_ARGUMENT is also recorded.
    if (itemId == null || itemId.equals("")) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return PostImageResult.ERROR_MISSING_ITEMID.name();
    }

    if (image == null) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return PostImageResult.ERROR_MISSING_IMAGE.name();
    }

    try {
      // The int resize code is mapped to a ResizePolicy, and the service's result enum is returned
      // by name.
      return imageApiService.postImage(itemId, page, image, ResizePolicy.resolve(resize), updateTime).name();
    } catch (IllegalArgumentException e) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      // An IllegalArgumentException, such as one from mapping the resize code, is recorded and
      // then rethrown, so the client receives the exception itself instead of null.
      throw e;
    } catch (ImageUtilsImpl.ImageParseException e) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      // An image the parser cannot read is answered with UNSUPPORTED_IMAGE_TYPE rather than an
      // exception.
      return PostImageResult.UNSUPPORTED_IMAGE_TYPE.name();
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      // Any other failure is rethrown as a RemoteException that carries only the original message,
      // not the cause.
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public List<ESL_5_0> getLinkedESLs(final String itemId) throws RemoteException {
    try {
      // Each linked ESL is converted with convertEsl, and the list keeps the service's order.
      final List<ESL> esls = pricerLabelService.getLinkedESLs(new ItemId(itemId));
      final List<ESL_5_0> result = new ArrayList<>();

      for (final ESL esl : esls) {
        result.add(convertEsl(esl));
      }

      return result;
    } catch (RuntimeException ex) {
      // Among runtime failures, only IllegalArgumentException is treated as the caller's fault and
      // left unlogged. Every other runtime exception is logged and reported as
      // INTERNAL_SERVER_ERROR. Checked reflection failures from the conversion are handled by the
      // next catch.
      if (ex instanceof IllegalArgumentException) {
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      } else {
        log.error("L44844 : Error getting linked esls.", ex);
        apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      }
      return null;
    } catch (Exception ex) {
      log.error("L52753 : Error getting linked esls.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * Turns an internal ESL into the public form, and maps null to null. The per-call registry sends
   * int-typed targets through EnumConverter and Date values through DateConverter.
   * ESLRoamInfoPublicConverter receives this same registry, so nested roam data is converted with
   * the same rules.
   */
  private ESL_5_0 convertEsl(final ESL esl) throws IllegalAccessException, InvocationTargetException {
    if (esl == null) return null;
    final ConvertUtilsBean cub = new ConvertUtilsBean();
    cub.register(new EnumConverter(), int.class);
    cub.register(new DateConverter(), Date.class);
    cub.register(new ESLRoamInfoPublicConverter(cub, PublicApiConverter.Version.R5_0), ESLRoamInfo_5_0.class);
    final BeanUtilsBean bub = new BeanUtilsBean(cub);
    final ESL_5_0 p = new ESL_5_0();
    bub.copyProperties(p, esl);

    // Item order and ESL properties are set explicitly after the bulk copy, replacing whatever it
    // produced. Both helpers iterate their input, so an ESL whose item-order or property list is
    // null fails here with a NullPointerException.
    p.setItemOrder(convertItemOrder(esl.getItemOrder()));
    p.setEslProperties(convertPropertyValue(esl.getEslProperties()));
    return p;
  }

  @Override
  public Integer getTotalNumberOfItems() throws RemoteException {
    try {
      return itemService.getItemsCount();
    } catch (Exception ex) {

      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }

  }

  @Override
  public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
    try {

      final List<GlobalParameter_5_0> pubGpList = new ArrayList<>();
      // Each global parameter is copied onto its public form in the order the property service
      // lists them.
      for (final GlobalParameter gp : propertyService.getAllGlobalParameters()) {
        GlobalParameter_5_0 gpPub = new GlobalParameter_5_0();
        BeanUtils.copyProperties(gpPub, gp);
        pubGpList.add(gpPub);
      }
      return pubGpList;
    } catch (Exception ex) {
      log.error("L52754 : Error when copying properties.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String setGlobalParameters(final List<GlobalParameter_5_0> globalParametersPub) throws RemoteException {
    // A null list is rejected up front with ILLEGAL_ARGUMENT. An empty list passes and is handed
    // on as an empty list.
    if (globalParametersPub == null) {
      log.warn("L52755 : Parameter List must be specified");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    }

    try {
      final List<GlobalParameter> globalParameters = new ArrayList<>();

      // Every entry is converted before the service is called once with the full list. A copy
      // failure therefore stops the call before anything is stored.
      for (final GlobalParameter_5_0 gpPub : globalParametersPub) {
        final GlobalParameter gp = new GlobalParameter();
        BeanUtils.copyProperties(gp, gpPub);
        globalParameters.add(gp);
      }
      propertyService.setGlobalParameters(globalParameters);
      return SUCCESS;
    } catch (ApiConstraintViolationException e) {
      log.warn("L44833 : Unable to set global parameter", e);
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception ex) {
      log.error("L52756 : Error when copying properties.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String setGlobalParameter(final GlobalParameter_5_0 globalParameterPublic) throws RemoteException {
    if (globalParameterPublic == null) {
      log.warn("L52757 : Parameter must be specified");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    }

    try {
      final GlobalParameter globalParameter = new GlobalParameter();
      BeanUtils.copyProperties(globalParameter, globalParameterPublic);
      // Only the key and value of the copied parameter are used, and they are stored through
      // setProperty. A rejected value from this path falls into the generic catch and is recorded
      // as INTERNAL_SERVER_ERROR.
      propertyService.setProperty(globalParameter.getKey(), globalParameter.getValue());
      return SUCCESS;
    } catch (Exception ex) {
      log.error("L52758 : Error when setting global parameter.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public UpdateStatus_5_0 getLastUpdateStatusByFileName(final String dataFileName) throws RemoteException {
    try {

      // The back-office status for the named data file goes through convert(UpdateStatus). A null
      // status becomes a null result without any recorded error.
      return convert(backOfficeService.getLastUpdateStatusByFileName(dataFileName));
    } catch (IllegalArgumentException ex) {

      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception ex) {

      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public UpdateStatus_5_0 getUpdateStatus(final int fileID) throws RemoteException {
    try {
      // A missing status gives null with no error code. A conversion failure arrives as a
      // RemoteException from the converter and is recorded here as INTERNAL_SERVER_ERROR.
      return convert(backOfficeService.getUpdateStatus(fileID));
    } catch (Exception e) {

      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
    try {
      return convert(backOfficeService.getLastUpdateStatus());
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * Used by the three update-status methods. Dates are copied through DateConverter, and the four
   * ESL-state lists are then rebuilt explicitly. convertItemEslLinks reads each list's size, so
   * every one of those lists must be non-null.
   */
  private UpdateStatus_5_0 convert(final UpdateStatus internal) throws RemoteException {
    if (internal == null) {
      return null;
    }
    UpdateStatus_5_0 upd50 = new UpdateStatus_5_0();
    try {
      final ConvertUtilsBean cub = new ConvertUtilsBean();
      cub.register(new DateConverter(), Date.class);
      final BeanUtilsBean bub = new BeanUtilsBean(cub);
      bub.copyProperties(upd50, internal);

      upd50.setEslsInFailState(convertItemEslLinks(internal.getEslsInFailState()));
      upd50.setEslsInWaitingForUpdate(convertItemEslLinks(internal.getEslsInWaitingForUpdate()));
      upd50.setEslsInRoaming(convertItemEslLinks(internal.getEslsInRoaming()));
      upd50.setEslsInSyntaxFailState(convertItemEslLinks(internal.getEslsInSyntaxFailState()));
    } catch (IllegalAccessException | InvocationTargetException e) {
      log.error("L52759 : Error when copying properties.", e);
      // Reflection failures become a RemoteException. The public callers catch it as a plain
      // Exception, so the client ends up with null and INTERNAL_SERVER_ERROR.
      throw new RemoteException("Can not get server status: " + e.getMessage());
    }
    return upd50;
  }

  /**
   * Produces one ItemESLLinkList_5_0 per inner list, in the same order. getItemLinks depends on
   * that order when it labels the results with the requested item ids.
   */
  private List<ItemESLLinkList_5_0> convert(final List<List<ItemESLLink>> links)
      throws IllegalAccessException, InvocationTargetException {
    final List<ItemESLLinkList_5_0> result = new ArrayList<>(links.size());
    for (final List<ItemESLLink> link : links) {
      result.add(new ItemESLLinkList_5_0(convertItemEslLinks(link)));
    }
    return result;
  }

  /**
   * Converts element by element with convert(ItemESLLink). The input must be non-null, and an
   * empty list gives an empty result.
   */
  private List<ItemESLLink_5_0> convertItemEslLinks(final List<ItemESLLink> links)
      throws IllegalAccessException, InvocationTargetException {
    final List<ItemESLLink_5_0> result = new ArrayList<>(links.size());
    for (final ItemESLLink link : links) {
      result.add(convert(link));
    }
    return result;
  }

  private List<ItemOrder_5_0> convertItemOrder(final List<ItemOrder> ios)
      throws IllegalAccessException, InvocationTargetException {
    final List<ItemOrder_5_0> result = new ArrayList<>(ios.size());
    for (final ItemOrder io : ios) {
      result.add(convert(io));
    }
    return result;
  }

  /**
   * Flattens the link-property map into PropertyValue_5_0 entries that carry the key's name and
   * number. The entries follow the map's iteration order.
   */
  private ItemOrder_5_0 convert(final ItemOrder io) throws IllegalAccessException, InvocationTargetException {
    List<PropertyValue_5_0> linkProperties = io.getLinkProperties().getAllLinkProperties().entrySet().stream().map(e -> {
      return new PropertyValue_5_0(new PropertyId_5_0(e.getKey().getName(), e.getKey().getNumber()), e.getValue());
    }).collect(Collectors.toList());

    return new ItemOrder_5_0(io.getPosition(), io.getItemId(), linkProperties);
  }

  private ItemESLLink_5_0 convert(final ItemESLLink link) throws IllegalAccessException, InvocationTargetException {
    // The bulk copy handles the simple properties. Item ids are then added one by one through
    // addItemId, so the public link holds its own entries in the internal order.
    final ItemESLLink_5_0 link50 = new ItemESLLink_5_0();
    BeanUtils.copyProperties(link50, link);
    link.getItemId().forEach(link50::addItemId);
    return link50;
  }

  @Override
  public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
    try {
      final BasicServerStatus_5_0 bss = new BasicServerStatus_5_0();
      // The status object is copied by property name onto the public type. Any failure in reading
      // it or copying it gives null with INTERNAL_SERVER_ERROR.
      BeanUtils.copyProperties(bss, basicServerStatusService.getBasicServerStatus());
      return bss;
    } catch (Exception ex) {
      log.error("L52760 : Error when getting server status.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<String> getReportNames(final boolean all) throws RemoteException {
    try {
      return reportSubsystem.getReportNames();
    } catch (Exception ex) {

      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String generateReportUsingDefaultLocale(final String name) throws RemoteException {
    try {
      // An IllegalArgumentException from the report subsystem, for example for a name it does not
      // accept, is reported as ILLEGAL_ARGUMENT. All other failures are reported as
      // INTERNAL_SERVER_ERROR.
      return reportSubsystem.generateReportUsingDefaultLocale(name);
    } catch (IllegalArgumentException ex) {

      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception ex) {

      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String deleteItem(String itemId) throws RemoteException {
    try {
      // The id is wrapped and the delete is requested with the flag set to true. The client gets
      // the name of the result enum the service returns.
      return itemService.deleteItem(new ItemId(itemId), true).name();
    } catch (IllegalArgumentException ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public Item_5_0 getItem(final String itemId) throws RemoteException {
    try {
      // The lookup variant that accepts null is used. The result is converted by
      // convertItem(Item), which reads the item's property map and SIC list.
      return convertItem(itemService.getItemAcceptingNull(new ItemId(itemId)));
    } catch (IllegalArgumentException ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception ex) {
      log.error("L52761 : Error getting items.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<Item_5_0> getItems(final List<String> itemIds) throws RemoteException {
    // A null id list is rejected before any conversion. An empty list passes through to the
    // service.
    if (itemIds == null) {
      log.error("L52762 : itemIds must be specified");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    }
    try {
      final List<ItemId> itemIdList = new ArrayList<>(itemIds.size());
      // Each id string is wrapped as an ItemId. An IllegalArgumentException from the wrapping or
      // the service is reported as ILLEGAL_ARGUMENT.
      itemIdList.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));

      return convertItemList(itemService.getItems(itemIdList));
    } catch (IllegalArgumentException e) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      log.error("L52763 : Error getting items.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<Item_5_0> getItemRange(final Limit_5_0 limit) throws RemoteException {
    if (limit == null) {
      log.warn("L52764 : Limit must be specified");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    }

    try {
      // The first-element index and element count are read straight from the public limit, with no
      // copy. Only the two reflection exceptions from conversion are caught here, so runtime
      // failures reach the remote caller as exceptions.
      return convertItemList(itemService.getItems(limit.getFirstElement(), limit.getNumberOfElements()));
    } catch (IllegalAccessException | InvocationTargetException ex) {
      log.error("L52765 : Error getting item range.", ex);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<ItemESLLink_5_0> getAllLinks(final Limit_5_0 limit) throws RemoteException {
    if (limit == null) {
      log.warn("L52766 : Limit must be specified");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    }

    try {
      // The limit is copied by property name onto the internal Limit. The result is converted one
      // link at a time by convertItemEslLinks.
      final Limit l = new Limit();
      BeanUtils.copyProperties(l, limit);

      return convertItemEslLinks(pricerLabelService.getAllLinks(l));
    } catch (Exception e) {
      log.error("L52767 : Error getting all links.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<ItemESLLinkList_5_0> getItemLinks(final List<String> itemIds) throws RemoteException {
    try {
      // The null check sits inside the try, but it returns before any conversion, so a null list
      // gives ILLEGAL_ARGUMENT.
      if (itemIds == null) {
        log.warn("L52768 : itemIds must be specified");
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
        return null;
      }
      final List<ItemId> itemIdList = new ArrayList<>(itemIds.size());
      itemIdList.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));

      final List<ItemESLLinkList_5_0> ret = convert(pricerLabelService.getItemLinks(itemIdList));

      // The service result carries no item ids, so they are assigned by position. For example, for
      // ids ["A", "B"] the first returned list is labelled "A" and the second "B". The loop stops
      // at the shorter of the two sequences, so extra entries on either side are left as they are.
      final Iterator<String> it1 = itemIds.iterator();
      final Iterator<ItemESLLinkList_5_0> it2 = ret.iterator();
      while (it1.hasNext() && it2.hasNext()) {
        it2.next().setItemId(it1.next());
      }
      return ret;
    } catch (IllegalArgumentException e) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      log.error("L52769 : Error getting item links.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String forceUpdateAll() throws RemoteException {
    try {
      // Every label is queued for update with TransmissionPriority.Update. Success is reported as
      // soon as the service call returns.
      pricerLabelService.forceUpdateAll(TransmissionPriority.Update);
      return SUCCESS;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String forceUpdate(final Collection<String> barcodes) throws RemoteException {
    try {
      if (barcodes == null) {
        log.warn("L52770 : barcodes must be specified");
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
        return null;
      }
      // Every string is wrapped as an ESLBarcode before the service call. A bad barcode or unknown
      // device type is reported as ILLEGAL_ARGUMENT, and nothing is queued when the failure
      // happens during wrapping.
      final Collection<ESLBarcode> converted = barcodes.stream().map(ESLBarcode::new)
          .collect(Collectors.toCollection(ArrayList::new));
      pricerLabelService.forceUpdate(converted);
      return SUCCESS;
    } catch (InvalidBarcodeException e) {
      log.warn("L44830 : Invalid barcode, message: " + e.getMessage());
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (UnknownDeviceTypeException e) {
      log.warn("L44831 : Unknown device type, message: " + e.getMessage());
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (IllegalArgumentException e) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String updateItems(final List<Item_5_0> pubItems) throws RemoteException {
    try {
      log.debug("L52771 : Public updateItems - List of Items {} ", pubItems);
      // A null list fails here and reaches the generic catch, which records INTERNAL_SERVER_ERROR.
      // Null entries inside the list are skipped rather than rejected.
      final List<Item> items = new ArrayList<>(pubItems.size());
      for (final Item_5_0 item : pubItems) {
        try {
          if (item == null)
            continue;
          // convertItem(Item_5_0) resolves each property's name and can throw a RemoteException
          // for an unnamed, unnumbered property. That exception, like the wrapped reflection
          // failure below, ends in the outer catch as INTERNAL_SERVER_ERROR with null.
          items.add(convertItem(item));
        } catch (IllegalAccessException | InvocationTargetException ex) {
          log.error("L52772 : Failed to convert items for update.", ex);
          throw new RemoteException("Failed to update items" + ex.getMessage());
        }
      }
      // All items go to the back office in one call, tagged as coming from the API. The client
      // gets the update id as a string.
      return backOfficeService.updateItems(items, BackOfficeCommandSource.API).getUpdateId().toString();
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }

  }

  @Override
  public String updateEslProperties(final List<ESL_5_0> pubEsls) throws RemoteException {
    try {
      log.debug("L52773 : Public updateEslProperties - List of Esl's {} ", pubEsls);
      // Null entries are skipped. convertEsl(ESL_5_0) carries only the barcode, the ESL properties
      // and the item order, so any other field of the public ESL is ignored.
      final List<ESL> esls = new ArrayList<>(pubEsls.size());
      for (final ESL_5_0 esl : pubEsls) {
        if (esl == null)
          continue;
        esls.add(convertEsl(esl));
      }
      // The back office's own string result is passed straight back to the client. Barcode and
      // device-type failures are reported as ILLEGAL_ARGUMENT, and all else as
      // INTERNAL_SERVER_ERROR.
      return backOfficeService.updateEslProperties(esls);
    } catch (InvalidBarcodeException e) {
      log.warn("L44829 : Invalid barcode");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (UnknownDeviceTypeException e) {
      log.warn("L44828 : Unknown device type");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String updateLinkProperties(final List<ESL_5_0> pubEsls) throws RemoteException {
    try {
      log.debug("L44537 : Public updateLinkProperties - List of Esl's {} ", pubEsls);
      // Conversion is the same as in updateEslProperties. The difference is that the back office
      // applies the link properties taken from each ESL's item order.
      final List<ESL> esls = new ArrayList<>(pubEsls.size());
      for (final ESL_5_0 esl : pubEsls) {
        if (esl == null)
          continue;
        esls.add(convertEsl(esl));
      }
      return backOfficeService.updateLinkProperties(esls);
    } catch (InvalidBarcodeException e) {
      log.warn("L44826 : Invalid barcode");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (UnknownDeviceTypeException e) {
      log.warn("L44827 : Unknown device type");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<ESLModel_5_0> getEslModels() throws RemoteException {
    try {
      List<ESLModel_5_0> models = new ArrayList<>();
      // Disabled models are listed too, and the model's isDisabled flag is passed along so the
      // client can tell them apart.
      for (ESLModel model : eslConfigService.getAllModelsIncludingDisabled()) {
        List<ESLType_5_0> types = new ArrayList<>();
        for (final ESLType t : model.getProduct().getConnectedEslTypesImmutable()) {
          final EslDriverType driverType = t.getDriverType();
          Dimension_5_0 dmScreenSize = null;
          // Only dot-matrix (DM) display types report a screen size; every other display type
          // sends null.
          if (driverType.getDisplayType() == EslDisplayType.DM) {
            dmScreenSize = new Dimension_5_0(driverType.getDMScreenSize().width, driverType.getDMScreenSize().height);
          }
          Dimension_5_0 overlaySize = null;
          // The overlay check is made on the model, not on the type. So either every type of a
          // model gets its driver's overlay size, or all of them get null. The same check fills
          // the model-level overlay flag below.
          if (model.containsViewForIPF(ViewType.OVERLAY, null)) {
            overlaySize = new Dimension_5_0(driverType.getOverlaySize().width, driverType.getOverlaySize().height);
          }
          types.add(new ESLType_5_0(driverType.getName(), driverType.getType(), driverType.getArticle(),
              driverType.getDisplayType().name(), dmScreenSize, overlaySize));
        }
        models.add(new ESLModel_5_0(model.getId().getId(), model.getName(), model.isDefault(), model.isDisabled(),
            model.isMultiItem(), model.getItemPositions(), model.containsViewForIPF(ViewType.OVERLAY, null), types));
      }
      return models;
    } catch (Exception e) {
      log.error("L52774 : Failed to load ESL configuration.",
          e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<Poster_5_0> getAllPosters() throws RemoteException {
    try {
      List<Poster_5_0> posters = new ArrayList<>();
      for (PosterConfiguration poster : posterConfigurationService.getAllPosterConfigurations()) {
        ConfigId modelId;
        try {
          // The poster's barcode is validated and used to find the ESL model of its link.
          modelId = pricerLabelService.getModelIdForLinkedESL(new ValidESLBarcode(poster.getHwid().getBarcode()));
        } catch (InvalidBarcodeException | UnknownDeviceTypeException ex) {
          // A poster with an invalid barcode or unknown device type is left out of the list
          // silently, without an error code, so one bad entry does not fail the whole listing.
          continue;
        }
        String template = null;
        // A null model id means the poster's ESL has no linked model, and the template name is
        // then sent as null.
        if (modelId != null) {
          template = eslConfigService.getModel(modelId).getName();
        }
        posters.add(new Poster_5_0(poster.getHwid().getBarcode(), poster.getAlias(), template,
            poster.getStatus().name()));
      }
      return posters;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public Poster_5_0 getPoster(String posterId) throws RemoteException {
    try {
      PosterConfiguration poster = posterConfigurationService.getPosterConfiguration(new ESLBarcode(posterId));
      // An unknown poster id gives null without recording an error.
      if (poster == null) {
        return null;
      }
      ConfigId modelId;
      try {
        // Resolution is the same as in getAllPosters. Here, though, an invalid stored barcode ends
        // the call with ILLEGAL_ARGUMENT instead of being skipped.
        modelId = pricerLabelService.getModelIdForLinkedESL(new ValidESLBarcode(poster.getHwid().getBarcode()));
      } catch (InvalidBarcodeException ex) {
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
        return null;
      }
      String template = null;
      if (modelId != null) {
        template = eslConfigService.getModel(modelId).getName();
      }
      return new Poster_5_0(poster.getHwid().getBarcode(), poster.getAlias(), template, poster.getStatus().name());
    } catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
      log.warn("L44825 : Invalid poster id.");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<PosterItem_5_0> getPosterItems(String posterId) throws RemoteException {
    try {
      List<PosterItem_5_0> items = new ArrayList<>();
      // The poster id is wrapped as an ESLBarcode, so a malformed id ends in one of the two
      // ILLEGAL_ARGUMENT branches.
      for (PosterItem item : posterService.getPosterItems(new ESLBarcode(posterId))) {
        items.add(new PosterItem_5_0(item.getItemId(), item.isVisible()));
      }
      return items;
    } catch (InvalidBarcodeException e) {
      log.warn("L44823 : Invalid poster id.");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (UnknownDeviceTypeException e) {
      log.warn("L44824 : Unknown device type.");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String setPosterItems(String posterId, List<PosterItem_5_0> items) throws RemoteException {
    // A null list is rejected with ILLEGAL_ARGUMENT. An empty list passes and is handed on as an
    // empty replacement.
    if (items == null) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    }
    try {
      List<PosterItem> posterItems = new ArrayList<>(items.size());
      for (PosterItem_5_0 item : items) {
        // A missing item id aborts the whole update before the service is called. The
        // RemoteException is caught by the generic handler and reported as INTERNAL_SERVER_ERROR.
        if (item.getItemId() == null) {
          throw new RemoteException("Invalid item id.");
        }
        PosterItem posterItem = new PosterItem();
        posterItem.setItemId(item.getItemId());
        posterItem.setVisible(item.isVisible());
        posterItem.setPosterId(posterId);
        posterItems.add(posterItem);
      }
      // Each item already carries the poster id, and the poster barcode is passed separately. The
      // third argument is always null here.
      pricerLabelService.updatePosterItems(posterItems, new ESLBarcode(posterId), null);
      return SUCCESS;
    } catch (InvalidBarcodeException e) {
      log.warn("L44820 : Invalid poster id.");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (LinkError linkError) {
      log.warn("L44821 : Poster link error", linkError);
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (UnknownDeviceTypeException e) {
      log.warn("L44822 : Invalid poster id.");
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (NotLicensedException e) {
      log.warn("L44839 : License for posters is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String templateName) throws RemoteException {
    try {
      PosterTemplate template = posterService.getPosterTemplateConfiguration(templateName);
      // An unknown template name gives null without recording an error.
      if (template == null) {
        return null;
      }
      return new PosterTemplateConfiguration_5_0(template.getName(), template.getNumberOfItems());
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
    try {
      List<PrcConfiguration_5_0> backupConfigurations = new ArrayList<>();
      // The list is always requested with a null argument and is reported as name, description and
      // type name.
      for (PricerPrcConfiguration prcc : prcService.getPrcConfigurations(null)) {
        backupConfigurations.add(new PrcConfiguration_5_0(prcc.getName(), prcc.getDescription(), prcc.getType().name()));
      }
      return backupConfigurations;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String generatePrc(PrcConfiguration_5_0 configuration) throws RemoteException {
    try {
      // The public object only selects a configuration by name. The stored configuration it
      // resolves to is what gets generated, and the client receives the name of the generated
      // result.
      PricerPrcConfiguration cfg = getPricerPrcConfiguration(configuration);
      return prcService.generatePrc(cfg, true).getName();
    } catch (IllegalArgumentException e) {
      log.warn("L44832 : Illegal arguments when generating PRC", e);
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * Rejects a null configuration or name with IllegalArgumentException, which generatePrc reports
   * as ILLEGAL_ARGUMENT. It then picks the first stored configuration whose name matches exactly.
   * An unmatched name throws RemoteException, which generatePrc's generic catch reports as
   * INTERNAL_SERVER_ERROR.
   */
  private PricerPrcConfiguration getPricerPrcConfiguration(PrcConfiguration_5_0 configuration) throws RemoteException {
    if ((configuration == null) || (configuration.getName() == null)) {
      throw new IllegalArgumentException("Configuration or its name cannot be null!");
    }
    PricerPrcConfiguration cfg = null;
    for (PricerPrcConfiguration prcc : prcService.getPrcConfigurations(null)) {
      if (prcc.getName().equals(configuration.getName())) {
        cfg = prcc;
        break;
      }
    }
    if (cfg == null) {
      throw new RemoteException("Unknown configuration.");
    }
    return cfg;
  }

  @Override
  public String getPrcStatus(String name) throws RemoteException {
    try {
      // The named generation's status enum is returned by name. An unknown name, or any other
      // failure, gives null with INTERNAL_SERVER_ERROR.
      return prcService.getStatus(name).name();
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public byte[] getPrcFile(String name) throws RemoteException {
    try {
      return prcService.getPrcFile(name);
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public Integer savePrintBatch(PrintBatch_5_0 pubBatch) throws RemoteException {
    try {
      // A null batch is rejected with ILLEGAL_ARGUMENT before conversion. The client gets the id
      // the stickers service returns for the saved batch.
      if (pubBatch == null) {
        log.warn("L52775 : PrintBatch must be specified");
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
        return null;
      }

      final PrintBatch b = convertPrintBatch(pubBatch);
      return stickersService.savePrintBatch(b);
    } catch (Exception e) {
      log.error("L52776 : Error saving print batch.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String deletePrintBatch(int batchId) throws RemoteException {
    try {
      // The single id is wrapped in a one-element list because the service deletes batches in
      // bulk.
      stickersService.deletePrintBatches(Collections.singletonList(batchId));

      return SUCCESS;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String printByBatchId(int batchId, final String printerName, final String hostname) throws RemoteException {
    try {
      log.debug("L52777 : Public printByBatchId - batchId {} printerName {} hostname {}", batchId, printerName,
          hostname);
      // Printing a stored batch needs only its id plus the destination. The batch object carries
      // the id, hostname and printer name, with the other fields null or 0, and print options are
      // passed as false.
      final PrintBatch batch = new PrintBatch(batchId, null, hostname, printerName, 0, null, null);

      stickersService.printStickers(batch, false);

      return SUCCESS;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String print(PrintBatch_5_0 pubBatch, final String printerName, final String hostname) throws RemoteException {
    try {
      if (pubBatch == null) {
        log.warn("L52778 : PrintBatch must be specified");
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
        return null;
      }

      log.debug("L52779 : Public print - PrintBatch {} printerName {} hostname {}", pubBatch, printerName, hostname);
      // The batch is converted first and the destination is then set from the call's arguments, so
      // any host or printer values inside the public batch are overwritten.
      final PrintBatch b = convertPrintBatch(pubBatch);
      b.setHostName(hostname);
      b.setPrinterName(printerName);
      stickersService.printStickers(b, false);
      return SUCCESS;
    } catch (Exception e) {
      log.error("L52780 : Error when printing.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public PrintBatch_5_0 getPrintBatch(int batchId) throws RemoteException {
    try {
      final PrintBatch pb = stickersService.getPrintBatch(batchId);
      // An unknown batch id gives null without an error code, because the converter maps a null
      // batch to null.
      return convertPrintBatch(pb);
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
    try {
      // The method reference resolves to convertPrintBatch(PrintBatch), which declares no checked
      // exceptions and so can be used inside Stream.map.
      return stickersService.getAllPrintBatches().stream().map(this::convertPrintBatch).collect(Collectors.toList());
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<String> getAllPrinters() throws RemoteException {
    try {
      return printerConfigService.getPrinterNames();
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public Boolean createPfiBackup(final boolean includeItems, final boolean includeLinks) throws RemoteException {
    try {
      // The two flags are passed through to the backup service, and its Boolean answer is returned
      // as is.
      return pfiBackupService.createPfiBackup(includeItems, includeLinks);
    } catch (Exception e) {
      log.error("L52781 : Pfi backup failed.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String getPfiBackupStatus() throws RemoteException {
    try {
      return pfiBackupService.getStatus();
    } catch (Exception e) {
      log.error("L52782 : Pfi backup status failed.", e);
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * The top-level fields are copied with the default BeanUtils rules. The requests are then
   * rebuilt with a registry that turns their item and model ids into ItemId and ConfigId. When the
   * public batch has no requests, the replacement step is skipped.
   */
  private PrintBatch convertPrintBatch(final PrintBatch_5_0 pubBatch)
      throws IllegalAccessException, InvocationTargetException {
    final PrintBatch b = new PrintBatch();
    BeanUtils.copyProperties(b, pubBatch);
    final ConvertUtilsBean cub = new ConvertUtilsBean();
    cub.register(new ItemIdConverter(), ItemId.class);
    cub.register(new ConfigIdConverter(), ConfigId.class);
    final BeanUtilsBean bub = new BeanUtilsBean(cub);
    if (pubBatch.getRequests() != null) {
      final List<PrintRequest> l = new ArrayList<>();
      for (final PrintRequest_5_0 pubReq : pubBatch.getRequests()) {
        final PrintRequest r = new PrintRequest();
        bub.copyProperties(r, pubReq);
        l.add(r);
      }
      b.setRequests(l);
    }
    return b;
  }

  private List<BaseStationInfo_5_0> convertBsInfoList(final List<BasestationInfo> basestations)
      throws IllegalAccessException, InvocationTargetException {
    // Only a Date converter is added, so that date fields can cross between the internal and
    // public types. Every basestation is copied in service order.
    final ConvertUtilsBean cub = new ConvertUtilsBean();
    cub.register(new DateConverter(), Date.class);
    final BeanUtilsBean bub = new BeanUtilsBean(cub);

    final List<BaseStationInfo_5_0> l = new ArrayList<>();
    for (final BasestationInfo bsInfo : basestations) {
      final BaseStationInfo_5_0 bsInfoPublic = new BaseStationInfo_5_0();
      bub.copyProperties(bsInfoPublic, bsInfo);

      l.add(bsInfoPublic);
    }
    return l;
  }

  private List<TransceiverInfo_5_0> convertTranceivers(final List<TransceiverInfo> trxInfos)
      throws IllegalAccessException, InvocationTargetException {
    // The default String converter is removed and TransceiverStringConverter is registered for
    // String targets. From then on, every String-typed property copied onto TransceiverInfo_5_0
    // goes through it. Dates still use DateConverter.
    final ConvertUtilsBean cub = new ConvertUtilsBean();
    cub.deregister(String.class);
    cub.register(new DateConverter(), Date.class);
    cub.register(new TransceiverStringConverter(), String.class);
    final BeanUtilsBean bub = new BeanUtilsBean(cub);

    final List<TransceiverInfo_5_0> l = new ArrayList<>();
    for (final TransceiverInfo trx : trxInfos) {
      final TransceiverInfo_5_0 trxPublic = new TransceiverInfo_5_0();
      bub.copyProperties(trxPublic, trx);
      l.add(trxPublic);
    }
    return l;
  }

  /**
   * Builds the public item from the property map values and the SIC list. Each SIC number becomes
   * one more property entry under the SIC_NUMBER default id. For example, an item with two
   * properties and SICs ["1", "2"] yields four entries, the last two sharing the same id.
   */
  private Item_5_0 convertItem(final Item item) throws IllegalAccessException, InvocationTargetException {
    final List<PropertyValue_5_0> propPub = new ArrayList<>(item.getItemProperties().size());
    for (final ItemPropertyValue ip : item.getItemProperties().values()) {
      final PropertyValue_5_0 ipPub = new PropertyValue_5_0(new PropertyId_5_0(ip.getName().getName(), ip.getNumber()),
          ip.getValue());
      propPub.add(ipPub);
    }

    if (item.getSicList() != null) {
      final ItemPropertyId sicID = SystemDefinedItemProperty.SIC_NUMBER.getDefaultItemPropertyId();
      for (final String sicNumber : item.getSicList()) {
        final PropertyValue_5_0 ipPub = new PropertyValue_5_0(new PropertyId_5_0(sicID.getName(), sicID.getNumber()),
            sicNumber);
        propPub.add(ipPub);
      }
    }

    return new Item_5_0(item.getItemId().getItemId(), propPub);
  }

  /**
   * Resolves every property to a name. A supplied name is used as given. Otherwise the number is
   * looked up through the item property service, and with neither a name nor a number the whole
   * conversion fails with RemoteException.
   */
  private Item convertItem(final Item_5_0 itemPub) throws IllegalAccessException, InvocationTargetException,
      RemoteException {
    Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<>();
    for (final PropertyValue_5_0 itemPropertyPub : itemPub.getItemProperties()) {
      String name = itemPropertyPub.getId().getName();
      if (name == null) {
        if (itemPropertyPub.getId().getNumber() == null) {
          log.warn("L52783 : Both Name and number cannot be null.");
          throw new RemoteException("Unable to update item. Both Name and number cannot be null.");
        }
        name = itemPropertyService.getProperty(itemPropertyPub.getId().getNumber().intValue()).getId().getName();
      }

      final ItemPropertyName propName = new ItemPropertyName(name);
      // Properties are keyed by name, so two entries that resolve to the same name leave only the
      // later one in the map. The original number, which may be null, is kept alongside the value.
      properties.put(propName, new ItemPropertyValue(propName, itemPropertyPub.getId().getNumber(), itemPropertyPub.getValue()));
    }
    // Only the id and the property map are carried into the internal item; the third argument is
    // null.
    return new Item(new ItemId(itemPub.getItemId()), properties, null);
  }

  private List<Item_5_0> convertItemList(final List<Item> items) throws IllegalAccessException,
      InvocationTargetException {
    // Converts in input order with convertItem(Item). A null list fails on size().
    List<Item_5_0> itemPubList = new ArrayList<>(items.size());
    for (final Item item : items) {
      itemPubList.add(convertItem(item));
    }
    return itemPubList;
  }

  /**
   * Builds a minimal internal ESL for the update methods. Only the barcode is always set; ESL
   * properties and item order are set only when the caller supplied them, and are otherwise left
   * as the ESL constructor leaves them.
   */
  private ESL convertEsl(final ESL_5_0 eslPub) {
    final ESL esl = new ESL();
    esl.setBarcode(eslPub.getBarcode());

    if (eslPub.getEslProperties() != null) {
      esl.setEslProperties(convertPropertyValue_5_0(eslPub.getEslProperties()));
    }

    if (eslPub.getItemOrder() != null) {
      esl.setItemOrder(convertItemOrder_5_0(eslPub.getItemOrder()));
    }

    return esl;
  }

  private List<ItemOrder> convertItemOrder_5_0(final List<ItemOrder_5_0> itemOrderList) {
    List<ItemOrder> result = new ArrayList<>();
    for (final ItemOrder_5_0 itemOrder : itemOrderList) {

      // Link properties are keyed by the resolved ItemPropertyId. When two entries resolve to the
      // same id, the later value wins. A null value makes Collectors.toMap throw
      // NullPointerException, which ends in the calling update method's generic catch.
      LinkProperties linkProperties = new LinkProperties(itemOrder.getLinkProperties().stream().collect(
          Collectors.toMap(this::convertToPropertyId, PropertyValue_5_0::getValue, (v1, v2) -> v2)));

      result.add(new ItemOrder(itemOrder.getPosition(), itemOrder.getItemId(), linkProperties));
    }

    return result;
  }

  /**
   * A number takes precedence over a name. For an id with both number 5 and any name, only
   * property 5 is looked up. When neither is present, the key is null.
   */
  private ItemPropertyId convertToPropertyId(final PropertyValue_5_0 propertyValue) {
    final PropertyId_5_0 propertyId_5_0 = propertyValue.getId();
    if (propertyId_5_0.getNumber() != null) {
      return itemPropertyService.getProperty(propertyId_5_0.getNumber().intValue()).getId();
    } else if (propertyId_5_0.getName() != null) {
      return itemPropertyService.getProperty(propertyId_5_0.getName()).getId();
    }
    return null;
  }

  private List<PropertyValue> convertPropertyValue_5_0(final List<PropertyValue_5_0> pubProps) {
    List<PropertyValue> result = new ArrayList<>();
    for (final PropertyValue_5_0 pubProp : pubProps) {
      // The name and number pass through unchanged with the value. No lookup takes place, so an
      // unresolved id is left for the back office to handle.
      result.add(new PropertyValue(
          new PropertyId(pubProp.getId().getName(), pubProp.getId().getNumber()),
          pubProp.getValue()));
    }
    return result;
  }

  private List<PropertyValue_5_0> convertPropertyValue(final List<PropertyValue> pubProps) {
    List<PropertyValue_5_0> result = new ArrayList<>();
    for (final PropertyValue pubProp : pubProps) {
      // A mirror of the method above: every internal property becomes a public one carrying the
      // same name, number and value. The input list must be non-null.
      result.add(new PropertyValue_5_0(
          new PropertyId_5_0(pubProp.getId().getName(), pubProp.getId().getNumber()),
          pubProp.getValue()));
    }
    return result;
  }

  private List<SubcellInfo_5_0> convertSubcells(final Set<SubcellInfo> subcells) throws RemoteException {
    final List<SubcellInfo_5_0> pubSubcells = new ArrayList<>(subcells.size());
    final Map<String, TransceiverInfo_5_0> transceivers = new HashMap<>();
    // The transceiver lookup is built through the public getTransceivers, keyed by basestation
    // name plus the public transceiver address string.
    for (final BasestationInfo bs : infrastructureService.getAllBasestationInfos()) {
      for (final TransceiverInfo_5_0 trx : getTransceivers(bs.getName().getName())) {
        transceivers.put(bs.getName().getName() + trx.getAddress(), trx);
      }
    }

    for (final SubcellInfo subcellInfo : subcells) {
      final List<TransceiverInfo_5_0> trxs = new ArrayList<>();
      for (final TrxProperties trx : subcellInfo.getTrxSet()) {
        // The subcell side forms its key as basestation name + port + ":" + cable index.
        // Basestation "BS1", port 2 and cable 0 give "BS12:0". A key with no match adds a null
        // entry to the subcell's transceiver list instead of failing.
        trxs.add(transceivers.get(subcellInfo.getBSName() + trx.getAddress().getPortNo() + ":"
            + trx.getAddress().getCableIndex()));
      }
      // A subcell is reported as disabled whenever its mode is anything other than ENABLED.
      pubSubcells.add(new SubcellInfo_5_0(subcellInfo.getSubcellID(), subcellInfo.getSubcellAlias(),
          subcellInfo.getBSName(), subcellInfo.isBackOffice(), subcellInfo.getMode() != SubcellState.ENABLED, trxs));
    }
    return pubSubcells;
  }

  /**
   * Maps a stored batch to its public form, and null to null. Each request becomes the item id
   * string, the model id and the copy count, so the requests list and its ids must be present.
   */
  private PrintBatch_5_0 convertPrintBatch(PrintBatch pb) {
    if (pb == null) {
      return null;
    }
    List<PrintRequest_5_0> pubPrintRequests = new ArrayList<>(pb.getRequests().size());
    for (PrintRequest printRequest : pb.getRequests()) {
      pubPrintRequests.add(new PrintRequest_5_0(
          printRequest.getItemId().getItemId(),
          printRequest.getModelId().getId(),
          printRequest.getNumOfCopies()));
    }
    return new PrintBatch_5_0(pb.getBatchId(), pb.getBatchName(), pb.getUserID(), pubPrintRequests);
  }

  @Override
  public String refreshAllLabels() throws RemoteException {
    try {
      // The refresh is requested with the flag set to true. Success is reported once the call
      // returns.
      pricerLabelService.refreshAllLabels(true);
      return SUCCESS;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String refreshLabels(final Collection<String> barcodes) throws RemoteException {
    try {
      if (barcodes == null) {
        log.warn("L52784 : Barcodes must be specified");
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
        return null;
      }
      final Collection<ValidESLBarcode> validESLBarcodes = new ArrayList<>(barcodes.size());

      // Every barcode is validated before anything is refreshed. A single invalid barcode
      // therefore refreshes none and gives ILLEGAL_ARGUMENT.
      for (final String barcode : barcodes) {
        validESLBarcodes.add(new ValidESLBarcode(barcode));
      }

      pricerLabelService.refreshLinkedPLsByBarcodes(validESLBarcodes);
      return SUCCESS;
    } catch (InvalidBarcodeException ex) {
      apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String refreshLinkedLabels(final Collection<String> items) throws RemoteException {
    try {
      if (items == null) {
        log.warn("L52785 : ItemIds must be specified");
        apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
        return null;
      }
      final Collection<ItemId> itemIds = new ArrayList<>(items.size());
      // The item ids are wrapped and handed over in one call. Any failure, including one from the
      // wrapping, is reported as INTERNAL_SERVER_ERROR.
      itemIds.addAll(items.stream().map(ItemId::new).collect(Collectors.toList()));
      pricerLabelService.refreshLinkedPLsByItemIds(itemIds);
      return SUCCESS;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public byte[] getPfiBackup() throws RemoteException {
    try {
      // The bytes of the last backup file are returned as is, with no check that a backup exists
      // or is finished.
      return pfiBackupService.getLastBackupFileData();
    } catch (final Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
    try {
      // Same list as the other two property-id queries, filtered by source type; here only
      // LABEL-sourced properties are kept.
      return getProp50(itemPropertyService.getProperties(), ItemPropertyId.ItemPropertySourceType.LABEL);
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
    try {
      // Only LINK-sourced property ids are kept. Each is reported with its name and number.
      return getProp50(itemPropertyService.getProperties(), ItemPropertyId.ItemPropertySourceType.LINK);
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * Keeps the service's order and drops every property whose id has a different source type. An
   * empty input gives an empty list.
   */
  private List<PropertyId_5_0> getProp50(final List<ItemProperty> itemProps,
                                         final ItemPropertyId.ItemPropertySourceType type) throws RemoteException {
    final List<PropertyId_5_0> result = new ArrayList<>(itemProps.size());
    for (final ItemProperty prop : itemProps) {
      if (prop.getId().getSourceType() == type) {
        result.add(new PropertyId_5_0(prop.getId().getName(), prop.getId().getNumber()));
      }
    }
    return result;
  }

  @Override
  public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
    try {
      // Only ITEM-sourced property ids are returned. The full property list is fetched on each
      // call and filtered in getProp50.
      return getProp50(itemPropertyService.getProperties(), ItemPropertyId.ItemPropertySourceType.ITEM);
    } catch (final Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * Rejects a null page, a negative page number or a negative size with RemoteException. The
   * callers' generic catch reports these as INTERNAL_SERVER_ERROR. A size of 0 passes this check
   * and is left to Spring Data's PageRequest, which requires a size of at least one.
   */
  private void verifyPage(Page_5_0 page) throws RemoteException {
    if (page == null) {
      log.error("L44525 : Page cannot be null.");
      throw new RemoteException("Page cannot be null.");
    }
    if (page.getPage() < 0) {
      log.error("L44526 : Page number cannot be less then 0.");
      throw new RemoteException("Page number cannot be less then 0.");
    }
    if (page.getSize() < 0) {
      log.error("L44527 : Page size cannot be less then 0.");
      throw new RemoteException("Page size cannot be less then 0.");
    }
  }

  private List<PickListItem_5_0> convertPickListItems(List<PickListItem> pickListItems) {
    // Copies the fields field by field into the public item, keeping list order.
    List<PickListItem_5_0> pickListItems_5_0 = new ArrayList<>(pickListItems.size());
    for (final PickListItem pickListItem : pickListItems) {
      pickListItems_5_0.add(new PickListItem_5_0(
          pickListItem.getItemId(),
          pickListItem.getNumberOfItems(),
          pickListItem.isAllowReplacement(),
          pickListItem.getComment(),
          pickListItem.getActualItemIds(),
          pickListItem.getPickTime()));
    }

    return pickListItems_5_0;
  }

  private PickList_5_0 convertPickList(PickList pickList) {
    if (pickList == null) {
      return null;
    }
    // The status is sent as its enum ordinal, so the public number depends on the declaration
    // order of PickListStatus.
    return new PickList_5_0(
        pickList.getId(),
        pickList.getOrderNumber(),
        pickList.getCreated(),
        pickList.getChanged(),
        pickList.getPickUpTime(),
        pickList.getStatus().ordinal(),
        pickList.getOutputFileName(),
        convertPickListItems(pickList.getItems()));
  }

  @Override
  public List<PickList_5_0> getPickLists(Page_5_0 page, int subset) throws RemoteException {
    try {
      verifyPage(page);
      // Results are sorted ascending by pickUpTime and then by created, and the int subset is
      // mapped to a PickListStatus. Spring Data page numbers start at 0.
      final Page<PickList> pickLists = pickListService.getPickLists(
          new PageRequest(page.getPage(),
              page.getSize(),
              Sort.Direction.ASC,
              "pickUpTime", "created"),
          PickListStatus.resolve(subset));
      final List<PickList_5_0> result = new ArrayList<>(pickLists.getNumberOfElements());
      // Converted in page order. The result holds only this page's lists, not the total count.
      for (final PickList pickList : pickLists) {
        result.add(convertPickList(pickList));
      }
      return result;
    } catch (NotLicensedException e) {
      log.warn("L44889 : License for pick lists is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      log.error("L44522 : Failed to get pick lists. " + e.getMessage());
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public PickList_5_0 getPickList(String orderNumber) throws RemoteException {
    try {
      // An unknown order number gives null with no recorded error, because convertPickList maps
      // null to null.
      final PickList pickList = pickListService.getPickList(orderNumber);
      return convertPickList(pickList);
    } catch (NotLicensedException e) {
      log.warn("L52804 : License for pick lists is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public PickList_5_0 createPickList(String orderNumber,
                                     Date pickUpTime,
                                     String outputFileName,
                                     List<PickListItem_5_0> items) throws RemoteException {
    try {
      // Every check below throws RemoteException, which the method's own generic catch turns into
      // a null result with INTERNAL_SERVER_ERROR. The client therefore never sees the check's
      // message.
      if ((orderNumber == null) || (orderNumber.isEmpty())) {
        log.error("L44528 : Error when creating pick list. Invalid order number.");
        throw new RemoteException("Error when creating pick list. Invalid order number.");
      }
      if (pickUpTime == null) {
        log.error("L44529 : Error when creating pick list. Pick up time cannot be null.");
        throw new RemoteException("Error when creating pick list. Pick up time cannot be null.");
      }
      if ((outputFileName == null) || (outputFileName.isEmpty())) {
        log.error("L44530 : Error when creating pick list. Invalid output file name.");
        throw new RemoteException("Error when creating pick list. Invalid output file name.");
      }
      if ((items == null) || (items.isEmpty())) {
        log.error("L44531 : Error when creating pick list. Item list cannot be empty.");
        throw new RemoteException("Error when creating pick list. Item list cannot be empty.");
      }
      List<PickListItem> advancedItems = new ArrayList<>(items.size());
      for (PickListItem_5_0 item : items) {
        if (item.getItemId() == null) {
          log.error("L44533 : Error when creating pick list. Item id cannot be null.");
          throw new RemoteException("Error when creating pick list. Item id cannot be null.");
        }
        // Counts must be at least 1. A count of 0 or less aborts the whole list before anything is
        // saved.
        if (item.getNumberOfItems() <= 0) {
          log.error("L44534 : Error when creating pick list. Number of items must be bigger then 0.");
          throw new RemoteException("Error when creating pick list. Number of items must be bigger then 0.");
        }
        advancedItems.add(new PickListItem(
            null,
            item.getItemId(),
            item.getNumberOfItems(),
            item.isAllowReplacement(),
            item.getComment(),
            null,
            null,
            null));
      }
      // Created and changed both get the current time, and the status always starts as NEW. The id
      // stays null for the service to assign.
      PickList newPickList = new PickList(
          null,
          orderNumber,
          new Date(),
          new Date(),
          pickUpTime,
          PickListStatus.NEW,
          outputFileName,
          advancedItems);
      // Each item is pointed back at its new list, and its id, picked-item ids and pick time are
      // cleared before the list is saved.
      for (final PickListItem item : advancedItems) {
        item.setId(null);
        item.setActualItemIds(null);
        item.setPickTime(null);
        item.setPickList(newPickList);
      }
      PickList savedPickList = pickListService.savePickList(newPickList);
      return convertPickList(savedPickList);
    } catch (NotLicensedException e) {
      log.warn("L52805 : License for pick lists is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String removePickList(long id) throws RemoteException {
    try {
      pickListService.removePickList(id);
      return SUCCESS;
    } catch (NotLicensedException e) {
      log.warn("L52806 : License for pick lists is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * A failed conversion records INTERNAL_SERVER_ERROR and yields a null task entry, instead of
   * failing the list that contains it.
   */
  private TaskToLightListTask_5_0 convertTaskToLightListTask(TaskToLightListTask taskToLightListTask) {
    try {
      return new TaskToLightListTask_5_0(taskToLightListTask.getProperty().getName(), taskToLightListTask.getValues());
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  private List<TaskToLightListItem_5_0> convertTaskToLightListItems(List<TaskToLightListItem> taskToLightListItems,
                                                                    List<TaskToLightListTask> taskToLightListTasks) {
    try {
      List<TaskToLightListItem_5_0> taskToLightListItems_5_0 = new ArrayList<>(taskToLightListItems.size());
      for (TaskToLightListItem taskToLightListItem : taskToLightListItems) {

        List<TaskToLightListTaskValue_5_0> taskValues = new ArrayList<>();
        if (taskToLightListItem.getTaskValues() != null) {
          // Task values are keyed by task id, and each key is matched against the list's tasks by
          // id. For example, values {7: "x"} with tasks 7 and 9 yield one value attached to task
          // 7. A key with no matching task is dropped.
          for (Map.Entry<Long, String> taskValue : taskToLightListItem.getTaskValues().entrySet()) {
            for (TaskToLightListTask taskToLightListTask : taskToLightListTasks) {
              if (taskToLightListTask.getId().equals(taskValue.getKey())) {
                TaskToLightListTask_5_0 task = convertTaskToLightListTask(taskToLightListTask);
                taskValues.add(new TaskToLightListTaskValue_5_0(task, taskValue.getValue()));
                break;
              }
            }
          }
        }
        // The item status is sent as its enum ordinal, so the public number follows the
        // declaration order of the status enum.
        taskToLightListItems_5_0.add(
            new TaskToLightListItem_5_0(taskToLightListItem.getItemId(), taskToLightListItem.getStatus().ordinal(),
                taskToLightListItem.getStatusUpdatedTime(), taskValues)
        );
      }
      return taskToLightListItems_5_0;
    } catch (NotLicensedException e) {
      log.warn("L52807 : License for task to light is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  private TaskToLightList_5_0 convertTaskToLightList(TaskToLightList taskToLightList) {
    try {
      if (taskToLightList == null) {
        return null;
      }
      // Tasks are converted twice: once for the list's own task list here, and again inside the
      // item conversion for each matched value.
      List<TaskToLightListTask_5_0> taskToLightListTasks_5_0 = new ArrayList<>(taskToLightList.getTasks().size());
      for (TaskToLightListTask taskToLightListTask : taskToLightList.getTasks()) {
        taskToLightListTasks_5_0.add(convertTaskToLightListTask(taskToLightListTask));
      }
      // The source and status are sent as enum ordinals. A conversion failure anywhere gives null
      // for this list, with the error recorded.
      return new TaskToLightList_5_0(
          taskToLightList.getId(),
          taskToLightList.getName(),
          taskToLightList.getSource().ordinal(),
          taskToLightList.getCreated(),
          taskToLightList.getChanged(),
          taskToLightList.getStatus().ordinal(),
          taskToLightList.getOutputFileName(),
          convertTaskToLightListItems(taskToLightList.getItems(), taskToLightList.getTasks()),
          taskToLightListTasks_5_0);
    } catch (NotLicensedException e) {
      log.warn("L52808 : License for task to light is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int subset) throws RemoteException {
    try {
      verifyPage(page);
      // The newest lists come first, ordered by created descending, and the int subset is mapped
      // to a TaskToLightListStatus.
      final Page<TaskToLightList> taskToLightLists = taskToLightService.getTaskToLightLists(
          new PageRequest(page.getPage(),
              page.getSize(),
              Sort.Direction.DESC,
              "created"),
          TaskToLightListStatus.resolve(subset));
      final List<TaskToLightList_5_0> result = new ArrayList<>(taskToLightLists.getNumberOfElements());
      for (final TaskToLightList taskToLightList : taskToLightLists) {
        result.add(convertTaskToLightList(taskToLightList));
      }
      return result;
    } catch (NotLicensedException e) {
      log.warn("L52809 : License for task to light is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      log.error("L44535 : Failed to get task to light lists. " + e.getMessage());
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public TaskToLightList_5_0 getTaskToLightList(long id) throws RemoteException {
    try {
      // An unknown id gives null without an error code, since convertTaskToLightList maps null to
      // null.
      final TaskToLightList taskToLightList = taskToLightService.getTaskToLightList(id);
      return convertTaskToLightList(taskToLightList);
    } catch (NotLicensedException e) {
      log.warn("L52810 : License for task to light is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public TaskToLightList_5_0 createTaskToLightList(final String listName,
                                                   final String outputFileName,
                                                   final List<String> itemIds,
                                                   final List<TaskToLightListTask_5_0> tasks) throws RemoteException {
    try {
      // Each failed check throws RemoteException, which is caught below and reported as
      // INTERNAL_SERVER_ERROR with null.
      if ((listName == null) || (listName.isEmpty())) {
        log.error("L44518 : Error when creating task to light list. No list name given.");
        throw new RemoteException("Error when creating task to light list. No list name given.");
      }
      if ((outputFileName == null) || (outputFileName.isEmpty())) {
        log.error("L44519 : Error when creating task to light list. Invalid output file name.");
        throw new RemoteException("Error when creating task to light list. Invalid output file name.");
      }
      if ((itemIds == null) || (itemIds.isEmpty())) {
        log.error("L44520 : Error when creating task to light list. Item id list cannot be empty.");
        throw new RemoteException("Error when creating task to light list. Item id list cannot be empty.");
      }
      if ((tasks == null) || (tasks.isEmpty())) {
        log.debug("L44521 : Error when creating task to light list. Task list cannot be empty.");
        throw new RemoteException("Error when creating task to light list. Task list cannot be empty.");
      }
      List<TaskToLightListTask> advancedTasks = new ArrayList<>(tasks.size());
      List<ItemProperty> properties = itemPropertyService.getProperties();
      for (TaskToLightListTask_5_0 task : tasks) {
        ItemProperty taskProperty = null;
        // The task's property string is matched against item property names, and the first match
        // is used. Its source type comes from the matched property's id, not from the caller.
        for (final ItemProperty property : properties) {
          if (property.getName().equals(task.getProperty())) {
            taskProperty = property;
            break;
          }
        }
        // An unmatched property name aborts the whole list, so nothing is created unless every
        // task resolves.
        if (taskProperty == null) {
          log.error("L44517 : Error when creating task to light list. Unknown task property.");
          throw new RemoteException("Error when creating task to light list. Unknown task property.");
        }
        advancedTasks.add(new TaskToLightListTask(null,
            new ItemPropertyName(taskProperty.getName()),
            taskProperty.getId().getSourceType(),
            task.getValues(), null));
      }
      // The service builds and stores the list from the raw item id strings and the resolved
      // tasks. The stored list is then converted back for the client.
      final TaskToLightList taskToLightList = taskToLightService.createTaskToLightList(listName, outputFileName,
          itemIds, advancedTasks);
      return convertTaskToLightList(taskToLightList);
    } catch (NotLicensedException e) {
      log.warn("L52811 : License for task to light is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String removeTaskToLightList(long id) throws RemoteException {
    try {
      taskToLightService.removeTaskToLightList(id);
      return SUCCESS;
    } catch (NotLicensedException e) {
      log.warn("L52812 : License for task to light is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String flashLedOn(final String barcode,
                           final int time,
                           final boolean realTimeTransmission,
                           final boolean strongLed)
      throws RemoteException {
    try {
      // The barcode is passed as a raw string without wrapping, and the flags are passed through.
      // The client gets the result enum's name, or null with NOT_LICENSED or
      // INTERNAL_SERVER_ERROR.
      return pricerLabelService.flashLedOn(barcode, time, realTimeTransmission, strongLed).name();
    } catch (NotLicensedException e) {
      log.warn("L44819 : License for flash led is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String flashLedOff(final String barcode, final boolean realTimeTransmission)
      throws RemoteException {
    try {
      // Mirrors flashLedOn without a time or LED strength: the service's result enum is returned
      // by name.
      return pricerLabelService.flashLedOff(barcode, realTimeTransmission).name();
    } catch (NotLicensedException e) {
      log.warn("L44818 : License for flash led is missing.");
      apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
      return null;
    } catch (Exception e) {
      apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  @Override
  public String getLastError() throws RemoteException {
    // Clients call this after another method returns null, to learn which ApiErrorCodes value that
    // failure recorded in the shared handler.
    return apiErrorHandler.getAndResetLastError();
  }
}
