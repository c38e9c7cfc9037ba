/*
 * Gathers the server's subsystems behind one argument-free getter each, so a web application
 * reaches every service through a single object instead of looking each one up; the tests reach
 * the same services through the PublicServicesImpl bean. The interface holds no state and sets no
 * call order: which instance each getter returns, and whether calls share it, is left to the
 * implementing bean. Only getVersionUtil returns an ...Internal type.
 */
package se.tortevio.webcontainer;

import se.tortevio.basesupport.file.FileService;
import se.tortevio.bootloader.diagnostics.DiagnosticsService;
import se.tortevio.dbaccess.PRCHistoryGenerator;
import se.tortevio.dbaccess.util.SystemParameter;
import se.tortevio.esl.articlegroups.ArticleGroupService;
import se.tortevio.esl.backoffice.BackOfficeService;
import se.tortevio.esl.backoffice.BackOfficeStatisticsService;
import se.tortevio.esl.backoffice.picklist.PickListService;
import se.tortevio.esl.cloud.CloudApiService;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.enterprise_server.EnterpriseServerConfigurationService;
import se.tortevio.esl.geo.GeoStoreService;
import se.tortevio.esl.imageapi.ImageApiService;
import se.tortevio.esl.item.ItemService;
import se.tortevio.esl.item.itemproperty.ItemPropertyService;
import se.tortevio.esl.security.EslSecurityService;
import se.tortevio.esl.server.BasicServerStatusService;
import se.tortevio.esl.server.ServerAlertService;
import se.tortevio.esl.server.ServerStatusService;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.esl.usermanagement.DomainConfigurationService;
import se.tortevio.esl.usermanagement.GroupService;
import se.tortevio.esl.usermanagement.PermissionService;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.global.ServerPropertyService;
import se.tortevio.infrastructure.InfrastructureService;
import se.tortevio.infrastructure.basestation.BasestationProxy;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.license.LicenseService;
import se.tortevio.merchandising.MerchandisingListService;
import se.tortevio.pda.PDAConfigurationService;
import se.tortevio.plframetransmission.SubcellService;
import se.tortevio.plframetransmission.TransmissionRequestService;
import se.tortevio.poster.PosterConfigurationService;
import se.tortevio.poster.PosterService;
import se.tortevio.prc_new.PrcService;
import se.tortevio.pricerlabel.ESLSubsetService;
import se.tortevio.pricerlabel.ServerActivityService;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationService;
import se.tortevio.pricerlabel.service.PricerLabelImageService;
import se.tortevio.pricerlabel.service.PricerLabelService;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.printstickers.PrinterConfigurationService;
import se.tortevio.printstickers.StickersService;
import se.tortevio.report.ReportSubsystem;
import se.tortevio.resources.ResourceService;
import se.tortevio.search.SearchService;
import se.tortevio.statistics.StatisticsService;
import se.tortevio.status.StatusReportDetail;
import se.tortevio.storeinformation.StoreInformationService;
import se.tortevio.systembackup.pfi.PfiBackupService;
import se.tortevio.tasktolight.TaskToLightService;
import se.tortevio.textfileadaptor.TextAdaptorSubsystem;
import se.tortevio.util.ItemIdModifier;
import se.tortevio.util.VersionUtilInternal;
import se.tortevio.webserver.PageConfigurationService;
import se.tortevio.webserver.UiConfigurationService;

/**
 * The services handed to the web applications. WebContainer binds the single bean of this type
 * into each web application's JNDI scope.
 */
public interface PublicServices {

	/**
	 * Typed as InfrastructureService; the tests add and remove base stations through the
	 * InfrastructureServiceInternal bean instead.
	 */
	InfrastructureService getInfraService();

	TransmissionRequestService getTransmissionRequestService();

	/**
	 * TestLabels links labels through this service: link returns a status id, getLinkStatus is
	 * polled until SUCCESS, and getESL reads a label's state, null once unlinked.
	 */
	PricerLabelService getPricerLabelService();

	ESLConfigurationService getConfigService();

	/**
	 * The SubcellService type that StandInBasestation.close uses to delete a subcell, whose id is
	 * the station name followed by "01".
	 */
	SubcellService getSubcellService();

	PickListService getPickListService();

	BasicServerStatusService getBasicServerStatusService();

	ReportSubsystem getReportSubsystem();

	StickersService getStickersService();

	PrinterConfigurationService getPrinterConfigurationService();

	/**
	 * The only getter typed with an ...Internal interface; the plain VersionUtil offers
	 * getSystemVersion alone.
	 */
	VersionUtilInternal getVersionUtil();

	StatusReportDetail getStatusReportDetail();

	PRCHistoryGenerator getPrcHistoryGenerator();

	BasestationProxy getBasestationProxy();

	JobScheduler getJobScheduler();

	PDAConfigurationService getPdaConfigurationService();

	PricerLabelImageService getPlImageService();

	/**
	 * TestLabels calls getItem here and treats null as a missing item that must be created before
	 * a label is linked to it.
	 */
	ItemService getItemService();

	TextAdaptorSubsystem getTextAdaptorSubsystem();

	/**
	 * When getItem found nothing, TestLabels creates the item by calling updateItem with a column
	 * map that holds only ITEM_NAME.
	 */
	BackOfficeService getBackOfficeService();

	ItemPropertyService getItemPropertyService();

	DeviceCapabilityReader getDeviceCapabilityReader();

	PosterConfigurationService getPosterConfigurationService();

	StoreInformationService getStoreInformationService();

	SystemParameter getSystemParameter();

	CloudApiService getCloudApiService();

	ESLSubsetService getEslSubsetService();

	/**
	 * Typed as LicenseService; PartnerApiGateTest checks partner API features through the
	 * LicenseServiceInternal bean.
	 */
	LicenseService getLicenseService();

	TaskToLightService getTaskToLightService();

	MerchandisingListService getMerchandisingListService();

	PosterService getPosterService();

	ArticleGroupService getArticleGroupService();

	PfiBackupService getPfiBackupService();

	/**
	 * Typed as UiConfigurationService, so callers get saving, database entities and item-id rules,
	 * but not importFromInputStream or the per-enum lookup, which only
	 * UiConfigurationServiceInternal declares.
	 */
	UiConfigurationService getUiConfigurationService();

	PrcService getPrcService();

	ResourceService getResourceService();

	SearchService getSearchService();

	/**
	 * Typed as DiagnosticsService; DiagnosticsServiceTest generates and cleans dumps through the
	 * DiagnosticsServiceInternal bean.
	 */
	DiagnosticsService getDiagnosticsService();

	BackOfficeStatisticsService getBackOfficeStatisticsService();

	ServerStatusService getServerStatusService();

	FileService getFileService();

	/**
	 * Typed as PageConfigurationService; the Internal variant declares nothing more, so this type
	 * already carries both the read and the save.
	 */
	PageConfigurationService getPageConfigService();

	ServerAlertService getAlertService();

	GeoStoreService getGeoStoreService();

	StatisticsService getStatisticsService();

	EslSecurityService getEslSecurityService();

	ServerPropertyService getServerPropertyService();

	IrCloudPositionService getIrCloudPositionService();

	PricerLabelFingerprintCalibrationService getPricerLabelFingerprintCalibrationService();

	UserService getUserService();

	GroupService getGroupService();

	PermissionService getPermissionService();

	DomainConfigurationService getDomainConfigurationService();

	ServiceWrapperService getServiceWrapperService();

	ItemIdModifier getItemIdModifier();

	EnterpriseServerConfigurationService getEnterpriseServerConfigurationService();

	ImageApiService getImageApiService();

	PricerLabelValidationService getPricerLabelValidationService();

	ServerActivityService getServerActivityService();
}
