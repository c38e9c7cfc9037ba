/*
 * Boots the server in a fixed order. Subsystems are initialized, unknown system parameters are
 * removed, scheduled jobs are registered, and the web container and worker threads are started.
 * The public partner APIs are then published over RMI and JAX-WS, backoffice services start,
 * pending label work resumes, and the enterprise connection is made last. Spring injects the
 * collaborators. The RMI registry, the API objects and the endpoint list are fields, shared
 * between the first registration and each re-registration run by the license listener.
 * bootStrapServerPrc is a separate, shorter path that runs only three of the initialization steps.
 */
package se.tortevio.bootloader;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.ws.Endpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.ImageUtils;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.PRCHistoryGenerator;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.PfiService;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.enterprise_server.EnterpriseServerService;
import se.tortevio.esl.imageapi.DropFolderService;
import se.tortevio.esl.imageapi.ImageApiService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.security.EslSecurityServiceInternal;
import se.tortevio.esl.server.AlertDataCollector;
import se.tortevio.esl.server.BasicServerStatusService;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.ssl.CryptographyService;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.global.ServerPropertyServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.BasestationProxyInternal;
import se.tortevio.infrastructure.basestation.ir.IRBsInfraMonitorThread;
import se.tortevio.infrastructure.basestationframecommunication.EthernetDatagramReaderThread;
import se.tortevio.interfaces.auth.PricerRmiSocketFactory;
import se.tortevio.interfaces.common.ApiErrorHandler;
import se.tortevio.interfaces.lab.PricerLabAPI;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.rmi.PricerLabAPIRmiImpl;
import se.tortevio.interfaces.rmi.PricerPublicAPIRmiImpl_4_7;
import se.tortevio.interfaces.rmi.PricerPublicAPIRmiImpl_5_0;
import se.tortevio.interfaces.rmi.PricerPublicApiConnectorImpl_5_0;
import se.tortevio.interfaces.ws.PricerLabAPIWsImpl;
import se.tortevio.interfaces.ws.PricerPublicAPIWsImpl_4_7;
import se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWsImpl_5_0;
import se.tortevio.item.ItemProxy;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.license.InfraLicenseService;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.TransmissionTimeUpdater;
import se.tortevio.plframetransmission.roam.RoamScheduler;
import se.tortevio.plframetransmission.roam.RoamingConfigInfo;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.prc_new.PrcServiceInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.dm.PreloadKeyCodes;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.printstickers.ChangedStickersService;
import se.tortevio.printstickers.PrintDispatcher;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.r3_3.discovery.Discovery;
import se.tortevio.r3_3.maintenance.SystemPurgeThread;
import se.tortevio.r3_3.maintenance.UnlinkedWithoutResponseHandler;
import se.tortevio.report.ReportSubsystemInternal;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.systembackup.pfi.PfiBackupServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;
import se.tortevio.textfileadaptor.TextAdaptorSubsystemInternal;
import se.tortevio.util.AckRequiredForUnlinkSystemParameterValidator;
import se.tortevio.util.KeyCodeSystemParameterValidator;
import se.tortevio.util.VersionUtilInternal;
import se.tortevio.webcontainer.WebContainer;

/**
 * Spring bean named "BootStrap"; every collaborator below is field-injected, so none is usable
 * until the container has wired the bean.
 */
@Component("BootStrap")
public class BootStrap{

    private static final Logger log = LogManager.getLogger(BootStrap.class);
    /**
     * Created lazily by whichever registration method first needs it, always on the
     * API_PORT_PUBLIC_API_4_7 port; the names pricer, pricer_4_7, pricer_5_0 and pricer_lab all go
     * into this one registry. It stays null when neither partner feature is licensed and the lab
     * interface declares no methods, in which case unbindRmi does nothing.
     */
    private Registry publicRegistry;

    @Autowired
    private TextAdaptorSubsystemInternal textAdaptorSubsystem;

    /**
     * Used only to build the lab API implementation in registerLabRMIInterface.
     */
    @Autowired
    private CommonServices commonServices;

    @Autowired
    private ItemProxy itemProxy;

    @Autowired
    private InfrastructureServiceInternal infraService;

    /**
     * Shared by the four scheduled-job registrations in bootStrapServer.
     */
    @Autowired
    private SchedulerStore scheduleStore;

    /**
     * Source of the RMI and web service ports, the local IP address and the discovery switch; it
     * also receives the parameter validators and the pruning of unknown parameters.
     */
    @Autowired
    private SystemParameterInternal systemParameter;

    @Autowired
    private PrintDispatcher printDispatcher;

    @Autowired
    private Discovery discovery;

    @Autowired
    private PosterServiceInternal posterService;

    @Autowired
    private JobSchedulerInternal jobScheduler;

    @Autowired
    private BackOfficeServiceInternal backOfficeService;

    @Autowired
    private PfiService pfiService;

    @Autowired
    private EslSecurityServiceInternal ess;

    @Autowired
    private VersionUtilInternal versionUtil;

    /**
     * Decides which partner APIs are published over RMI and web services, and triggers
     * re-registration through the listener added in registerPublicInterfaces.
     */
    @Autowired
    private LicenseServiceInternal licenseService;

    @Autowired
    private SubcellServiceInternal subcellService;

    @Autowired
    private PricerLabelServiceInternal pricerLabelService;

    @Autowired
    private DropFolderService dfs;

    @Autowired
    private InfraLicenseService infraLicenseService;

    @Autowired
    private ImageUtils imageUtils;

    @Autowired
    private DeviceCapabilityReaderInternal deviceCapabilityReader;

    @Autowired
    private ESLConfigurationServiceInternal eslConfigurationService;

    @Autowired
    private PRCHistoryGenerator prcHistoryGenerator;

    @Autowired
    private PreloadKeyCodes preloadKeyCodes;

    @Autowired
    private WebContainer webContainer;
    
    @Autowired
    private ServerAlertServiceInternal alertService;

    @Autowired
    private ApiErrorHandler apiErrorHandler;

    @Autowired
    private BasestationProxyInternal  basestationProxy;

    @Autowired
    private TransmissionRequestServiceInternal transmissionRequestServiceInternal;

    @Autowired
    private ItemServiceInternal itemService;

    @Autowired
    private ImageApiService imageApiService;

    @Autowired
    private ServerStatusServiceInternal serverStatusService;

    @Autowired
    private ServerPropertyServiceInternal propertyService;

    @Autowired
    private PrcServiceInternal prcService;

    @Autowired
    private StickersServiceInternal stickersService;

    @Autowired
    private PfiBackupServiceInternal pfiBackupService;

    @Autowired
    private PrinterConfigurationServiceInternal printerConfigService;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private ESLSubsetServiceInternal eslSubsetService;

    @Autowired
    private BasicServerStatusService basicServerStatusService;

    @Autowired
    private ReportSubsystemInternal reportSubsystem;

    @Autowired
    private PosterConfigurationServiceInternal posterConfigurationService;

    @Autowired
    private PickListServiceInternal pickListService;

    @Autowired
    private TaskToLightServiceInternal taskToLightService;
    
    @Autowired
    private ChangedStickersService changedStickersService;
    
    @Autowired
    private TransmissionTimeUpdater transmissionTimeUpdater;
    
    /**
     * Supplies the RMI key and the keystore used to build the global RMI socket factory.
     */
    @Autowired
    private CryptographyService cryptographyService;

    @Autowired
    private EnterpriseServerService enterpriseServerService;

    /**
     * Holds the API object as it is rewrapped: first the RMI implementation, then a dynamic proxy
     * around it, then, on every registerPublicRMIInterface_4_7 call, a delegate around whatever
     * the field held before; registerWebServices builds its wrapper from the current value.
     */
    private PricerPublicAPI_4_7 pricerPublicAPI_4_7;
    private PricerPublicAPI_5_0 pricerPublicAPI_5_0;

    /**
     * Tracks the published 4.7 and 5.0 web service endpoints across calls, so a later call can
     * stop those whose feature was revoked and skip any implementor class that is already
     * published.
     */
    private List<Endpoint> endpoints = new ArrayList<>();

    /** Set once the lab API has been registered, so later calls leave it published as is. */
    private boolean labApiRegistered;

    /**
     * Package-private entry point for a full start. An InitializationException from any step stops
     * the sequence, leaving the earlier steps already running.
     */
    void bootStrapServer() throws InitializationException {
        initializeSubsystems();
        removeUnknownSystemParameters();
        // Runs before registerPublicInterfaces, which builds the RMI socket factory from
        // cryptographyService.getKeyStore().
        cryptographyService.generateRmiKey();

        // Each job registers itself with the same shared scheduleStore; this happens after
        // initializeSubsystems, so the subsystems they use are already initialized.
        SystemPurgeThread.createAndRegisterWithScheduler(scheduleStore);
        log.info("L44433 : Init: SystemPurge thread started.");

        RoamScheduler.createAndRegisterWithScheduler(scheduleStore);
        UnlinkedWithoutResponseHandler.createAndRegisterWithScheduler(scheduleStore);
        IRBsInfraMonitorThread.createAndRegisterWithScheduler(scheduleStore);
        AlertDataCollector.createAndRegisterWithScheduler(scheduleStore);
        log.info("L44434 : Init: Scheduler regsitrations performed.");

        // Raises the boot thread to priority 6 (5 + 1). Threads created afterwards inherit it
        // unless they set their own: the web container and Print Queue threads run at 6, Changed
        // Sticker at 3 and the transmission time updater at 1.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
        
        if (JarVersionParser.isLabVersion()) {
            alertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.LabRelease, false, "alert.mesage.labRelease"));
        }
        
        // The web container runs on its own thread, so boot continues without waiting for it.
        startWeb();

        // A null or empty parameter leaves java.rmi.server.hostname at the JVM default. When set,
        // it is the host placed in the stubs of the objects exported in registerPublicInterfaces,
        // which is why it must come before that call.
        String ipAddress = systemParameter.getString(SystemParameters.LOCAL_IP_ADDRESS);
        if (ipAddress != null && ipAddress.length() > 0) {
            System.setProperty("java.rmi.server.hostname", ipAddress);
        }

        registerPublicInterfaces();

        // The dispatcher runs as a Runnable on a thread named "Print Queue", at the priority
        // inherited from this thread.
        PrintDispatcher pd = printDispatcher;
        Thread printDisp = new Thread(pd, "Print Queue");
        printDisp.start();

        log.debug("L44437 : Init: Print service started.");
        
        Thread changedStickerThread = new Thread(changedStickersService, "Changed Sticker");
        // MIN_PRIORITY + 2 gives priority 3.
        changedStickerThread.setPriority(Thread.MIN_PRIORITY + 2);
        changedStickerThread.start();
        
        log.debug("L90195 : Init: Changed Sticker service started.");

        Thread transmissionTimeUpdaterThread = new Thread(transmissionTimeUpdater, "Transmission time updater");
        // Lowest priority, 1, so updating transmission times yields to the other work.
        transmissionTimeUpdaterThread.setPriority(Thread.MIN_PRIORITY);
        transmissionTimeUpdaterThread.start();

        log.debug("L45590 : Init: Transmission time updater started.");

        // Backoffice processing starts only after the public APIs are registered.
        startServices();
        // Label recovery runs after the backoffice threads have started.
        handleLabels();

        //Enterprise connection
        connectToEnterpriseServer();

        // Reached only if every step, including the enterprise connection, returned without an
        // exception.
        log.info("I37078 : Init: Completed.");
    }
    
    private void startWeb(){
        // The thread is started and not kept; nothing here joins or stops it.
        Thread webThread = new Thread(webContainer,"WebContainer");
        webThread.start();
    }
    
    private void connectToEnterpriseServer() throws InitializationException {
        // Any InitializationException from the connection propagates out of bootStrapServer after
        // all other services have started.
        enterpriseServerService.connect();
    }

    private void registerPublicInterfaces() throws InitializationException {
        // create the api implementations and wrap them in invocation handler proxies
        try {
            // The constructors can throw RemoteException; it is rethrown below as
            // InitializationException, so a failure here aborts boot before anything is bound.
            pricerPublicAPI_4_7 = new PricerPublicAPIRmiImpl_4_7(imageApiService, backOfficeService, serverStatusService, pricerLabelService,
                        infraService, subcellService, eslSubsetService,
                        versionUtil, itemService, propertyService,
                        basicServerStatusService, reportSubsystem,
                        posterConfigurationService, eslConfigurationService,
                        posterService, prcService, stickersService, printerConfigService,
                        pfiBackupService, itemPropertyService);

            pricerPublicAPI_5_0 = new PricerPublicAPIRmiImpl_5_0(
                        apiErrorHandler, serverStatusService, pricerLabelService,
                        infraService, subcellService, eslSubsetService,
                        versionUtil, itemService, propertyService,
                        basicServerStatusService, reportSubsystem,
                        posterConfigurationService, eslConfigurationService,
                        posterService, prcService, stickersService, printerConfigService,
                        pfiBackupService, itemPropertyService,
                        imageApiService, backOfficeService, pickListService, taskToLightService);

            // Replaces the raw implementation with a JDK dynamic proxy for the interface, so every
            // call made through the field passes through PricerAPI_InvocationHandler. The
            // implementation is reachable only through that handler from here on.
            pricerPublicAPI_4_7 = (PricerPublicAPI_4_7) Proxy.newProxyInstance(BootStrap.class.getClassLoader(), 
                    new Class[]{PricerPublicAPI_4_7.class},
                    new PricerAPI_InvocationHandler(pricerPublicAPI_4_7));

            pricerPublicAPI_5_0 = (PricerPublicAPI_5_0) Proxy.newProxyInstance(BootStrap.class.getClassLoader(),
                    new Class[]{PricerPublicAPI_5_0.class},
                    new PricerAPI_InvocationHandler(pricerPublicAPI_5_0));
        } catch (RemoteException e) {
            throw new InitializationException("Exception when creating apis.", e);
        }

        // 4.7 runs first because it installs the global RMI socket factory when none is set; the
        // 5.0 registration uses the registry and sockets made after that.
        registerPublicRMIInterface_4_7();
        registerPublicRMIInterface_5_0();

        log.info("L44435 : Init: RMI interfaces registered.");

        // Web services are built after the RMI step, so their wrappers receive the
        // delegate-wrapped API objects.
        registerWebServices();

        log.info("L44436 : Init: WS interfaces registered.");

        //Re-register the apis whenever the license changes
        licenseService.addListener(() -> {
            // Runs on every license change. Names and endpoints whose feature is gone are removed,
            // then anything newly licensed and not yet present is added. Errors are only logged,
            // so a failed pass leaves whatever part already succeeded.
            try {
                // Unbinding must come first: the register methods skip names that are already
                // bound, so this order is what removes revoked names while leaving the kept ones
                // bound.
                unbindRmi();
                registerPublicRMIInterface_4_7();
                registerPublicRMIInterface_5_0();
                registerWebServices();
            } catch (RemoteException | InitializationException e1) {
                log.error("L44860 : Could register apis", e1);
            }
        });
    }

    private void removeUnknownSystemParameters() {
        // Lists the raw stored parameter names and deletes each one that SystemParameters.exists
        // rejects.
        List<String> all = systemParameter.getAllSystemParametersRaw();
        all.stream().filter(name -> !SystemParameters.exists(name)).forEach(name -> systemParameter.removeRawSystemParameter(name));
        // Clears the cache after the deletions so later reads do not return values for the removed
        // names.
        systemParameter.clearCache();
    }

    /**
     * Collects every IPv4 address of every interface the JVM reports, without filtering loopback
     * or interface state; IPv6 addresses are skipped. An empty result means no web service
     * endpoint is published.
     */
    private List<InetAddress> getNetworkInterfaces() throws SocketException
    {
        List<InetAddress> result = new ArrayList<>();
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

        for (NetworkInterface netint : Collections.list(nets)) {
            if (netint.getInetAddresses().hasMoreElements()) {

                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    if (inetAddress instanceof Inet4Address) {
                        result.add(inetAddress);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Package-private; called at boot and from the license listener. For example, on a first call
     * with both features licensed and two IPv4 addresses A and B, it publishes /pricer_4_7 and
     * /pricer_5_0 on A and on B at the API_PORT_WEBSERVICES port. That gives four tracked
     * endpoints, plus the untracked lab endpoints.
     */
    void registerWebServices() throws InitializationException {
        try {
            List<InetAddress> networkInterfaces = getNetworkInterfaces();

            // Both flags are read once and used for the whole call.
            boolean api47Feature = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7);
            boolean api50Feature = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0);

            // remove any previous endpoints that are being undeployed
            for (Iterator<Endpoint> it = endpoints.iterator(); it.hasNext();) {
                Endpoint ep = it.next();
                // Endpoints are matched by the simple class name of their implementor, so every
                // endpoint of a revoked API is stopped, on every address.
                String name = ep.getImplementor().getClass().getSimpleName();

                if ((!api47Feature && name.equals(PricerPublicAPIWsImpl_4_7.class.getSimpleName()))
                    || (!api50Feature && name.equals(PricerPublicAPIWsImpl_5_0.class.getSimpleName()))) {

                    log.info("L44862 : Unregistering web service: {}", name);
                    ep.stop();
                    it.remove();
                }
            }

            // web services of partner apis 4.7 and 5.0
            PricerPublicAPIWsImpl_4_7 ws47 = new PricerPublicAPIWsImpl_4_7(pricerPublicAPI_4_7);
            // New wrappers are built on every call, but they are published only where their class
            // is not already among the endpoints.
            PricerPublicAPIWsImpl_5_0 ws50 = new PricerPublicAPIWsImpl_5_0(pricerPublicAPI_5_0, apiErrorHandler);

            // The snapshot is taken after the removals and before publishing, so within one call
            // every address gets the endpoint even as the list grows. On a later call, a class
            // already published on any address is skipped for all addresses.
            Set<Class> endpointClasses = endpoints.stream()
                    .map(ep -> ep.getImplementor().getClass())
                    .collect(Collectors.toSet());

            for (InetAddress ia : networkInterfaces) {
                // Logs only when at least one partner feature is licensed.
                if (api47Feature || api50Feature) {
                    log.info("L65305 : Init: Registring ws interface on networkinterface: " + ia.getHostAddress());
                }

                if (api47Feature && !endpointClasses.contains(ws47.getClass())) {
                    // The port is read again for each endpoint, so a parameter change between
                    // calls affects only the endpoints published afterwards.
                    String address = "http://" + ia.getHostAddress()  + ":" + systemParameter.getInt(SystemParameters.API_PORT_WEBSERVICES) + "/pricer_4_7";

                    Endpoint endpoint = Endpoint.create(ws47);
                    endpoint.publish(address);

                    endpoints.add(endpoint);
                }

                if (api50Feature && !endpointClasses.contains(ws50.getClass())) {
                    String address = "http://" + ia.getHostAddress()  + ":" + systemParameter.getInt(SystemParameters.API_PORT_WEBSERVICES) + "/pricer_5_0";

                    Endpoint endpoint = Endpoint.create(ws50);
                    endpoint.publish(address);

                    endpoints.add(endpoint);
                }
            }

            // web service of lab api
            PricerLabAPI pricerLabApi = labApiRegistered ? null : registerLabRMIInterface();
            // Set even when the lab API returned null, so an interface with no methods is never
            // attempted again.
            labApiRegistered = true;
            
            // Null means the lab interface declares no methods, or registration was already
            // attempted, so no lab web service is published.
            if(pricerLabApi != null) {
                PricerLabAPIWsImpl ws = new PricerLabAPIWsImpl(pricerLabApi);

                for(InetAddress ia : networkInterfaces) {
                    log.info("L44859 : Init: Registring ws interface on networkinterface: " + ia.getHostAddress());
                    // Lab endpoints are published directly and never added to endpoints, so the
                    // removal loop above never stops them. registerLabRMIInterface and this
                    // publication run only on the first call.
                    Endpoint.publish("http://" + ia.getHostAddress()  + ":" + systemParameter.getInt(SystemParameters.API_PORT_WEBSERVICES) + "/pricer_lab", ws);
                }
            }
        } catch (SocketException e) {
            // The SocketException is logged with its stack trace; the InitializationException
            // thrown next carries only its message.
            log.error("L65304 : Unable to fetch networkinterfaces for ws registration: " + e.getMessage(), e);
            throw new InitializationException("Unable to fetch networkinterfaces for ws registration: " + e.getMessage());
        }
    }

    /**
     * Installs a JVM-wide RMISocketFactory, built from the keystore and the API_PORT_NEW_RMI port,
     * only when none is set yet. The factory can be set only once per JVM, and setting it again
     * raises IOException. It applies to the sockets created afterwards, including those of the
     * registry made below.
     */
    private void registerPublicRMIInterface_4_7() throws InitializationException {
        int port = systemParameter.getInt(SystemParameters.API_PORT_NEW_RMI);

        if(RMISocketFactory.getSocketFactory() == null) {
            PricerRmiSocketFactory fac = new PricerRmiSocketFactory(cryptographyService.getKeyStore(), port);
            try {
                RMISocketFactory.setSocketFactory(fac);
            } catch (IOException e) {
                throw new InitializationException("Failed to set socket factory.", e);
            }
        }

        try {
            // Wrapped on every call, whether or not the 4.7 feature is licensed, so the web
            // service wrapper also sees the delegate.
            pricerPublicAPI_4_7 = new PricerAPI_4_7_Delegate(pricerPublicAPI_4_7);

            if(licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7)){
                log.info("L52796 : Init: Registering 4.7 API.");
                // Created on first need; later calls, and the 5.0 and lab methods, reuse it.
                if(publicRegistry == null) {
                        publicRegistry = LocateRegistry.createRegistry(systemParameter.getInt(SystemParameters.API_PORT_PUBLIC_API_4_7));
                }

                Collection<String> boundRmiNames = Arrays.asList(publicRegistry.list());

                // Binding is skipped when pricer_4_7 is already present, so a re-registration
                // after a license change leaves the existing stubs in place; "pricer" is bound to
                // the same object as an alias.
                if (!boundRmiNames.contains("pricer_4_7")) {
                    publicRegistry.rebind("pricer", pricerPublicAPI_4_7);
                    publicRegistry.rebind("pricer_4_7", pricerPublicAPI_4_7);
                }
            }
        }
        catch (RemoteException e){
            // A RemoteException, such as failing to create the registry on an occupied port,
            // becomes an InitializationException. At boot this aborts bootStrapServer; in the
            // license listener it is only logged.
            log.error("E52110 : RMI Registration failed, Exception in creating RMI server for the public api: {}", e.getMessage(), e);
            log.error("E52111 : Exiting system.");
            throw new InitializationException("RMI Registration failed", e);
        }
    }

    /**
     * Relies on registerPublicRMIInterface_4_7 having run first to install the socket factory;
     * this method does not install one itself.
     */
    private void registerPublicRMIInterface_5_0() throws InitializationException {
        try {
            pricerPublicAPI_5_0 = new PricerAPI_5_0_Delegate(pricerPublicAPI_5_0);

            if(licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0)){
                log.info("L52797 : Init: Registering 5.0 connection API.");
                if(publicRegistry == null) {
                        // Uses the same API_PORT_PUBLIC_API_4_7 port, so 5.0 shares the registry
                        // with 4.7 and the lab API.
                        publicRegistry = LocateRegistry.createRegistry(systemParameter.getInt(SystemParameters.API_PORT_PUBLIC_API_4_7));
                }

                Collection<String> boundRmiNames = Arrays.asList(publicRegistry.list());

                if (!boundRmiNames.contains("pricer_5_0")) {
                    // Binds a connector rather than the API object itself; the connector receives
                    // both the API and the registry.
                    Remote publicApiConnector = new PricerPublicApiConnectorImpl_5_0(pricerPublicAPI_5_0, publicRegistry);
                    publicRegistry.rebind("pricer_5_0", publicApiConnector);
                }
            }
        }
        catch (RemoteException e){
            log.error("L52740 : RMI Registration failed, Exception in creating RMI server for the public api: " + e.getMessage(), e);
            log.error("L52741 : Exiting system.");
            throw new InitializationException("RMI Registration failed", e);
        }
    }

    /**
     * Binds "pricer_lab" only when PricerLabAPI declares at least one method; otherwise it returns
     * null and no lab web service follows. It can create the registry on its own, so the registry
     * may exist without any partner license.
     */
    private PricerLabAPI registerLabRMIInterface() throws InitializationException {
        try{
        	PricerLabAPI labApi = null;

        	if(PricerLabAPI.class.getDeclaredMethods().length > 0) { 
	        	log.info("L44856 : Init: Registering lab connection API.");
	            if(publicRegistry == null) {
	                    publicRegistry  = LocateRegistry.createRegistry(systemParameter.getInt(SystemParameters.API_PORT_PUBLIC_API_4_7));
	            }

	            labApi = new PricerLabAPIRmiImpl(commonServices);
	            // rebind replaces any object already bound under this name instead of failing.
	            publicRegistry.rebind("pricer_lab", labApi);
        	}

            return labApi;
        }
        catch (RemoteException e){
            log.error("L44857 : RMI Registration failed, Exception in creating RMI server for the public api: " + e.getMessage(), e);
            log.error("L44858 : Exiting system.");
            throw new InitializationException("RMI Registration failed", e);
        }
    }

    /**
     * Unbinds the public API names whose license feature is not available.
     *
     * @throws RemoteException if the registry cannot be accessed
     */
    private void unbindRmi() throws RemoteException {
        boolean api47Feature = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7);
        boolean api50Feature = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0);

        // With no registry, nothing was ever bound and the method returns. Example: with 4.7
        // revoked and 5.0 kept, pricer and pricer_4_7 are unbound while pricer_5_0 and pricer_lab
        // remain.
        if (publicRegistry != null) {
            for (String name : publicRegistry.list()) {
                // NotBoundException is caught per name, for example when a name disappears between
                // list and unbind, so the remaining names are still processed.
                try {
                    if ((!api47Feature && name.equals("pricer"))
                            || (!api47Feature && name.equals("pricer_4_7"))
                            || (!api50Feature && name.equals("pricer_5_0"))) {
                        publicRegistry.unbind(name);
                        log.info("L44863 : Unregistering RMI: {}", name);
                    }
                }
                catch (NotBoundException e) {
                    log.error("L44861 : Could not unbind RMI", e);
                }
            }
        }
    }

    /**
     * Public; runs each subsystem initializer in sequence and logs after each one returns, so the
     * last log line shows how far boot got before an exception.
     */
    public void initializeSubsystems() throws InitializationException {
        deviceCapabilityReader.initialize();
        log.info("L44700 : Init: Device capabilities read.");

        imageUtils.initCacheDirectories();
        log.info("L44699 : Init: Image utils initialized.");

        itemProxy.initialize();
		log.info("I36060 : Init: Item service started.");

        eslConfigurationService.initialize();
        log.debug("L44701 : Init: ESL Configuration initialized.");

        preloadKeyCodes.initialize();
        log.debug("L44702 : Init PreloadKeyCodes initialized.");

        // Loads the roaming configuration into its singleton; RoamScheduler is registered later in
        // bootStrapServer.
        RoamingConfigInfo.getSingleton().loadConfig();
        log.info("L44430 : Init: Roam properties read.");

        infraService.init();
        log.info("I36062 : Init:    Infra service started.");

        // The instance is not kept; only its constructor runs here.
        new EthernetDatagramReaderThread();
        log.info("I50075 : Init:    Infra log reader service started.");

        subcellService.initialize();
        log.info("I44422 : Init:    Subcell service started.");
    
        // Base stations are booted after the infra and subcell services are initialized, and
        // before the basestation proxy and the license adjustment.
        infraService.bootAllBasestations();
        log.info("L45139 : Init: Booting all basestations");

        basestationProxy.initialize();
        log.info("I36065 : Init:    BasestationProxy service started.");


        log.info("L44445 : Init: Complete infra layer started.");

        infraLicenseService.init();
        log.info("L44444 : Init: Infra adjusted according to license.");

        jobScheduler.initialize();
        log.info("I70144 : Init: Job service started.");

        registerSystemParameterValidators();
        log.info("L44429 : Init: System parameter validators registeredd.");

        // The three log lines record the version and build, the installation versions and the PRC
        // history at each start.
        log.info("L45817 : " + printVersionAndBuildNumber());
        log.info("I36391 : " + printInstallationInfo());
        log.info("I36392 : " + printPRCHistory());

        // Discovery starts only when SERVER_DISCOVERY is true; otherwise it is left untouched.
        if (systemParameter.getBoolean(SystemParameters.SERVER_DISCOVERY)) {
            discovery.start();
        }

        posterService.start();
        log.info("I37116 : Init: Poster service started.");

        textAdaptorSubsystem.initialize();
        log.info("L44709 : Init: Text adapter initialized.");

        transmissionRequestServiceInternal.init();
        log.debug("L45041 : Init: Transmission Request Service initialized.");

        itemService.init();
        log.debug("L45055 : Init: Item Service initialized.");

        backOfficeService.init();
        log.debug("L45056 : Init: BackOffice Service initialized.");
    }

    /**
     * Starts the long-running backoffice work; bootStrapServer calls it after the public APIs and
     * worker threads are up.
     */
    private void startServices() {
        itemProxy.initializeFutureUpdates();
        log.info("L44425 : Init:    TimedUpdates service started.");

        backOfficeService.startProcessingThreads();
        log.info("L44426 : Init:    BackOffice service started.");

        pfiService.startThreads();
        log.info("L44427 : Init:    PFI service started.");

        textAdaptorSubsystem.startThreads();
        log.info("L44428 : Init:    TextAdapter service started.");

        dfs.start();
        log.info("L44443 : Init:    Dropfolder service started.");

        log.info("L44441 : Init: Complete Backoffice subsystem started.");
    }

    private void handleLabels() {
        // ESL requests left in initiated states are restarted at UpdateBatch priority.
        pricerLabelService.restartESLsInInitiatedStates(TransmissionPriority.UpdateBatch);
        log.info("L44438 : Init:    Restarted initiated ESL requests.");

        pricerLabelService.resumePLRoaming();
        log.info("L44439 : Init:    Reregistered roaming ESLs.");

        ess.updateEslAccessCodes(true);
        log.info("L44440 : Init:    Access code service  started.");

        // The returned count is only logged; zero simply reports that no label was dirty.
        int dirtyUpdated = pricerLabelService.forcedUpdateDirtyLabels();

        log.info("L45454 : Init:    {} dirty label(s) force updated", dirtyUpdated);
        log.info("L44442 : Init: Complete ESL subsystem started.");
    }

    /**
     * Each validator is attached to one parameter key, so later changes to
     * SHOW_VIEW_SMARTTAG_ENABLE and ACK_REQUIRED_FOR_UNLINK go through it.
     */
    private void registerSystemParameterValidators() {
        systemParameter.addSystemParameterValidator(SystemParameters.SHOW_VIEW_SMARTTAG_ENABLE, new KeyCodeSystemParameterValidator());
        systemParameter.addSystemParameterValidator(SystemParameters.ACK_REQUIRED_FOR_UNLINK, new AckRequiredForUnlinkSystemParameterValidator());
    }

    private String printPRCHistory() {
        // Builds one bracketed group per history row. A missing key appends "null", and an empty
        // history yields just "PRC history: ". Example: a single row gives "PRC history: [CREATION
        // DATE: d, CUSTOMER: c, VERSION: v, BUILD_NUMBER: b, SUPPORTED_PRODUCTS: s,
        // PRC_EXECUTION_DATE: e]".
        StringBuffer sb = new StringBuffer();
        List<Map<String, String>> oPRCHistory = prcHistoryGenerator.getPRCHistory();

        sb.append("PRC history: ");
        for(Map<String, String>  map : oPRCHistory){
            sb.append("[CREATION DATE: ").append(map.get("PRC_CREATION_DATE"));
            sb.append(", CUSTOMER: ").append(map.get("CUSTOMER"));
            sb.append(", VERSION: ").append(map.get("VERSION"));
            sb.append(", BUILD_NUMBER: ").append(map.get("BUILD_NUMBER"));
            sb.append(", SUPPORTED_PRODUCTS: ").append(map.get("SUPPORTED_PRODUCTS"));
            sb.append(", PRC_EXECUTION_DATE: ").append(map.get("PRC_EXECUTION_DATE"));
            sb.append("]");
        }

        return sb.toString();
    }

    private String printInstallationInfo() {
        Map<String, String> map = versionUtil.getVersionInfo().getAllVersions();

        // Joins each entry's toString with ", ". For the standard map types that is key=value, so
        // two entries give "k1=v1, k2=v2", in the map's own iteration order.
        return map.entrySet().stream().map(Object::toString).collect(Collectors.joining(", "));
    }

    private String printVersionAndBuildNumber() {
        Map<String, String> map = versionUtil.getVersionAndBuildNumber().getAllVersions();

        // Same formatting as printInstallationInfo, applied to the version and build-number map.
        return map.entrySet().stream().map(Object::toString).collect(Collectors.joining(", "));
    }

    /**
     * Public, shorter start that runs only the device-capability, item-proxy and ESL-configuration
     * initializers, in the same order as initializeSubsystems. It registers no scheduled jobs,
     * threads or APIs.
     */
    public void bootStrapServerPrc() throws InitializationException {
        deviceCapabilityReader.initialize();
        log.info("L44706 : Init PRC: Device capabilities read.");

        itemProxy.initialize();
        log.info("L44707 : Init PRC: Item service started.");

        eslConfigurationService.initialize();
        log.debug("L44708 : Init: ESL Configuration initialized.");
    }

    /**
     * Package-private; replaces the injected parameter service, including the one the registration
     * methods read ports from.
     */
    void setSystemParameter(SystemParameterInternal systemParameter) {
        this.systemParameter = systemParameter;
    }

    /**
     * Package-private; replaces the injected license service that decides which APIs are
     * published.
     */
    void setLicenseService(LicenseServiceInternal licenseService) {
		this.licenseService = licenseService;
	}

    /**
     * Package-private; a value set here bypasses registerPublicInterfaces. The RMI registration
     * methods then wrap it in a delegate, and registerWebServices builds its wrapper from the
     * result.
     */
    void setPricerPublicAPI_4_7(PricerPublicAPI_4_7 pricerPublicAPI_4_7) {
		this.pricerPublicAPI_4_7 = pricerPublicAPI_4_7;
	}
}
