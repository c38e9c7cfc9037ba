/*
 * Runs two JDK HTTP servers over one folder: a plain one that serves the CA certificate as PEM and
 * turns a store's PEM certificate request into a CA-signed certificate, and a TLS one that
 * requires a client certificate from that CA whose subject is CN= followed by the store UUID in
 * the path. The constructor loads the CA key and certificate from ca.p12, or creates a self-signed
 * pair and saves it there. start then makes a new server key pair, signed by the CA for CN= the
 * host, so it must follow the constructor. Every handler goes through handle, which turns any
 * exception into a 400 carrying the exception text and then closes the exchange. Each store call
 * looks for the newest .prc file again, by modification time and then by name, so a package added
 * to the folder is served without a restart. When there is no package, the checksum is null and
 * the download gets 404.
 */
package se.tortevio.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import se.tortevio.es.api.internal.central.v1.model.PingResponse;
import se.tortevio.es.api.internal.central.v1.model.StoreConfigurationInfo;
import se.tortevio.es.api.internal.central.v1.model.StoreRegistrationRequest;
import se.tortevio.es.api.internal.central.v1.model.StoreRegistrationResponse;

/**
 * STAND-IN (stubs/) for the enterprise server that a store registers with. It holds a CA (kept in
 * ca.p12 in its folder), serves the CA certificate and signs the store's certificate request at
 * registration over plain HTTP; over HTTPS, where only certificates of that CA get in, it answers a
 * store's connect, ping, configuration checksum and configuration package. The package is the newest
 * .prc file in the folder, and its checksum is the SHA-1 of that file.
 *
 * Start: java -cp target/classes:$(cat target/classpath.txt) se.tortevio.stubs.EnterpriseServerStandIn
 * folder httpPort httpsPort
 */
public class EnterpriseServerStandIn {

  private static final String API = "/api/internal/central/v1";
  private static final char[] PASSWORD = "stand-in".toCharArray();

  private final File folder;
  private final ObjectMapper json = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
  private final PrivateKey caKey;
  private final X509Certificate ca;
  private HttpServer http;
  private HttpsServer https;

  public EnterpriseServerStandIn(File folder) throws Exception {
    this.folder = folder;
    File file = new File(folder, "ca.p12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        store.load(in, PASSWORD);
      }
    } else {
      KeyPair pair = newKeyPair();
      X500Name name = new X500Name("CN=Enterprise Server Stand-in CA");
      store.load(null, null);
      store.setKeyEntry("ca", pair.getPrivate(), PASSWORD,
          new Certificate[] {certificate(name, pair.getPrivate(), name, pair.getPublic(), true)});
      try (OutputStream out = new FileOutputStream(file)) {
        store.store(out, PASSWORD);
      }
    }
    caKey = (PrivateKey) store.getKey("ca", PASSWORD);
    ca = (X509Certificate) store.getCertificate("ca");
  }

  public static void main(String[] args) throws Exception {
    EnterpriseServerStandIn server = new EnterpriseServerStandIn(new File(args[0]));
    server.start("127.0.0.1", Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    System.out.println("Enterprise server stand-in " + server.getUuid() + " on http " + args[1] + ", https "
        + args[2] + ", packages from " + new File(args[0]).getAbsolutePath());
  }

  public void start(String host, int httpPort, int httpsPort) throws Exception {
    http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
    http.createContext(API + "/ca/ca.crt", exchange -> handle(exchange, () -> respond(exchange, 200, "text/plain", pem(ca).getBytes(StandardCharsets.US_ASCII))));
    http.createContext(API + "/stores/register", exchange -> handle(exchange, () -> register(exchange)));
    https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverContext(host)) {
      @Override
      public void configure(HttpsParameters parameters) {
        SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
        ssl.setNeedClientAuth(true);
        parameters.setSSLParameters(ssl);
      }
    });
    https.createContext(API + "/stores/", exchange -> handle(exchange, () -> store((HttpsExchange) exchange)));
    http.start();
    https.start();
  }

  public void stop() {
    http.stop(0);
    https.stop(0);
  }

  public int getHttpPort() {
    return http.getAddress().getPort();
  }

  public int getHttpsPort() {
    return https.getAddress().getPort();
  }

  /** The enterprise server's UUID, which belongs with its CA. */
  public String getUuid() throws Exception {
    return UUID.nameUUIDFromBytes(ca.getEncoded()).toString();
  }

  /** Signs the store's certificate request when it is signed by its key and names the store. */
  private void register(HttpExchange exchange) throws Exception {
    StoreRegistrationRequest request = json.readValue(exchange.getRequestBody(), StoreRegistrationRequest.class);
    JcaPKCS10CertificationRequest csr;
    try (PEMParser parser = new PEMParser(new StringReader(request.getCertificateSigningRequest()))) {
      csr = new JcaPKCS10CertificationRequest((org.bouncycastle.pkcs.PKCS10CertificationRequest) parser.readObject());
    }
    if (StringUtils.isBlank(request.getStoreUuid())
        || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))
        || !csr.getSubject().equals(new X500Name("CN=" + request.getStoreUuid()))) {
      throw new IllegalArgumentException("Refused registration of store '" + request.getStoreUuid() + "', subject " + csr.getSubject());
    }
    X509Certificate certificate = certificate(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), caKey,
        csr.getSubject(), csr.getPublicKey(), false);
    System.out.println("Registered store " + request.getStoreUuid() + ", certificate " + certificate.getSerialNumber());
    respond(exchange, 200, "application/json", json.writeValueAsBytes(new StoreRegistrationResponse(getUuid(), pem(certificate))));
  }

  /** The calls of a registered store, whose client certificate names the store of the path. */
  private void store(HttpsExchange exchange) throws Exception {
    String[] path = exchange.getRequestURI().getPath().substring((API + "/stores/").length()).split("/");
    if (path.length != 2 || !exchange.getSSLSession().getPeerPrincipal().equals(new X500Principal("CN=" + path[0]))) {
      exchange.sendResponseHeaders(403, -1);
      return;
    }
    File prc = newestPackage();
    switch (exchange.getRequestMethod() + " " + path[1]) {
      case "PUT connect":
        System.out.println("Store " + path[0] + " connected");
        exchange.sendResponseHeaders(200, -1);
        break;
      case "GET ping":
        System.out.println("Store " + path[0] + " pinged");
        respond(exchange, 200, "application/json", json.writeValueAsBytes(new PingResponse()));
        break;
      case "GET synchronize-configuration-checksum":
        String checksum = prc == null ? null : DigestUtils.sha1Hex(Files.readAllBytes(prc.toPath()));
        System.out.println("Store " + path[0] + " has configuration " + exchange.getRequestURI().getQuery() + ", package " + prc
            + " has " + checksum);
        respond(exchange, 200, "application/json", json.writeValueAsBytes(new StoreConfigurationInfo(checksum)));
        break;
      case "GET configuration.prc":
        if (prc == null) {
          exchange.sendResponseHeaders(404, -1);
        } else {
          System.out.println("Store " + path[0] + " downloads " + prc);
          respond(exchange, 200, "application/octet-stream", Files.readAllBytes(prc.toPath()));
        }
        break;
      default:
        exchange.sendResponseHeaders(404, -1);
    }
  }

  private File newestPackage() {
    File[] packages = folder.listFiles((dir, name) -> name.endsWith(".prc"));
    return packages == null ? null : Arrays.stream(packages)
        .max(Comparator.comparingLong(File::lastModified).thenComparing(File::getName)).orElse(null);
  }

  private SSLContext serverContext(String host) throws Exception {
    KeyPair pair = newKeyPair();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[] {
        certificate(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), caKey, new X500Name("CN=" + host),
            pair.getPublic(), false), ca});
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("ca", ca);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(trust);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    return context;
  }

  private static KeyPair newKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048, new SecureRandom());
    return generator.generateKeyPair();
  }

  /** A certificate valid from an hour ago for ten years, for client and server use unless it is a CA. */
  private static X509Certificate certificate(X500Name issuer, PrivateKey signer, X500Name subject, PublicKey key,
                                             boolean authority) throws Exception {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
        new Date(now - 3_600_000L), new Date(now + 3_650L * 24 * 3_600_000L), subject, key);
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(authority));
    if (!authority) {
      builder.addExtension(Extension.extendedKeyUsage, false,
          new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth}));
    }
    return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
  }

  private static String pem(Object object) throws IOException {
    StringWriter text = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
      writer.writeObject(object);
    }
    return text.toString();
  }

  private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Answers 400 with the reason when a call fails. */
  private static void handle(HttpExchange exchange, Call call) throws IOException {
    try {
      call.run();
    } catch (Exception e) {
      System.out.println("Refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
      respond(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
    exchange.close();
  }

  private interface Call {
    void run() throws Exception;
  }
}
