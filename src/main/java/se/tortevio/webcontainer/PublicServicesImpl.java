/*
 * Gathers many independent server services into one Spring bean, so a caller can receive this
 * single object and reach any of those services through its getters. The bean holds no logic of
 * its own. Spring builds it once through the Lombok-generated constructor, which takes one
 * argument per final field. Lombok's class-level getter then returns each injected reference
 * unchanged, so everyone who uses this bean shares the same service instances. There is no
 * call-order requirement beyond construction, because every field is fixed at that point.
 */
package se.tortevio.webcontainer;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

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
 * The bean is registered under the explicit name "PublicServices" rather than the default derived
 * from the class name, so lookups by name must use that string. The names in the
 * constructor-properties list are matched to constructor parameters by position. Lombok orders
 * those parameters by field declaration order, so the list and the field order must stay aligned.
 * For example, pageConfigService is the 42nd field and "pageConfigService" is the 42nd name.
 * Inserting a field without inserting its name at the same position shifts every later name onto
 * the wrong parameter.
 */
@Service("PublicServices")
@RequiredArgsConstructor(onConstructor_ = {@ConstructorProperties({"infraService", "transmissionRequestService", "pricerLabelService", "configService", "subcellService", "pickListService", "basicServerStatusService", "reportSubsystem", "stickersService", "printerConfigurationService", "versionUtil", "statusReportDetail", "prcHistoryGenerator", "basestationProxy", "jobScheduler", "pdaConfigurationService", "plImageService", "itemService", "textAdaptorSubsystem", "backOfficeService", "itemPropertyService", "deviceCapabilityReader", "posterConfigurationService", "storeInformationService", "systemParameter", "cloudApiService", "eslSubsetService", "licenseService", "taskToLightService", "merchandisingListService", "posterService", "articleGroupService", "pfiBackupService", "uiConfigurationService", "prcService", "resourceService", "searchService", "diagnosticsService", "backOfficeStatisticsService", "serverStatusService", "fileService", "pageConfigService", "alertService", "geoStoreService", "statisticsService", "eslSecurityService", "serverPropertyService", "irCloudPositionService", "pricerLabelFingerprintCalibrationService", "userService", "groupService", "permissionService", "domainConfigurationService", "serviceWrapperService", "itemIdModifier", "enterpriseServerConfigurationService", "imageApiService", "pricerLabelValidationService", "serverActivityService"})})
@Getter
public class PublicServicesImpl implements PublicServices {

    // Being static, the logger is left out of both the required-args constructor and the
    // class-level getters. It therefore needs no entry in the constructor-properties list.
    private static final Logger log = LogManager.getLogger(PublicServicesImpl.class);

    // Every field below is private final. Each one is therefore a required constructor argument,
    // set exactly once when Spring creates the bean, and exposed only through its generated
    // getter.
    private final InfrastructureService infraService;
    private final TransmissionRequestService transmissionRequestService;
    private final PricerLabelService pricerLabelService;
    // The getter name comes from the field name, not the type. This ESLConfigurationService is
    // exposed as getConfigService, so renaming the field changes both the getter and the matching
    // name in the constructor list.
    private final ESLConfigurationService configService;
    private final SubcellService subcellService;
    private final PickListService pickListService;
    private final BasicServerStatusService basicServerStatusService;
    private final ReportSubsystem reportSubsystem;
    private final StickersService stickersService;
    private final PrinterConfigurationService printerConfigurationService;
    // The getter is getVersionUtil, not a name derived from VersionUtilInternal. The field name
    // and its list entry "versionUtil" must change together.
    private final VersionUtilInternal versionUtil;
    private final StatusReportDetail statusReportDetail;
    private final PRCHistoryGenerator prcHistoryGenerator;
    private final BasestationProxy basestationProxy;
    private final JobScheduler jobScheduler;
    private final PDAConfigurationService pdaConfigurationService;
    // This PricerLabelImageService is reached through getPlImageService. Its list entry is the
    // shortened "plImageService", not the type name.
    private final PricerLabelImageService plImageService;
    private final ItemService itemService;
    private final TextAdaptorSubsystem textAdaptorSubsystem;
    private final BackOfficeService backOfficeService;
    private final ItemPropertyService itemPropertyService;
    private final DeviceCapabilityReader deviceCapabilityReader;
    private final PosterConfigurationService posterConfigurationService;
    private final StoreInformationService storeInformationService;
    // Despite being a single parameter type rather than a service, SystemParameter is injected and
    // exposed the same way as the services around it.
    private final SystemParameter systemParameter;
    private final CloudApiService cloudApiService;
    private final ESLSubsetService eslSubsetService;
    private final LicenseService licenseService;
    private final TaskToLightService taskToLightService;
    private final MerchandisingListService merchandisingListService;
    private final PosterService posterService;
    private final ArticleGroupService articleGroupService;
    private final PfiBackupService pfiBackupService;
    private final UiConfigurationService uiConfigurationService;
    private final PrcService prcService;
    private final ResourceService resourceService;
    private final SearchService searchService;
    private final DiagnosticsService diagnosticsService;
    private final BackOfficeStatisticsService backOfficeStatisticsService;
    private final ServerStatusService serverStatusService;
    private final FileService fileService;
    // The constructor list uses the short form "pageConfigService" to match this field, not the
    // PageConfigurationService type name.
    private final PageConfigurationService pageConfigService;
    // ServerAlertService is stored under the shorter name alertService. The getter is
    // getAlertService, and the constructor list entry reads "alertService".
    private final ServerAlertService alertService;
    private final GeoStoreService geoStoreService;
    private final StatisticsService statisticsService;
    private final EslSecurityService eslSecurityService;
    private final ServerPropertyService serverPropertyService;
    private final IrCloudPositionService irCloudPositionService;
    private final PricerLabelFingerprintCalibrationService pricerLabelFingerprintCalibrationService;
    private final UserService userService;
    private final GroupService groupService;
    private final PermissionService permissionService;
    private final DomainConfigurationService domainConfigurationService;
    private final ServiceWrapperService serviceWrapperService;
    // ItemIdModifier is a utility rather than a service, yet it is injected and exposed through a
    // getter like every other field here.
    private final ItemIdModifier itemIdModifier;
    private final EnterpriseServerConfigurationService enterpriseServerConfigurationService;
    private final ImageApiService imageApiService;
    private final PricerLabelValidationService pricerLabelValidationService;
    // This is the last constructor parameter, matching the final "serverActivityService" entry in
    // the list. A new dependency added after it needs its name appended at the end of that list to
    // keep all 59 positions aligned.
    private final ServerActivityService serverActivityService;
}
