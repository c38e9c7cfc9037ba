/*
 * Keeps the store's installed configuration in step with the enterprise server. A call to
 * synchronizeConfigurationAsync, or a connection-established event, queues a sync on a
 * single-thread executor, but only once a store client exists. The sync sends the store UUID and
 * the installed checksum. If the checksum that comes back differs and downloading is enabled, the
 * new configuration is written to the auto-started configuration file and the service is
 * restarted. Every failure is logged and then dropped, so nothing propagates to the caller.
 */
package se.tortevio.esl.enterprise_server;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.es.api.internal.central.v1.model.StoreConfigurationInfo;
import se.tortevio.es.api.internal.central.v1.retrofit.EsStoreRetrofit;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.prc_new.PrcService;

@Service
public class EnterpriseServerConfigurationServiceImpl implements EnterpriseServerConfigurationService {

    private static final Logger log = LogManager.getLogger(EnterpriseServerConfigurationServiceImpl.class);

    private final EnterpriseServerService enterpriseServerService;
    private final SystemParameterInternal systemParameter;
    private final ServiceWrapperService serviceWrapperService;

    /**
     * Runs syncs one at a time in submission order, so two quick triggers never write the
     * configuration file at the same time.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Autowired
    public EnterpriseServerConfigurationServiceImpl(EnterpriseServerService enterpriseServerService,
                                                    SystemParameterInternal systemParameter,
                                                    ServiceWrapperService serviceWrapperService) {
        this.enterpriseServerService = enterpriseServerService;
        this.systemParameter = systemParameter;
        this.serviceWrapperService = serviceWrapperService;
    }

    @Override
    public void synchronizeConfigurationAsync() {
        // When no store client exists (stand-alone, or connect has not built one yet), nothing is
        // queued. The future is not kept, so the caller returns at once and cannot observe the
        // outcome.
        enterpriseServerService.getEsStoreRetrofit().ifPresent(esStoreRetrofit ->
                CompletableFuture.runAsync(() -> synchronizeConfiguration(esStoreRetrofit), singleThreadExecutor));
    }

    /**
     * Published by EnterpriseServerServiceImpl after every successful connect call, so each
     * reconnection after a lost connection triggers a fresh sync.
     */
    @EventListener
    private void onEnterpriseServerConnectionEstablished(EnterpriseServerConnectionEstablishedEvent event) {
        synchronizeConfigurationAsync();
    }

    /**
     * Runs on the executor thread. It asks the server for the checksum it wants and compares it
     * with the installed one, and the result is log only, download only, or download and restart.
     */
    private void synchronizeConfiguration(EsStoreRetrofit esStoreRetrofit) {
        try {
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
            String installedPrcChecksum = systemParameter.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM);

            log.info("L45643 : Synchronizing configuration checksum with enterprise server");
            // execute blocks until the HTTP call completes. Network failures surface as
            // IOException and are handled by the catch below.
            Response<StoreConfigurationInfo> response =
                    esStoreRetrofit.synchronizeConfigurationChecksum(storeUuid, installedPrcChecksum).execute();

            // Success means a 2xx status. Any other status is logged together with the error body
            // text.
            if (response.isSuccessful()) {
                String neededPrcChecksum = response.body().getConfigurationChecksum();

                // A null checksum means the server holds no configuration for this store, so
                // nothing is downloaded.
                if (neededPrcChecksum == null) {
                    log.info("L45649 : No configuration found on enterprise server");
                } else if (!installedPrcChecksum.equals(neededPrcChecksum)) {
                    log.info("L45644 : Configuration checksum out of sync");
                    // With downloading disabled, the mismatch is only logged, and it will be
                    // reported again on the next sync.
                    if (systemParameter.getBoolean(SystemParameters.ENTERPRISE_SERVER_CONFIGURATION_DOWNLOAD_ENABLED)) {
                        downloadAndInstallConfiguration(esStoreRetrofit);
                    }
                } else {
                    log.info("L45650 : Configuration checksum in sync");
                }
            } else {
                log.warn("L45648 : Failed to get enterprise server configuration checksum, with response body {}",
                        response.errorBody().string());
            }
        } catch (IOException e) {
            log.warn("L45642 : Failed to get enterprise server configuration checksum", e);
        }
    }

    /**
     * Downloads the store's configuration, overwrites the auto-started configuration file with it,
     * then restarts the service so it gets installed. A failed response or an IOException leaves
     * the service running without a restart.
     */
    private void downloadAndInstallConfiguration(EsStoreRetrofit esStoreRetrofit) {
        FileOutputStream outputStream = null;
        try {
            log.info("L45635 : Starting to download latest configuration from enterprise server");
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

            Response<ResponseBody> response = esStoreRetrofit.downloadConfiguration(storeUuid).execute();

            if (response.isSuccessful()) {
                log.info("L45637 : Writing enterprise server configuration to auto starting prc file");
                // Creates any missing parent directories. If this fails, the FileOutputStream
                // constructor throws an IOException, which lands in the catch below.
                PrcService.AUTO_STARTED_PRC_FILE.getParentFile().mkdirs();
                // Opening the file truncates any existing auto-started configuration, which is
                // then replaced by the downloaded bytes.
                outputStream = new FileOutputStream(PrcService.AUTO_STARTED_PRC_FILE);
                IOUtils.copy(response.body().byteStream(), outputStream);
                response.body().close();

                log.info("L45638 : Restarting server to install the downloaded configuration");
                // This is reached only after the whole body has been copied without an
                // IOException.
                serviceWrapperService.restartService();
            } else {
                log.error("L45633 : Failed to download configuration, with response body {}",
                        response.errorBody().string());
                response.errorBody().close();
            }
        } catch (IOException e) {
            log.error("L45632 : Failed to download configuration", e);
        } finally {
            // outputStream is still null if the failure happened before the file was opened;
            // closeQuietly accepts that and ignores close errors.
            IOUtils.closeQuietly(outputStream);
        }

    }
}
