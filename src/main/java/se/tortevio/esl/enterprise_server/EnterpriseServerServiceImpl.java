/*
 * Manages the store's link to an optional enterprise server whose host and ports come from
 * environment variables. connect builds Retrofit clients, using mutual-TLS HTTPS when a local
 * certificate exists and plain HTTP otherwise, and then starts a background thread. Each cycle of
 * that thread checks registration: a store without an enterprise server UUID registers itself,
 * saves the returned UUID and certificate, and restarts the service. A registered store connects
 * when not connected and pings when connected. Every successful connect publishes
 * EnterpriseServerConnectionEstablishedEvent. The connected flag is written by the loop thread and
 * read through isConnected, and destroy interrupts the loop to stop it.
 */
package se.tortevio.esl.enterprise_server;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.es.api.internal.central.v1.model.StoreRegistrationRequest;
import se.tortevio.es.api.internal.central.v1.model.StoreRegistrationResponse;
import se.tortevio.es.api.internal.central.v1.retrofit.EsCertificateRetrofit;
import se.tortevio.es.api.internal.central.v1.retrofit.EsStoreRetrofit;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.esl.ssl.CryptographyService;

@Service
public class EnterpriseServerServiceImpl implements EnterpriseServerService {

    private static final Logger log = LogManager.getLogger(EnterpriseServerServiceImpl.class);

    private final SystemParameterInternal systemParameter;
    private final ApplicationEventPublisher eventPublisher;
    private final CryptographyService cryptographyService;
    private final ServiceWrapperService serviceWrapperService;

    /**
     * Background loop thread. It stays null when connect was never called or no hostname is
     * configured.
     */
    private Thread thread;

    private HttpUrl esUrl;
    private String esHostname;
    private int esHttpsPort;
    private int esHttpPort;
    /**
     * Written only by the loop thread. It is false until the first successful connect call, and
     * becomes false again after a failed ping or any unexpected exception.
     */
    private boolean connected;

    /**
     * Stays null until initRetrofit runs, so getEsStoreRetrofit returns empty when running
     * stand-alone or before connect.
     */
    private EsStoreRetrofit esStoreRetrofit;
    private EsCertificateRetrofit esCertificateRetrofit;

    @Autowired
    public EnterpriseServerServiceImpl(SystemParameterInternal systemParameter,
                                       ApplicationEventPublisher eventPublisher,
                                       CryptographyService cryptographyService,
                                       ServiceWrapperService serviceWrapperService) {
        this.systemParameter = systemParameter;
        this.eventPublisher = eventPublisher;
        this.cryptographyService = cryptographyService;
        this.serviceWrapperService = serviceWrapperService;

        // A blank hostname means stand-alone: the port fields stay 0 and connect returns early.
        this.esHostname = System.getenv("PRICER_ES_HOSTNAME");
        if(StringUtils.isNotBlank(esHostname)) {
            // Integer.valueOf throws NumberFormatException when a port variable is missing or not
            // numeric, so constructing the bean fails.
            this.esHttpsPort = Integer.valueOf(System.getenv("PRICER_ES_PORT_HTTPS"));
            this.esHttpPort = Integer.valueOf(System.getenv("PRICER_ES_PORT_HTTP"));
        }
    }

    @PreDestroy
    public void destroy() throws InterruptedException {
        if (thread != null) {
            thread.interrupt();
            // Waits at most 10 000 ms. join returns after that even if the loop has not yet
            // reacted to the interrupt.
            thread.join(10_000);
        }
    }

    @Override
    public void connect() throws InitializationException {
        // No client is built in this case, so getEsStoreRetrofit stays empty and configuration
        // sync never runs.
        if(StringUtils.isBlank(esHostname)) {
            log.debug("L45512 : No enterprise server specified. Running stand alone.");
            return;
        }

        // Must run before the thread starts, because the loop uses both clients straight away.
        initRetrofit();

        log.info("L45507 : Connecting to enterprise server at {}", esUrl);
        thread = new Thread(this::run, EnterpriseServerService.class.getName());
        thread.start();
    }

    private void initRetrofit() {
        OkHttpClient client;
        // The scheme is chosen once per connect call. Nothing in this class rebuilds the client
        // later, even if a certificate appears while the process runs.
        if(cryptographyService.getCertificate() != null) {
            esUrl = new HttpUrl.Builder()
                    .host(esHostname)
                    .port(esHttpsPort)
                    .scheme("https")
                    .build();

            client = getSecureOkHttpClient();

        } else {
            esUrl = new HttpUrl.Builder()
                    .host(esHostname)
                    .port(esHttpPort)
                    .scheme("http")
                    .build();

            client = (new OkHttpClient.Builder()).build();
        }

        // Retrofit tries converters in the order they were added. The scalars converter handles
        // plain String bodies such as the CA certificate text, and Jackson handles the JSON
        // models.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .client(client)
                .baseUrl(esUrl)
                .build();

        esStoreRetrofit = retrofit.create(EsStoreRetrofit.class);
        esCertificateRetrofit = retrofit.create(EsCertificateRetrofit.class);
    }

    private OkHttpClient getSecureOkHttpClient() {
        try {
            X509TrustManager trustManager = createTrustManager();

            SSLContext sslContext = SSLContext.getInstance("TLS");

            KeyManager[] keyManagers = createKeyManagers();

            // Passing null as the SecureRandom makes the context use the default source of
            // randomness.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);

            // Only the HTTPS client sets a 30 s read timeout; the HTTP client keeps OkHttp
            // defaults. The hostname verifier checks that the server certificate matches
            // esHostname.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .hostnameVerifier(new DefaultHostnameVerifier())
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
            return client;
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O failures become unchecked exceptions that propagate out of connect.
            throw new RuntimeException(e);
        }
    }

    private KeyManager[] createKeyManagers() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IOException, CertificateException {
        SecureRandom random = new SecureRandom();
        // The password is 130 random bits written in base 32, which gives up to 26 characters (130
        // / 5). It lives only in memory and protects the in-memory key store below.
        char[] password = new BigInteger(130, random).toString(32).toCharArray();

        KeyManagerFactory keyManagerFactory = javax.net.ssl.KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // Loading with a null stream creates an empty in-memory key store.
        keyStore.load(null, password);
        // Stores the private key with a chain of the local certificate followed by the CA
        // certificate; this chain is presented to the server for client authentication.
        keyStore.setKeyEntry("localkey", cryptographyService.getPrivateKey(), password, new Certificate[]{cryptographyService.getCertificate(), cryptographyService.getCaCertificate()});

        // The factory must receive the same password that protects the key entry, otherwise it
        // cannot recover the key.
        keyManagerFactory.init(keyStore, password);
        return keyManagerFactory.getKeyManagers();
    }

    private X509TrustManager createTrustManager() throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // An empty in-memory trust store that holds only the CA certificate, so the client accepts
        // only server certificates that chain to it.
        trustStore.load(null, "password".toCharArray());
        trustStore.setCertificateEntry("PricerCA", cryptographyService.getCaCertificate());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        // OkHttp's sslSocketFactory needs a single X509TrustManager, so any other result from the
        // factory is rejected.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    @Override
    public Optional<EsStoreRetrofit> getEsStoreRetrofit() {
        return Optional.ofNullable(esStoreRetrofit);
    }

    private void run() {
        try {
            while (true) {
                // The interval is read again on every cycle, so a changed parameter takes effect
                // on the next pass. Thread.sleep treats it as milliseconds.
                long pingInterval = systemParameter.getLong(SystemParameters.ENTERPRISE_SERVER_PING_INTERVAL);
                try {
                    String enterpriseServerUuid = systemParameter.getString(SystemParameters.ENTERPRISE_SERVER_UUID);

                    // An empty UUID means the store is not registered yet. Registration ends with
                    // a service restart instead of connecting.
                    if (enterpriseServerUuid.isEmpty()) {
                        registerStoreAndRestart();
                    } else {
                        // Connecting and pinging happen in the same cycle. After a failed ping,
                        // the next cycle reconnects and publishes the event again.
                        if (!connected) {
                            connectToEnterpriseServer();
                        }
                        if (connected) {
                            connected = pingEnterpriseServer();
                            if (!connected) {
                                log.warn("L45834 : Connection to enterprise server {} lost", esUrl);
                            }
                        }
                    }
                    Thread.sleep(pingInterval);

                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // Any other failure marks the link as down so the next cycle reconnects. The
                    // sleep below can itself be interrupted, which the outer catch handles.
                    connected = false;
                    log.error("L45509 : Error communicating with the enterprise server at {}.", esUrl, e);
                    log.debug("L45511 : Error communicating with the enterprise server.", e);
                    Thread.sleep(pingInterval);
                }
            }
        } catch (InterruptedException e) {
            // OK, thread terminates
        }
    }

    /**
     * The CA certificate is fetched and stored before registering. The UUID is saved before the
     * restart, so after the restart the loop takes the connect branch instead of registering
     * again.
     */
    private void registerStoreAndRestart() throws IOException {
        log.info("L45544 : Registering the store with the enterprise server at {}.", esUrl);

        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
        String csr = cryptographyService.getEsCsr();

        // The scalars converter returns the response body as plain certificate text.
        String caCertificate = esCertificateRetrofit.getCaCertificate().execute().body();
        cryptographyService.setEsCaCertificate(caCertificate);

        StoreRegistrationRequest registrationRequest = new StoreRegistrationRequest(storeUuid, csr);
        StoreRegistrationResponse registrationResponse =
                esStoreRetrofit.registerStore(registrationRequest).execute().body();

        systemParameter.update(SystemParameters.ENTERPRISE_SERVER_UUID,
                registrationResponse.getEnterpriseServerUuid());
        cryptographyService.setEsCommunicationCertificate(registrationResponse.getCertificate());

        log.debug("L45573 : Enterprise server registration result: {}", registrationResponse);

        log.info("L45801 : Restarting server to enable https client authentication");
        serviceWrapperService.restartService();
    }

    private boolean pingEnterpriseServer() {
        boolean pingSucceeded = false;
        try {
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
            // Only a 2xx response counts as a successful ping.
            pingSucceeded = esStoreRetrofit.ping(storeUuid).execute().isSuccessful();
        } catch (IOException e) {
            // Ping failed
        }

        if (pingSucceeded) {
            log.debug("L45835 : Pinging the enterprise server succeeded");
        } else {
            log.debug("L45836 : Pinging the enterprise server failed");
        }

        return pingSucceeded;
    }

    private void connectToEnterpriseServer() {
        // Reset first so that an IOException thrown by the call leaves the flag false.
        connected = false;
        try {
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
            connected = esStoreRetrofit.connect(storeUuid).execute().isSuccessful();
        } catch (IOException e) {
            // Connection failed
        }

        if (connected) {
            log.info("L45837 : Connection to enterprise server {} established", esUrl);
            // The configuration service listens for this event and queues a checksum sync.
            eventPublisher.publishEvent(new EnterpriseServerConnectionEstablishedEvent());
        } else {
            log.warn("L45838 : Connection to enterprise server {} failed", esUrl);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
