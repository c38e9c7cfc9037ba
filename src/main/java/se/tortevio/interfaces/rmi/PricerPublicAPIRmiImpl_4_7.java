/*
 * Exposes the 4.7 public API over RMI by translating between the public _4_7 transfer objects and
 * internal domain types, then delegating to the injected internal services. Most public methods
 * reject null arguments, convert their inputs, call one or more services and convert the results
 * back. Conversion is mostly done with Commons BeanUtils property copying, using a
 * ConvertUtilsBean registry built fresh for each call so that custom converters never leak between
 * calls. Reflection, barcode, device-type and service failures become RemoteException, but link
 * failures are returned as the name of their cause. Property names PLLOCATION and LOCATIONID are
 * renamed in both directions so callers keep seeing the 4.7 spelling.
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

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.general.UpdateStatus;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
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
import se.tortevio.basesupport.pojo.labelinfo.Subcell;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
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
import se.tortevio.interfaces.public_4_7.BaseStationInfo_4_7;
import se.tortevio.interfaces.public_4_7.BasicServerStatus_4_7;
import se.tortevio.interfaces.public_4_7.Dimension_4_7;
import se.tortevio.interfaces.public_4_7.ESLModel_4_7;
import se.tortevio.interfaces.public_4_7.ESLRoamInfo_4_7;
import se.tortevio.interfaces.public_4_7.ESLType_4_7;
import se.tortevio.interfaces.public_4_7.ESL_4_7;
import se.tortevio.interfaces.public_4_7.GlobalParameter_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLinkList_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLink_4_7;
import se.tortevio.interfaces.public_4_7.ItemOrder_4_7;
import se.tortevio.interfaces.public_4_7.Item_4_7;
import se.tortevio.interfaces.public_4_7.Limit_4_7;
import se.tortevio.interfaces.public_4_7.LinkInformation_4_7;
import se.tortevio.interfaces.public_4_7.PosterItem_4_7;
import se.tortevio.interfaces.public_4_7.PosterTemplateConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.Poster_4_7;
import se.tortevio.interfaces.public_4_7.PrcConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_4_7.PrintBatch_4_7;
import se.tortevio.interfaces.public_4_7.PrintRequest_4_7;
import se.tortevio.interfaces.public_4_7.PropertyId_4_7;
import se.tortevio.interfaces.public_4_7.PropertyValue_4_7;
import se.tortevio.interfaces.public_4_7.SubcellInfo_4_7;
import se.tortevio.interfaces.public_4_7.SystemVersion_4_7;
import se.tortevio.interfaces.public_4_7.TransceiverInfo_4_7;
import se.tortevio.interfaces.public_4_7.UpdateStatus_4_7;
import se.tortevio.interfaces.public_4_7.VersionEntry_4_7;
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
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterService;
import se.tortevio.prc_new.PrcServiceInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.printstickers.PrintStickersException;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.report.ReportSubsystemInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.systembackup.pfi.PfiBackupServiceInternal;
import se.tortevio.util.VersionUtilInternal;

/**
 * Extending UnicastRemoteObject exports each instance for remote calls as soon as it is
 * constructed, so callers reach these methods through the RMI runtime on its own threads.
 */
public class PricerPublicAPIRmiImpl_4_7 extends UnicastRemoteObject implements PricerPublicAPI_4_7 {

	private static final Logger log = LogManager.getLogger(PricerPublicAPIRmiImpl_4_7.class);
	
    protected static final long serialVersionUID = 1L;
	/**
	 * Internal services set once in the constructor; apart from these references the class holds
	 * no mutable state of its own, so concurrent remote calls share only the services.
	 */
	private final ImageApiService imageApiService;
	private final BackOfficeServiceInternal backOfficeService;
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

	/**
	 * Stores every service reference as given, without null checks; a null service only shows up
	 * as a NullPointerException when a method that uses it is called.
	 */
	public PricerPublicAPIRmiImpl_4_7(
			ImageApiService imageApiService,
			BackOfficeServiceInternal backOfficeServiceInternal,
			ServerStatusServiceInternal serverStatusService,
			PricerLabelServiceInternal pricerLabelService,
			InfrastructureServiceInternal infrastructureService,
			SubcellServiceInternal subcellService,
			ESLSubsetServiceInternal eslSubsetService,
			VersionUtilInternal versionUtil,
			ItemServiceInternal itemService,
			ServerPropertyServiceInternal propertyService,
			BasicServerStatusService basicServerStatusService,
			ReportSubsystemInternal reportSubsystem,
			PosterConfigurationServiceInternal posterConfigurationService,
			ESLConfigurationServiceInternal eslConfigService,
			PosterService posterService,
			PrcServiceInternal prcService,
			StickersServiceInternal stickersService,
			PrinterConfigurationServiceInternal printerConfigService,
			PfiBackupServiceInternal pfiBackupService,
			ItemPropertyServiceInternal itemPropertyService) throws RemoteException {
		// The UnicastRemoteObject constructor exports the object, and an export failure is why
		// this constructor declares RemoteException.
		super();

		this.imageApiService = imageApiService;
		this.backOfficeService = backOfficeServiceInternal;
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
	}

	@Override
	public boolean isAlive(int level) throws RemoteException {
		try {
			return serverStatusService.isAlive(ServerStatusCheckLevel.resolve(level));
		} catch (IllegalArgumentException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public String link(String itemId, String barcode, LinkInformation_4_7 linkInfo) throws RemoteException {

		try {
			// A new registry is built for each call so these registrations never affect other
			// conversions; it lets copyProperties turn public values into ItemId, ConfigId,
			// Subcell, PropertyValue and PropertyId using the R4_7 rules.
			ConvertUtilsBean cub = new ConvertUtilsBean();
			cub.register(new ItemIdConverter(), ItemId.class);
			cub.register(new ConfigIdConverter(), ConfigId.class);
			cub.register(new SubcellConverter(), Subcell.class);
			// Registering the Boolean and Integer converters with a null default makes a missing
			// or unconvertible value copy as null rather than failing with a conversion error.
			cub.register(new BooleanConverter(null), Boolean.class);
			cub.register(new IntegerConverter(null), Integer.class);
			cub.register(new PropertyValueConverter(PublicApiConverter.Version.R4_7), PropertyValue.class);
			cub.register(new PropertyIdConverter(PublicApiConverter.Version.R4_7), PropertyId.class);

			// A null linkInfo is swapped for an empty public object so the debug log and the
			// property copy still run, and the link then goes ahead with whatever defaults an
			// empty object carries.
			if (linkInfo == null) {
				linkInfo = new LinkInformation_4_7();
			}

			log.debug("D90161 : Public link - itemId {} barcpde {} Link information {}", itemId, barcode, linkInfo);

			LinkInformation li = new LinkInformation();
			BeanUtilsBean bub = new BeanUtilsBean(cub);
			// Copies every property whose name matches on both beans; the converters registered
			// above are applied to each value whose target type has one.
			bub.copyProperties(li, linkInfo);
			// Clears whatever the bulk copy placed in eslProperties, because that list holds
			// public PropertyValue_4_7 elements; it is rebuilt below from internal PropertyValue
			// objects, or left null when the caller sent none.
			li.setEslProperties(null);

			if (linkInfo.getEslProperties() != null) {
				List<PropertyValue> props = new ArrayList<PropertyValue>();
				for (PropertyValue_4_7 prop47 : linkInfo.getEslProperties()) {
					PropertyValue prop = new PropertyValue();
					// Each element goes through the same BeanUtilsBean, so its id and value pass
					// through the R4_7 PropertyId and PropertyValue converters.
					bub.copyProperties(prop, prop47);
					props.add(prop);
				}
				li.setEslProperties(props);
			}

			// The timeout is forced to 500 after the copy, so any timeout the caller supplied is
			// overwritten; unlink passes the same 500.
			li.setTimeout(500);
			// The service's result code enum is returned by name rather than as an object, which
			// keeps the RMI signature to plain strings.
			return pricerLabelService.link(new ItemId(itemId), new ESLBarcode(barcode), li).getResultCode().name();
		} catch (LinkError e) {
			return e.getErrorCause().name();
		} catch (IllegalAccessException | InvocationTargetException e) {
			log.error("E66019 : Error when copying properties.", e);
			throw new RemoteException("Error when copying properties: " + e.getMessage());
		}
	}

	@Override
	public String unlink(String barcode, String homeSubcellId, Integer linkPosition) throws RemoteException {
		log.debug("D90162 : Public unlink - barcode {} homeSubcellId {} Link position {}", barcode, homeSubcellId, linkPosition);
		try {
			return pricerLabelService.unlink(new ESLBarcode(barcode), new Subcell(homeSubcellId), linkPosition, 500).getResultCode().name();
		} catch (LinkError e) {
			return e.getErrorCause().name();
		}
	}

	@Override
	public String unlinkItem(String itemId, String homeSubcellId) throws RemoteException {
		log.debug("D90163 : Public unlinkItem - itemId {} homeSubcellId {}", itemId, homeSubcellId);
		try {
			return pricerLabelService.unlinkItem(new ItemId(itemId), new Subcell(homeSubcellId)).getResultCode().name();
		} catch (LinkError e) {
			return e.getErrorCause().name();
		}
	}

	@Override
	public List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException {
		try {
			return convertBsInfoList(infrastructureService.getAllBasestationInfos());
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52132 : Error when copying properties.", ex);
			throw new RemoteException("Can not get base stations: " + ex.getMessage());
		}
	}

	@Override
	public List<TransceiverInfo_4_7> getTransceivers(String basestationName) throws RemoteException {
		try {
			List<TransceiverInfo> trxInfos = infrastructureService.getTransceivers(new BasestationName(basestationName));
			return convertTranceivers(trxInfos);
		} catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ex) {
			log.error("E52134 : Error when copying properties.", ex);
			throw new RemoteException("Can not get transceivers: " + ex.getMessage());
		}
	}

	@Override
	public List<SubcellInfo_4_7> getAllSubcells() throws RemoteException {
		Set<SubcellInfo> subcells = subcellService.getAllSubcellConfiguration();
		return convertSubcells(subcells);
	}

	@Override
	public int getNoOfESLs(int subset) throws RemoteException {
		return eslSubsetService.getNof(ESLSubset.resolve(subset));
	}

	@Override
	public List<String> getESLs(Limit_4_7 limit, int subset) throws RemoteException {
		Limit l = null;
		if (limit != null) {
			l = new Limit();
			try {
				BeanUtils.copyProperties(l, limit);
			} catch (IllegalAccessException | InvocationTargetException e) {
				log.error("E66005 : Error when copying properties.", e);
				throw new RemoteException("Error when copying properties: " + e.getMessage());
			}
		}
		return eslSubsetService.getSubset(l, ESLSubset.resolve(subset), false).stream().map(ValidESLBarcode::getBarcode).collect(Collectors.toList());
	}

	@Override
	public ESL_4_7 getESL(String barcode) throws RemoteException {
		try {
			ESL esl = pricerLabelService.getESL(new ESLBarcode(barcode));
			return convertEsl(esl);
		} catch (InvalidBarcodeException e) {
			throw new RemoteException("Invalid barcode, message: " + e.getMessage());
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("L65674 : Error when copying properties.", ex);
			throw new RemoteException("Error printing: " + ex.getMessage());
		} catch (UnknownDeviceTypeException e) {
			throw new RemoteException("Unknown Device Type, message: " + e.getMessage());
		}
	}

	@Override
	public SystemVersion_4_7 getSystemVersion() throws RemoteException {
		try {
			SystemVersion_4_7 svPub = new SystemVersion_4_7();
			BeanUtils.copyProperties(svPub, versionUtil.getSystemVersion());
			return svPub;
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52135 : Error when copying properties.", ex);
			throw new RemoteException("Error getting server version: " + ex.getMessage());
		}
	}

	@Override
	public List<VersionEntry_4_7> getServerJarVersions() throws RemoteException {
		List<VersionEntry> vers = versionUtil.getServerJarVersions();
		List<VersionEntry_4_7> result = new ArrayList<VersionEntry_4_7>();
		for (VersionEntry ver : vers) {
			VersionEntry_4_7 ver47 = new VersionEntry_4_7();
			try {
				BeanUtils.copyProperties(ver47, ver);
			} catch (IllegalAccessException | InvocationTargetException e) {
				log.error("L66001 : Error when copying properties.", e);
				throw new RemoteException("Error printing: " + e.getMessage());
			}
			result.add(ver47);
		}
		return result;
	}

	@Override
	public String postImage(String itemId, byte page, byte[] image, int resize, Long updateTime) throws RemoteException {
		try {
			return imageApiService.postImage(itemId == null ? null : itemId, page, image, ResizePolicy.resolve(resize), updateTime).name();
		} catch (ImageUtilsImpl.ImageParseException e) {
			throw new RemoteException("Image Parse error, probably a broken image. Image parse details: " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new RemoteException("ItemId and image must not be null!", e);
		}
	}

	@Override
	public List<ESL_4_7> getLinkedESLs(String itemId) throws RemoteException {
		try {
			List<ESL> esls = pricerLabelService.getLinkedESLs(new ItemId(itemId));
			List<ESL_4_7> result = new ArrayList<ESL_4_7>();
			for (ESL esl : esls) {
				result.add(convertEsl(esl));
			}
			return result;
		} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
			log.error("L65675 : Error when copying properties.", ex);
			throw new RemoteException("Error printing: " + ex.getMessage());
		}
	}

	/**
	 * Turns an internal ESL into its public form, returning null for null input. The bulk copy
	 * handles scalar properties, while item orders and ESL properties are converted separately
	 * because their element types differ between the two models.
	 */
	private ESL_4_7 convertEsl(ESL esl) throws IllegalAccessException, InvocationTargetException {
		if (esl == null) {
			return null;
		}

		ConvertUtilsBean cub = new ConvertUtilsBean();
		// The EnumConverter is registered for int targets so that properties which are int on the
		// public side are produced by this converter when copied.
		cub.register(new EnumConverter(), int.class);
		cub.register(new DateConverter(), Date.class);
		// The roam-info converter is handed this same registry, so nested roam info is converted
		// with the date and enum converters registered here.
		cub.register(new ESLRoamInfoPublicConverter(cub, PublicApiConverter.Version.R4_7), ESLRoamInfo_4_7.class);
		BeanUtilsBean bub = new BeanUtilsBean(cub);

		ESL_4_7 p = new ESL_4_7();
		bub.copyProperties(p, esl);

		// Item orders reuse the registry built above, so any dates or enums inside them are
		// converted the same way as the top-level properties.
		p.setItemOrder(convert(esl.getItemOrder(), cub));
		// ESL properties are rebuilt by hand so that PLLOCATION is reported to 4.7 callers as
		// LOCATIONID.
		p.setEslProperties(convertPropertyValue(esl.getEslProperties()));

		return p;
	}

	@Override
	public int getTotalNumberOfItems() throws RemoteException {
		return itemService.getItemsCount();
	}

	@Override
	public List<GlobalParameter_4_7> getGlobalParameters() throws RemoteException {
		try {
			List<GlobalParameter_4_7> pubGpList = new ArrayList<GlobalParameter_4_7>();
			for (GlobalParameter gp : propertyService.getAllGlobalParameters()) {
				GlobalParameter_4_7 gpPub = new GlobalParameter_4_7();
				BeanUtils.copyProperties(gpPub, gp);
				pubGpList.add(gpPub);
			}
			return pubGpList;
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52138 : Error when copying properties.", ex);
			throw new RemoteException("Error getting global parameters: " + ex.getMessage());
		}
	}

	@Override
	public void setGlobalParameters(List<GlobalParameter_4_7> globalParametersPub) throws RemoteException {
		if (globalParametersPub == null) {
			log.error("L66029 : Parameter List must be specified");
			throw new RemoteException("Parameter List must be specified");
		}
		try {
			List<GlobalParameter> globalParameters = new ArrayList<GlobalParameter>();
			for (GlobalParameter_4_7 gpPub : globalParametersPub) {
				GlobalParameter gp = new GlobalParameter();
				BeanUtils.copyProperties(gp, gpPub);
				globalParameters.add(gp);
			}
			propertyService.setGlobalParameters(globalParameters);
		} catch (ApiConstraintViolationException e) {
			throw new RemoteException(e.getMessage());
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52139 : Error when copying properties.", ex);
			throw new RemoteException("Error setting global parameters: " + ex.getMessage());
		}
	}

	@Override
	public void setGlobalParameter(GlobalParameter_4_7 globalParameterPublic) throws RemoteException {
		if(globalParameterPublic == null) {
			log.error("L66032 : Parameter must be specified");
			throw new RemoteException("Parameter must be specified");
		}

		try {
			GlobalParameter globalParameter = new GlobalParameter();
			BeanUtils.copyProperties(globalParameter, globalParameterPublic);
			propertyService.setProperty(globalParameter.getKey(), globalParameter.getValue());

		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52140 : Error when copying properties.", ex);
			throw new RemoteException("Error setting global parameters: " + ex.getMessage());
		}
	}



	@Override
	public UpdateStatus_4_7 getLastUpdateStatusByFileName(String dataFileName) throws RemoteException {
		try {
			return convert(backOfficeService.getLastUpdateStatusByFileName(dataFileName));
		} catch (IllegalArgumentException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public UpdateStatus_4_7 getUpdateStatus(int fileID) throws RemoteException {
		return convert(backOfficeService.getUpdateStatus(fileID));
	}

	@Override
	public UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException {
		return convert(backOfficeService.getLastUpdateStatus());
	}

	/**
	 * Converts an update status, returning null for null input. Dates are handled by the
	 * registered DateConverter, and the four ESL state lists are converted one element at a time
	 * because their element types differ. A copy failure is reported as a RemoteException.
	 */
	private UpdateStatus_4_7 convert(UpdateStatus internal) throws RemoteException {
		if (internal == null) {
			return null;
		}

		UpdateStatus_4_7 upd47 = new UpdateStatus_4_7();
		try {
			ConvertUtilsBean cub = new ConvertUtilsBean();
			cub.register(new DateConverter(), Date.class);
			BeanUtilsBean bub = new BeanUtilsBean(cub);
			bub.copyProperties(upd47, internal);
			upd47.setEslsInFailState(convertItemEslLinks(internal.getEslsInFailState()));
			upd47.setEslsInWaitingForUpdate(convertItemEslLinks(internal.getEslsInWaitingForUpdate()));
			upd47.setEslsInRoaming(convertItemEslLinks(internal.getEslsInRoaming()));
			upd47.setEslsInSyntaxFailState(convertItemEslLinks(internal.getEslsInSyntaxFailState()));
			return upd47;
		} catch (IllegalAccessException | InvocationTargetException e) {
			log.error("L66002 : Error when copying properties.", e);
			throw new RemoteException("Can not get server status: " + e.getMessage());
		}
	}

	/**
	 * Keeps the outer order, producing one public list per inner list; getItemLinks depends on
	 * this order when it labels each result with its requested item id.
	 */
	private List<ItemESLLinkList_4_7> convert(List<List<ItemESLLink>> links) throws IllegalAccessException, InvocationTargetException {
		List<ItemESLLinkList_4_7> result = new ArrayList<ItemESLLinkList_4_7>(links.size());
		for (List<ItemESLLink> link : links) {
			result.add(new ItemESLLinkList_4_7(convertItemEslLinks(link)));
		}
		return result;
	}

	/**
	 * Presizes the result to the input size and keeps element order; each link is converted on its
	 * own by the ItemESLLink overload.
	 */
	private List<ItemESLLink_4_7> convertItemEslLinks(List<ItemESLLink> links) throws IllegalAccessException, InvocationTargetException {
		List<ItemESLLink_4_7> result = new ArrayList<ItemESLLink_4_7>(links.size());
		for (ItemESLLink link : links) {
			result.add(convert(link));
		}
		return result;
	}

	/**
	 * Converts item orders in sequence, sharing the caller's converter registry across all
	 * elements.
	 */
	private List<ItemOrder_4_7> convert(List<ItemOrder> ios, ConvertUtilsBean cub) throws IllegalAccessException, InvocationTargetException {
		List<ItemOrder_4_7> result = new ArrayList<ItemOrder_4_7>(ios.size());
		for (ItemOrder io : ios) {
			result.add(convert(io, cub));
		}
		return result;
	}

	private ItemOrder_4_7 convert(ItemOrder io, ConvertUtilsBean cub) throws IllegalAccessException, InvocationTargetException {
		// A new BeanUtilsBean wraps the shared registry, so every element sees the same
		// converters.
		BeanUtilsBean bub = new BeanUtilsBean(cub);
		ItemOrder_4_7 io47 = new ItemOrder_4_7();
		bub.copyProperties(io47, io);
		return io47;
	}

	/**
	 * After the bulk copy, the item ids are added one at a time through addItemId, building the
	 * public collection from the internal one.
	 */
	private ItemESLLink_4_7 convert(ItemESLLink link) throws IllegalAccessException, InvocationTargetException {
		ItemESLLink_4_7 link47 = new ItemESLLink_4_7();
		BeanUtils.copyProperties(link47, link);
		link.getItemId().forEach(link47::addItemId);
		return link47;
	}

	@Override
	public BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException {
		try {
			BasicServerStatus_4_7 bss = new BasicServerStatus_4_7();
			BeanUtils.copyProperties(bss, basicServerStatusService.getBasicServerStatus());
			return bss;
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52141 : Error when copying properties.", ex);
			throw new RemoteException("Can not get server status: " + ex.getMessage());
		}
	}

	@Override
	public List<String> getReportNames(boolean all) throws RemoteException {
		return reportSubsystem.getReportNames();
	}

	@Override
	public String generateReportUsingDefaultLocale(String name) throws RemoteException {
		try {
			return reportSubsystem.generateReportUsingDefaultLocale(name);
		} catch (Exception e) {
			log.warn("L65330 : Error genereting report, reason: " + e.getMessage(), e);
			throw new RemoteException("Error genereting report, reason: " + e.getMessage(), e);
		}
	}

	@Override
	public String deleteItem(String itemId) throws RemoteException {
		try {
			return itemService.deleteItem(new ItemId(itemId), true).name();
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public Item_4_7 getItem(String itemId) throws RemoteException {
		try {
			return convertItem(itemService.getItemAcceptingNull(new ItemId(itemId)));
		} catch (IllegalArgumentException e) {
			throw new RemoteException(e.getMessage(), e);
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52142 : Error when copying properties.", ex);
			throw new RemoteException("Can not get item: " + ex.getMessage());
		}
	}

	@Override
	public List<Item_4_7> getItems(List<String> itemIds) throws RemoteException {
		if (itemIds == null) {
			log.error("L66049 : itemIds must be specified");
			throw new RemoteException("itemIds must be specified");
		}
		List<ItemId> itemIdList = new ArrayList<>(itemIds.size());
		itemIdList.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));
		try {
			return convertItemList(itemService.getItems(itemIdList));
		} catch (IllegalArgumentException e) {
			throw new RemoteException(e.getMessage(), e);
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52143 : Error when copying properties.", ex);
			throw new RemoteException("Can not get item: " + ex.getMessage());
		}
	}

	@Override
	public List<Item_4_7> getItemRange(Limit_4_7 limit) throws RemoteException {
		if (limit == null) {
			log.error("L52187 : Limit must be specified");
			throw new RemoteException("Limit must be specified");
		}
		try {
			return convertItemList(itemService.getItems(limit.getFirstElement(), limit.getNumberOfElements()));
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52144 : Error when copying properties.", ex);
			throw new RemoteException("Can not get item: " + ex.getMessage());
		}
	}

	@Override
	public List<ItemESLLink_4_7> getAllLinks(Limit_4_7 limit) throws RemoteException {
		if (limit == null) {
			log.error("L66041 : Limit must be specified");
			throw new RemoteException("Limit must be specified");
		}
		try {
			Limit l = new Limit();
			BeanUtils.copyProperties(l, limit);
			return convertItemEslLinks(pricerLabelService.getAllLinks(l));
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52145 : Error when copying properties.", ex);
			throw new RemoteException("Error getting links: " + ex.getMessage());
		}
	}

	@Override
	public List<ItemESLLinkList_4_7> getItemLinks(List<String> itemIds) throws RemoteException {
		if (itemIds == null) {
			log.error("L66043 : itemIds must be specified");
			throw new RemoteException("itemIds must be specified");
		}
		try {
			List<ItemId> itemIdList = new ArrayList<>(itemIds.size());
			itemIdList.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));
			List<ItemESLLinkList_4_7> ret = convert(pricerLabelService.getItemLinks(itemIdList));
			Iterator<String> it1 = itemIds.iterator(); Iterator<ItemESLLinkList_4_7> it2 = ret.iterator();
			while (it1.hasNext() && it2.hasNext()) {
				it2.next().setItemId(it1.next());
			}
			return ret;
		} catch (IllegalArgumentException e) {
			log.error("L45037 : Error getting links", e);
			throw new RemoteException("Error getting links: " + e.getMessage());
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52146 : Error when copying properties.", ex);
			throw new RemoteException("Error getting links: " + ex.getMessage());
		}
	}

	@Override
	public void forceUpdateAll() throws RemoteException {
		pricerLabelService.forceUpdateAll(TransmissionPriority.Update);
	}

	@Override
	public void forceUpdate(Collection<String> barcodes) throws RemoteException {
		if(barcodes == null) {
			log.error("L66045 : barcodes must be specified");
			throw new RemoteException("barcodes must be specified");
		}
		try {
			Collection<ESLBarcode> converted = barcodes.stream().map(ESLBarcode::new).collect(Collectors.toCollection(ArrayList::new));
			pricerLabelService.forceUpdate(converted);
		} catch (InvalidBarcodeException e) {
			throw new RemoteException("Invalid barcode, message: " + e.getMessage());
		} catch (UnknownDeviceTypeException e) {
			throw new RemoteException("Unknown device type, message: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public String updateItems(List<Item_4_7> pubItems) throws RemoteException {
		log.debug("D90166 : Public updateItems - List of Items {} ", pubItems);
		List<Item> items = new ArrayList<>(pubItems.size());
		for (Item_4_7 item : pubItems) {
			try {
				if (item == null)
					continue;
				// A RemoteException from convertItem, such as a property with neither name nor
				// number, is not caught here and goes straight back to the caller.
				items.add(convertItem(item));
			} catch (IllegalAccessException | InvocationTargetException ex) {
				log.error("L52202 : Failed to convert items for update.", ex);
				throw new RemoteException("Failed to update items" + ex.getMessage());

			}
		}

		try {
			return backOfficeService.updateItems(items, BackOfficeCommandSource.API).getUpdateId().toString();
		} catch (Exception ex) {
			log.error("L52201 : Failed to create PFI item update.", ex);
			throw new RemoteException("Failed to update items.");
		}
	}

	@Override
	public String updateEslProperties(List<ESL_4_7> pubEsls) throws RemoteException {
		log.debug("D90165 : Public updateEslProperties - List of Esl's {} ", pubEsls);

		List<ESL> esls = new ArrayList<ESL>(pubEsls.size());
		for (ESL_4_7 esl : pubEsls) {
			if (esl == null)
				continue;

			esls.add(convertEsl(esl));
		}

		try {
			return backOfficeService.updateEslProperties(esls);
		} catch (InvalidBarcodeException e) {
			throw new RemoteException("Invalid barcode.");
		} catch (UnknownDeviceTypeException e) {
			throw new RemoteException("Unknown device type.");
		}
	}

	@Override
	public List<ESLModel_4_7> getEslModels() throws RemoteException {
		List<ESLModel_4_7> models = new ArrayList<>();
		for (ESLModel model : eslConfigService.getAllModelsIncludingDisabled()) {
			List<ESLType_4_7> types = new ArrayList<>();
			for (ESLType t : model.getProduct().getConnectedEslTypesImmutable()) {
				EslDriverType driverType = t.getDriverType();
				Dimension_4_7 dmScreenSize = null;
				if (driverType.getDisplayType() == EslDisplayType.DM ) {
					dmScreenSize = new Dimension_4_7(driverType.getDMScreenSize().width, driverType.getDMScreenSize().height);
				}
				Dimension_4_7 overlaySize = null;
				// The same containsViewForIPF check also sets the model's overlay flag below,
				// which keeps that flag and the per-type overlay sizes consistent.
				if (model.containsViewForIPF(ViewType.OVERLAY, null)) {
					overlaySize = new Dimension_4_7(driverType.getOverlaySize().width, driverType.getOverlaySize().height);
				}
				types.add(new ESLType_4_7(driverType.getName(), driverType.getType(), driverType.getArticle(), driverType.getDisplayType().name(),
						dmScreenSize, overlaySize));
			}
			models.add(new ESLModel_4_7(
					model.getId().getId(),
					model.getName(),
					model.isDefault(),
					model.isDisabled(),
					model.isMultiItem(),
					model.getItemPositions(),
					model.containsViewForIPF(ViewType.OVERLAY, null),
					types));
		}
		return models;
	}

	@Override
	public List<Poster_4_7> getAllPosters() throws RemoteException {
		List<Poster_4_7> posters = new ArrayList<>();
		for (PosterConfiguration poster : posterConfigurationService.getAllPosterConfigurations()) {
			ConfigId modelId;
			try {
				modelId = pricerLabelService.getModelIdForLinkedESL(new ValidESLBarcode(poster.getHwid().getBarcode()));
			} catch (InvalidBarcodeException | UnknownDeviceTypeException ex) {
				continue;
			}
			String template = null;
			if (modelId != null) {
				template = eslConfigService.getModel(modelId).getName();
			}
			posters.add(new Poster_4_7(
					poster.getHwid().getBarcode(),
					poster.getAlias(),
					template,
					poster.getStatus().name()));
		}
		return posters;
	}

	@Override
	public Poster_4_7 getPoster(String posterId) throws RemoteException {
		try {
			PosterConfiguration poster = posterConfigurationService.getPosterConfiguration(new ESLBarcode(posterId));
			if (poster == null) {
				return null;
			}
			ConfigId modelId;
			try {
				modelId = pricerLabelService.getModelIdForLinkedESL(new ValidESLBarcode(poster.getHwid().getBarcode()));
			} catch (InvalidBarcodeException ex) {
				return null;
			}
			String template = null;
			if (modelId != null) {
				template = eslConfigService.getModel(modelId).getName();
			}
			return new Poster_4_7(
					poster.getHwid().getBarcode(),
					poster.getAlias(),
					template,
					poster.getStatus().name());
		} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
			throw new RemoteException("Invalid poster id.");
		}
	}

	@Override
	public List<PosterItem_4_7> getPosterItems(String posterId) throws RemoteException {
		try {
			List<PosterItem_4_7> items = new ArrayList<>();
			for (PosterItem item : posterService.getPosterItems(new ESLBarcode(posterId))) {
				items.add(new PosterItem_4_7(item.getItemId(), item.isVisible()));
			}
			return items;
		} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
			throw new RemoteException("Invalid poster id.");
		}
	}

	@Override
	public void setPosterItems(String posterId, List<PosterItem_4_7> items) throws RemoteException {
		if (items == null) {
			throw new RemoteException("Invalid item list.");
		}
		try {
			List<PosterItem> posterItems = new ArrayList<>(items.size());
			for (PosterItem_4_7 item : items) {
				if (item.getItemId() == null) {
					throw new RemoteException("Invalid item id.");
				}
				PosterItem posterItem = new PosterItem();
				posterItem.setItemId(item.getItemId());
				posterItem.setVisible(item.isVisible());
				posterItem.setPosterId(posterId);

				posterItems.add(posterItem);
			}

			pricerLabelService.updatePosterItems(posterItems, new ESLBarcode(posterId), null);
		} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
			throw new RemoteException("Invalid poster id.");
		} catch (LinkError linkError) {
			throw new RemoteException("Poster link error", linkError);
		}
	}

	@Override
	public PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(String templateName) throws RemoteException {
		PosterTemplate template = posterService.getPosterTemplateConfiguration(templateName);
		if (template == null) {
			return null;
		}
		return new PosterTemplateConfiguration_4_7(
				template.getName(),
				template.getNumberOfItems());
	}

	@Override
	public List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException {
		List<PrcConfiguration_4_7> backupConfigurations = new ArrayList<>();
		for (PricerPrcConfiguration prcc : prcService.getPrcConfigurations(null)) {
			backupConfigurations.add(new PrcConfiguration_4_7(prcc.getName(), prcc.getDescription(), prcc.getType().name()));
		}
		return backupConfigurations;
	}

	@Override
	public String generatePrc(PrcConfiguration_4_7 configuration) throws RemoteException {
		PricerPrcConfiguration cfg = getPricerPrcConfiguration(configuration);

		return prcService.generatePrc(cfg, true).getName();
	}

	/**
	 * Looks the configuration up by a linear scan with case-sensitive String.equals, taking the
	 * first match; for example "Daily" does not match a stored "daily". A null configuration, a
	 * null name or no match at all becomes a RemoteException.
	 */
	private PricerPrcConfiguration getPricerPrcConfiguration(PrcConfiguration_4_7 configuration) throws RemoteException {
		if (configuration == null || configuration.getName() == null) {
			throw new RemoteException("Configuration or its name cannot be null!");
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
		return prcService.getStatus(name).name();
	}

	@Override
	public byte[] getPrcFile(String name) throws RemoteException {
		return prcService.getPrcFile(name);
	}

	@Override
	public int savePrintBatch(PrintBatch_4_7 pubBatch) throws RemoteException {
		if (pubBatch == null) {
			log.error("L66027 : PrintBatch must be specified");
			throw new RemoteException("PrintBatch must be specified");
		}
		try {
			PrintBatch b = convertPrintBatch(pubBatch);
			return stickersService.savePrintBatch(b);
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52137 : Error when copying properties.", ex);
			throw new RemoteException("Error saving print batch: " + ex.getMessage());
		} catch (PrintStickersException e) {
			log.error("E45067 : Error saving print batch");
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public void deletePrintBatch(int batchId) throws RemoteException {
		stickersService.deletePrintBatches(Collections.singletonList(batchId));
	}

	@Override
	public void printByBatchId(int batchId, String printerName, String hostname) throws RemoteException {
		log.debug("D90167 : Public printByBatchId - batchId {} printerName {} hostname {}", batchId, printerName, hostname);
		PrintBatch batch = new PrintBatch(batchId, null, hostname, printerName, 0, null, null);
		try {
			stickersService.printStickers(batch, false);
		} catch (PrintStickersException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public void print(PrintBatch_4_7 pubBatch, String printerName, String hostname) throws RemoteException {
		if (pubBatch == null) {
			log.error("L66026 : PrintBatch must be specified");
			throw new RemoteException("PrintBatch must be specified");
		}
		log.debug("D90164 : Public print - PrintBatch {} printerName {} hostname {}", pubBatch, printerName, hostname);
		try {
			PrintBatch b = convertPrintBatch(pubBatch);
			b.setHostName(hostname);
			b.setPrinterName(printerName);
			stickersService.printStickers(b, false);
		} catch (IllegalAccessException | InvocationTargetException ex) {
			log.error("E52136 : Error when copying properties.", ex);
			throw new RemoteException("Error printing: " + ex.getMessage());
		} catch (PrintStickersException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public PrintBatch_4_7 getPrintBatch(int batchId) throws RemoteException {
		PrintBatch pb = stickersService.getPrintBatch(batchId);
		return convertPrintBatch(pb);
	}

	@Override
	public List<PrintBatch_4_7> getAllPrintBatches() throws RemoteException {
		return stickersService.getAllPrintBatches().stream().map(this::convertPrintBatch).collect(Collectors.toList());
	}

	@Override
	public List<String> getAllPrinters() throws RemoteException {
		return printerConfigService.getPrinterNames();
	}

	@Override
	public boolean createPfiBackup(boolean includeItems, boolean includeLinks) throws RemoteException {
		try {
			return pfiBackupService.createPfiBackup(includeItems, includeLinks);
		} catch (Exception e) {
			log.warn("L52220 : Pfi backup failed.", e);
			throw new RemoteException("Pfi backup failed, " + e.getMessage());
		}
	}

	@Override
	public String getPfiBackupStatus() throws RemoteException {
		try {
			return pfiBackupService.getStatus();
		} catch (Exception e) {
			log.warn("L52221 : Pfi backup status failed.", e);
			throw new RemoteException("Get pfi backup status failed, " + e.getMessage());
		}
	}

	/**
	 * Top-level fields are copied first with the default converters. When requests are present,
	 * each one is copied again through a registry that knows ItemId and ConfigId, and the rebuilt
	 * list replaces whatever the first copy set on the batch.
	 */
	private PrintBatch convertPrintBatch(PrintBatch_4_7 pubBatch) throws IllegalAccessException, InvocationTargetException {
		PrintBatch b = new PrintBatch();
		BeanUtils.copyProperties(b, pubBatch);
		ConvertUtilsBean cub = new ConvertUtilsBean();
		cub.register(new ItemIdConverter(), ItemId.class);
		cub.register(new ConfigIdConverter(), ConfigId.class);
		BeanUtilsBean bub = new BeanUtilsBean(cub);

		if (pubBatch.getRequests() != null) {
			List<PrintRequest> l = new ArrayList<PrintRequest>();
			for (PrintRequest_4_7 pubReq : pubBatch.getRequests()) {
				PrintRequest r = new PrintRequest();
				bub.copyProperties(r, pubReq);
				l.add(r);
			}
			b.setRequests(l);
		}
		return b;
	}

	/**
	 * One registry with a DateConverter is shared across all base stations, and input order is
	 * kept.
	 */
	private List<BaseStationInfo_4_7> convertBsInfoList(List<BasestationInfo> basestations) throws IllegalAccessException, InvocationTargetException {
		ConvertUtilsBean cub = new ConvertUtilsBean();
		cub.register(new DateConverter(), Date.class);
		BeanUtilsBean bub = new BeanUtilsBean(cub);

		List<BaseStationInfo_4_7> l = new ArrayList<BaseStationInfo_4_7>();

		for (BasestationInfo bsInfo : basestations) {
			BaseStationInfo_4_7 bsInfoPublic = new BaseStationInfo_4_7();

			bub.copyProperties(bsInfoPublic, bsInfo);
			l.add(bsInfoPublic);
		}

		return l;
	}

	/**
	 * The default String converter is removed before the TransceiverStringConverter is registered,
	 * so every String-typed target property in these copies goes through it, including fields
	 * converted from non-String sources.
	 */
	private List<TransceiverInfo_4_7> convertTranceivers(List<TransceiverInfo> trxInfos) throws IllegalAccessException, InvocationTargetException {
		ConvertUtilsBean cub = new ConvertUtilsBean();
		cub.deregister(String.class);
		cub.register(new DateConverter(), Date.class);
		cub.register(new TransceiverStringConverter(), String.class);
		BeanUtilsBean bub = new BeanUtilsBean(cub);

		List<TransceiverInfo_4_7> l = new ArrayList<TransceiverInfo_4_7>();

		for (TransceiverInfo trx : trxInfos) {
			TransceiverInfo_4_7 trxPublic = new TransceiverInfo_4_7();

			bub.copyProperties(trxPublic, trx);
			l.add(trxPublic);
		}

		return l;
	}

	/**
	 * Converts an internal item, returning null for null input. Each property is emitted with
	 * PLLOCATION renamed to LOCATIONID, then every SIC number is appended as its own value under
	 * the default SIC_NUMBER id, so two SIC numbers produce two extra entries with the same id.
	 */
	private Item_4_7 convertItem(Item item) throws IllegalAccessException, InvocationTargetException {
		if (item == null) {
			return null;
		}

		// The list is presized to the property count only; the appended SIC entries simply grow
		// it.
		List<PropertyValue_4_7> propPub = new ArrayList<PropertyValue_4_7>(item.getItemProperties().size());

		for (ItemPropertyValue ip : item.getItemProperties().values()) {
			PropertyValue_4_7 ipPub = new PropertyValue_4_7(
					new PropertyId_4_7(returnNamePreservingR47Behavior(ip.getName().getName()), ip.getNumber()),
					ip.getValue()
			);
			propPub.add(ipPub);
		}

		if(item.getSicList() != null) {
			ItemPropertyId sicID = SystemDefinedItemProperty.SIC_NUMBER.getDefaultItemPropertyId();

			for (String sicNumber : item.getSicList()) {
				PropertyValue_4_7 ipPub = new PropertyValue_4_7(
					new PropertyId_4_7(sicID.getName(), sicID.getNumber()), sicNumber
				);
				propPub.add(ipPub);
			}
		}

		return new Item_4_7(item.getItemId().getItemId(), propPub);

	}

	/**
	 * Builds an internal item keyed by property name, renaming LOCATIONID to PLLOCATION. A missing
	 * name is looked up from the property number through the item property service, and a property
	 * with neither name nor number rejects the item. Because the map is keyed by name, a repeated
	 * name keeps only the last value.
	 */
	private Item convertItem(Item_4_7 itemPub) throws IllegalAccessException, InvocationTargetException, RemoteException {

		Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<>();

		for (PropertyValue_4_7 itemPropertyPub : itemPub.getItemProperties()) {
			String name = saveNamePreservingR47Behavior(itemPropertyPub.getId().getName());
			if (name == null) {
				if (itemPropertyPub.getId().getNumber() == null) {
					log.warn("L67150 : Both Name and number cannot be null.");
					throw new RemoteException("Unable to update item. Both Name and number cannot be null.");
				}
				name = itemPropertyService.getProperty(itemPropertyPub.getId().getNumber()).getId().getName();
			}

			ItemPropertyName propName = new ItemPropertyName(name);

			properties.put(propName,
				new ItemPropertyValue(propName, itemPropertyPub.getId().getNumber(), itemPropertyPub.getValue())
			);
		}

		// The third constructor argument is null, so no SIC list is set on items converted from
		// the public form.
		return new Item(new ItemId(itemPub.getItemId()), properties, null);

	}

	/**
	 * Null results from convertItem, which occur only for null input items, are dropped, so the
	 * output can be shorter than the input.
	 */
	private List<Item_4_7> convertItemList(List<Item> items) throws IllegalAccessException, InvocationTargetException {
		List<Item_4_7> itemPubList = new ArrayList<>(items.size());
		for (Item item : items) {
			Item_4_7 item4_7 = convertItem(item);
			if (item4_7 != null) {
				itemPubList.add(item4_7);
			}
		}
		return itemPubList;
	}

	/**
	 * Only the barcode and the ESL properties are carried over; any other public ESL field is
	 * ignored on the way in.
	 */
	private ESL convertEsl(ESL_4_7 eslPub) {
		ESL esl = new ESL();
		esl.setBarcode(eslPub.getBarcode());
		esl.setEslProperties(convertPropertyValue_4_7(eslPub.getEslProperties()));

		return esl;

	}

	/**
	 * Names pass through saveNamePreservingR47Behavior, and numbers and values are copied
	 * unchanged in the same order.
	 */
	private List<PropertyValue> convertPropertyValue_4_7(List<PropertyValue_4_7> pubProps) {

		List<PropertyValue> result = new ArrayList<>();
		for (PropertyValue_4_7 pubProp : pubProps) {
			result.add(new PropertyValue(new PropertyId(saveNamePreservingR47Behavior(pubProp.getId().getName()), pubProp.getId().getNumber()), pubProp.getValue()));
		}
		return result;
	}

	/**
	 * The reverse of convertPropertyValue_4_7: names pass through returnNamePreservingR47Behavior.
	 */
	private List<PropertyValue_4_7> convertPropertyValue(List<PropertyValue> pubProps) {

		List<PropertyValue_4_7> result = new ArrayList<>();
		for (PropertyValue pubProp : pubProps) {
			result.add(new PropertyValue_4_7(new PropertyId_4_7(returnNamePreservingR47Behavior(pubProp.getId().getName()), pubProp.getId().getNumber()), pubProp.getValue()));
		}
		return result;
	}

	/**
	 * Indexes every transceiver of every base station under the base station name followed by its
	 * address, then looks up each subcell transceiver by base station name, port, ":" and cable
	 * index. For base station "BS1", port 2 and cable 0, the key is "BS12:0". A lookup that finds
	 * nothing adds null to the subcell's list.
	 */
	private List<SubcellInfo_4_7> convertSubcells(Set<SubcellInfo> subcells) throws RemoteException {
		List<SubcellInfo_4_7> pubSubcells = new ArrayList<SubcellInfo_4_7>(subcells.size());
		Map<String, TransceiverInfo_4_7> transceivers = new HashMap<>();
		for (BasestationInfo bs : infrastructureService.getAllBasestationInfos()) {
			// Uses the public getTransceivers, so a conversion failure there surfaces as a
			// RemoteException from this method.
			for (TransceiverInfo_4_7 trx : this.getTransceivers(bs.getName().getName())) {
				transceivers.put(bs.getName().getName() + trx.getAddress(), trx);
			}
		}
		for (SubcellInfo subcellInfo : subcells) {
			List<TransceiverInfo_4_7> trxs = new ArrayList<>();
			for (TrxProperties trx : subcellInfo.getTrxSet()) {
				trxs.add(transceivers.get(subcellInfo.getBSName() + trx.getAddress().getPortNo() + ":" + trx.getAddress().getCableIndex()));
			}
			pubSubcells.add(new SubcellInfo_4_7(
					subcellInfo.getSubcellID(),
					subcellInfo.getSubcellAlias(),
					subcellInfo.getBSName(),
					subcellInfo.isBackOffice(),
					subcellInfo.getMode() != SubcellState.ENABLED,
					trxs));
		}
		return pubSubcells;
	}

	/**
	 * Returns null for null input; each request is reduced to its item id string, model id and
	 * number of copies.
	 */
	private PrintBatch_4_7 convertPrintBatch(PrintBatch pb) {
		if (pb == null) {
			return null;
		}

		List<PrintRequest_4_7> pubPrintRequests = new ArrayList<>(pb.getRequests().size());
		for (PrintRequest printRequest : pb.getRequests()) {
			pubPrintRequests.add(new PrintRequest_4_7(printRequest.getItemId().getItemId(), printRequest.getModelId().getId(), printRequest.getNumOfCopies()));
		}

		return new PrintBatch_4_7(pb.getBatchId(), pb.getBatchName(), pb.getUserID(), pubPrintRequests);
	}

	@Override
	public void refreshAllLabels() throws RemoteException {
		pricerLabelService.refreshAllLabels(true);
	}

	@Override
	public void refreshLabels(Collection<String> barcodes) throws RemoteException {
		if (barcodes == null) {
			log.error("L52222 : Barcodes must be specified");
			throw new RemoteException("Barcodes must be specified");
		}
		Collection<ValidESLBarcode> validESLBarcodes = new ArrayList<>(barcodes.size());
		try {
			for (String barcode : barcodes) {
				validESLBarcodes.add(new ValidESLBarcode(barcode));
			}
			pricerLabelService.refreshLinkedPLsByBarcodes(validESLBarcodes);
		} catch (InvalidBarcodeException ex) {
			throw new RemoteException(ex.getMessage());
		}
	}

	@Override
	public void refreshLinkedLabels(Collection<String> items) throws RemoteException {
		if (items == null) {
			log.error("L52223 : ItemIds must be specified");
			throw new RemoteException("ItemIds must be specified");
		}
		Collection<ItemId> itemIds = new ArrayList<>(items.size());
		itemIds.addAll(items.stream().map(ItemId::new).collect(Collectors.toList()));
		pricerLabelService.refreshLinkedPLsByItemIds(itemIds);
	}

	@Override
	public byte[] getPfiBackup() throws RemoteException {
		return pfiBackupService.getLastBackupFileData();
	}

	@Override
	public List<PropertyId_4_7> getAllEslPropertyIds() throws RemoteException {
		return getProp47(itemPropertyService.getProperties(), ItemPropertyId.ItemPropertySourceType.LABEL);
	}

	/**
	 * Filters by exact source type, then maps each name through returnNamePreservingR47Behavior
	 * and keeps its number, in the order the service returned them.
	 */
	private List<PropertyId_4_7> getProp47(List<ItemProperty> itemProps, ItemPropertyId.ItemPropertySourceType type) throws RemoteException {
		List<PropertyId_4_7> result = new ArrayList<>(itemProps.size());
		for (ItemProperty prop : itemProps) {
			if (prop.getId().getSourceType() == type) {
				result.add(new PropertyId_4_7(returnNamePreservingR47Behavior(prop.getId().getName()), prop.getId().getNumber()));
			}
		}

		return result;
	}

	/**
	 * Matches LOCATIONID case-insensitively and maps it to PLLOCATION, so "locationId" becomes
	 * "PLLOCATION". Any other name, including null, is returned unchanged; convertItem relies on
	 * that null passing through so it can detect a missing name.
	 */
	private String saveNamePreservingR47Behavior(String name) {
		if (PlLocation47.LOCATIONID.name().equalsIgnoreCase(name)) {
			return PlLocation47.PLLOCATION.name();
		}

		return name;
	}

	/**
	 * Mirror of saveNamePreservingR47Behavior: any casing of PLLOCATION becomes "LOCATIONID", so a
	 * round trip normalises the casing to upper case.
	 */
	private String returnNamePreservingR47Behavior(String name) {
		if (PlLocation47.PLLOCATION.name().equalsIgnoreCase(name)) {
			return PlLocation47.LOCATIONID.name();
		}

		return name;
	}

	/**
	 * Only the constant names are used, as the two spellings of the location property that the
	 * rename methods swap.
	 */
	public enum PlLocation47 {
		PLLOCATION,
		LOCATIONID
	}

	@Override
	public List<PropertyId_4_7> getAllItemPropertyIds() throws RemoteException {
		return getProp47(itemPropertyService.getProperties(), ItemPropertyId.ItemPropertySourceType.ITEM);
	}
}
