package se.tortevio.esl.enterprise_server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.PrcType;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.esl.ssl.CryptographyService;
import se.tortevio.esl.ssl.CryptographyServiceImpl;
import se.tortevio.prc_new.PrcService;
import se.tortevio.prc_new.PrcServiceImpl;
import se.tortevio.stubs.EnterpriseServerStandIn;
import se.tortevio.webcontainer.WebContainer;

/**
 * Against the enterprise-server stand-in: the store registers and asks for a restart;
 * started again (its key store read back), it connects with its certificate, keeps pinging, downloads
 * and installs the configuration, and its web container opens the client-certificate HTTPS port. The
 * store's key store is a copy of the running server's, so that server keeps running unregistered.
 */
public class EnterpriseServerConnectionTest {

  /**
   * Static so the class-level setup and teardown can use it; it is the running server's bean, so
   * every update through it changes that server's parameters.
   */
  private static final SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
  private static File folder;
  /**
   * Every CryptographyServiceImpl built by cryptography() reads this file instead of the running
   * server's key store.
   */
  private static File keyStore;
  private static EnterpriseServerStandIn standIn;
  private static String storeUuid;
  /**
   * Stored rather than asserted in setup, so a timeout fails a test instead of the whole class
   * setup.
   */
  private static boolean restartRequested;
  /**
   * Read at class initialization, before registerTheStore overrides it, so unregister can put the
   * original ping interval back.
   */
  private static long pingIntervalBefore = parameters.getLong(SystemParameters.ENTERPRISE_SERVER_PING_INTERVAL);

  @BeforeClass
  public static void registerTheStore() throws Exception {
    folder = Files.createTempDirectory("es").toFile();
    keyStore = new File(folder, "sslkey.jks");
    // Copied before anything is registered, so the test's key store starts from the server's
    // current keys.
    FileUtils.copyFile(RunningServer.bean(CryptographyService.class).getKeyStore(), keyStore);
    standIn = new EnterpriseServerStandIn(folder);
    // Both ports are passed as 0; the ports actually used are read back through getHttpPort and
    // getHttpsPort, which enterpriseServer injects into each service.
    standIn.start("127.0.0.1", 0, 0);
    // Kept to check that the issued certificate's subject is CN=<store UUID>.
    storeUuid = parameters.getString(SystemParameters.STORE_UUID);
    parameters.update(SystemParameters.ENTERPRISE_SERVER_PING_INTERVAL, "300");

    CountDownLatch restart = new CountDownLatch(1);
    // The wrapper is the latch's countDown, so whatever the service invokes on its
    // ServiceWrapperService releases the await below.
    EnterpriseServerServiceImpl es = enterpriseServer(restart::countDown);
    es.connect();
    // await returns false after 60 seconds without a countdown instead of throwing.
    restartRequested = restart.await(60, TimeUnit.SECONDS);
    // Destroyed before the tests run, so each test opens its own connection from the registered
    // state.
    es.destroy();
  }

  /**
   * Runs after all tests and clears ENTERPRISE_SERVER_UUID so the running server is left
   * unregistered.
   */
  @AfterClass
  public static void unregister() throws Exception {
    standIn.stop();
    parameters.update(SystemParameters.ENTERPRISE_SERVER_UUID, "");
    parameters.update(SystemParameters.ENTERPRISE_SERVER_PING_INTERVAL, String.valueOf(pingIntervalBefore));
    FileUtils.deleteDirectory(folder);
  }

  @Test
  public void theStoreRegistersRestartsAndKeepsPingingOverClientCertificateHttps() throws Exception {
    assertThat(restartRequested).isTrue();
    assertThat(parameters.getString(SystemParameters.ENTERPRISE_SERVER_UUID)).isEqualTo(standIn.getUuid());
    // Read through cryptography(), so this checks the copied key store, not the server's own.
    assertThat(((X509Certificate) cryptography().getCertificate()).getSubjectX500Principal())
        .isEqualTo(new X500Principal("CN=" + storeUuid));

    // The log is captured before connect so entries logged right at connection are not missed.
    try (CapturedLog log = new CapturedLog(EnterpriseServerServiceImpl.class)) {
      // A no-op wrapper; any restart request in this test is ignored.
      EnterpriseServerServiceImpl es = enterpriseServer(() -> { });
      es.connect();
      try {
        assertThat(log.await(20, "L45837", "https://127.0.0.1:" + standIn.getHttpsPort())).isTrue();
        // Polls at most 100 times with 100 ms sleeps, about 10 seconds, and stops as soon as three
        // L45835 entries are seen; the assertion below then reports the final count.
        for (int i = 0; i < 100 && log.count("L45835") < 3; i++) {
          Thread.sleep(100);
        }
        assertThat(log.count("L45835")).isGreaterThanOrEqualTo(3);
        assertThat(es.isConnected()).isTrue();
      } finally {
        // Runs even when an assertion fails, so no connection keeps running into the next test.
        es.destroy();
      }
    }
  }

  @Test
  public void aDifferentPackageIsDownloadedAndInstalledOnTheRestart() throws Exception {
    PrcServiceImpl prcService = RunningServer.bean(PrcServiceImpl.class);
    // The random name tags the prc_history row that the finally block deletes.
    String name = "offered-" + UUID.randomUUID();
    File exported = prcService.generatePrc(new PricerPrcConfiguration(name, "offered", PrcType.CONFIGURATION,
        new ArrayList<>(), new ArrayList<>(), new ArrayList<>()), false);
    File offered = new File(folder, exported.getName());
    FileUtils.moveFile(exported, offered);
    // Saved so the finally block can restore the installed checksum.
    String before = parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM);
    CountDownLatch restart = new CountDownLatch(1);
    EnterpriseServerServiceImpl es = enterpriseServer(() -> { });
    // Captured from the configuration service, which is expected to log L45650 below.
    try (CapturedLog log = new CapturedLog(EnterpriseServerConfigurationServiceImpl.class)) {
      es.connect();
      EnterpriseServerConfigurationServiceImpl configuration =
          new EnterpriseServerConfigurationServiceImpl(es, parameters, restart::countDown);
      configuration.synchronizeConfigurationAsync();
      assertThat(restart.await(30, TimeUnit.SECONDS)).isTrue();
      // The downloaded package must be written to AUTO_STARTED_PRC_FILE byte for byte as offered.
      assertThat(PrcService.AUTO_STARTED_PRC_FILE).hasSameBinaryContentAs(offered);

      // the restart: Server.main installs data/autostart.prc
      assertThat(prcService.install(PrcService.AUTO_STARTED_PRC_FILE.getPath())).isTrue();
      // After install, the stored checksum must be the SHA-1 hex of the offered file's bytes.
      assertThat(parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM))
          .isEqualTo(DigestUtils.sha1Hex(Files.readAllBytes(offered.toPath())));
      // Synchronizing again once that package is installed is expected to log L45650.
      configuration.synchronizeConfigurationAsync();
      assertThat(log.await(20, "L45650")).isTrue();
    } finally {
      // Undoes every side effect: the connection, the autostart file, the checksum parameter and
      // the tagged prc_history row.
      es.destroy();
      PrcService.AUTO_STARTED_PRC_FILE.delete();
      parameters.update(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM, before);
      TestDb.update("DELETE FROM prc_history WHERE CUSTOMER = ?", name);
    }
  }

  @Test
  public void theWebContainersClientCertificatePortOpensWithTheIssuedCertificate() throws Exception {
    CryptographyService store = cryptography();
    // Saved so the finally block can restore the API port.
    int before = parameters.getInt(SystemParameters.API_PORT_HTTPS);
    int port;
    // Port 0 lets the OS pick a free port; closing the socket at the end of the try frees that
    // number for the connector.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    parameters.update(SystemParameters.API_PORT_HTTPS, String.valueOf(port));
    // The private cryptographyService field is set so the connector serves with the test's issued
    // certificate.
    WebContainer container = new WebContainer();
    set(WebContainer.class, container, "cryptographyService", store);
    // getHttpsConnector is private and is called by reflection; the URL below uses the port
    // written to API_PORT_HTTPS just before.
    Method https = WebContainer.class.getDeclaredMethod("getHttpsConnector", Server.class);
    https.setAccessible(true);
    Server jetty = new Server();
    try {
      jetty.addConnector((ServerConnector) https.invoke(container, jetty));
      jetty.start();
      URL url = new URL("https://127.0.0.1:" + port + "/");
      // The Jetty server has no handler added, so 404 shows that the TLS handshake with the
      // store's certificate completed.
      assertThat(connection(url, store, true).getResponseCode()).isEqualTo(404);
      // Without a client certificate the request must fail with an IOException, so the connector
      // demands one.
      assertThatThrownBy(() -> connection(url, store, false).getResponseCode()).isInstanceOf(IOException.class);
    } finally {
      jetty.stop();
      parameters.update(SystemParameters.API_PORT_HTTPS, String.valueOf(before));
    }
  }

  /** A client that trusts the enterprise server's CA, with the store's certificate or without one. */
  private static HttpsURLConnection connection(URL url, CryptographyService store, boolean withCertificate)
      throws Exception {
    // load(null, null) initializes an empty in-memory store; entries cannot be added before it.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setCertificateEntry("ca", store.getCaCertificate());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Trust is initialized while the store holds only the CA certificate.
    trust.init(keys);
    if (withCertificate) {
      // Stored under password "store", the same password passed to KeyManagerFactory.init; without
      // this entry the client offers no certificate.
      keys.setKeyEntry("store", store.getPrivateKey(), "store".toCharArray(), new Certificate[] {store.getCertificate()});
    }
    KeyManagerFactory key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    key.init(keys, "store".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(key.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setSSLSocketFactory(context.getSocketFactory());
    // Accepts any host name, since the URL connects to 127.0.0.1.
    connection.setHostnameVerifier((host, session) -> true);
    return connection;
  }

  /** The store's keys as the server reads them at start, from the test's key store. */
  private static CryptographyServiceImpl cryptography() {
    // Overriding getKeyStore makes this instance read the test's copy.
    CryptographyServiceImpl cryptography = new CryptographyServiceImpl() {
      @Override
      public File getKeyStore() {
        return keyStore;
      }
    };
    // The context's bean factory fills the injected fields before init reads the key store.
    RunningServer.start().getAutowireCapableBeanFactory().autowireBean(cryptography);
    cryptography.init();
    return cryptography;
  }

  /** The enterprise server service as the server builds it at start, pointed at the stand-in. */
  private static EnterpriseServerServiceImpl enterpriseServer(ServiceWrapperService wrapper) throws Exception {
    // A new cryptography instance is built for every service, so each reads the key store as it is
    // at that moment.
    EnterpriseServerServiceImpl es = new EnterpriseServerServiceImpl(parameters, RunningServer.start(),
        cryptography(), wrapper);
    set(EnterpriseServerServiceImpl.class, es, "esHostname", "127.0.0.1");
    set(EnterpriseServerServiceImpl.class, es, "esHttpPort", standIn.getHttpPort());
    set(EnterpriseServerServiceImpl.class, es, "esHttpsPort", standIn.getHttpsPort());
    return es;
  }

  /**
   * Writes a private field declared on type itself; inherited fields are not found by
   * getDeclaredField.
   */
  private static void set(Class<?> type, Object target, String field, Object value) throws Exception {
    Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }
}
