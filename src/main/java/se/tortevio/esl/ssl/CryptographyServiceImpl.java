/*
 * Keeps a JKS key store file in the config folder that holds a self-signed RMI key and, later, an
 * ES communication key with its CA-signed chain. init restores the CA certificate and the ES key
 * pair from the file into fields, and the getters read only those fields. getEsCsr creates or
 * reuses the ES key pair and returns a PEM request. setEsCaCertificate stores the CA.
 * setEsCommunicationCertificate checks the signed reply against that CA and writes the key and
 * chain. The store file must already exist, for example from generateRmiKey, because every later
 * call loads it first.
 */
package se.tortevio.esl.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

@Service
public class CryptographyServiceImpl implements CryptographyService {

    private static final Logger log = LogManager.getLogger(CryptographyServiceImpl.class);
    /**
     * RSA modulus length in bits for both the RMI key and the ES communication key.
     */
    private static final int KEYSIZE = 4096;
    private static final String ES_COMMUNICATION_KEY_ALIAS = "EsCommunicationKey";
    public static final String ES_CA_ALIAS = "EsCa";

    @Autowired
    private SystemParameterInternal systemParameter;

    /**
     * Held in memory from getEsCsr until setEsCommunicationCertificate saves it, and restored by
     * init once saved.
     */
    private KeyPair esCommKeyPair;
    private X509Certificate caCertificate;
    private X509Certificate esCommCertificate;

    static {
        // Runs once at class load, so the "BC" provider requested in convertToCertificate is
        // registered.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * A missing file or any load or key error is swallowed, which leaves the fields null, and the
     * getters then return null.
     */
    @PostConstruct
    public void init() {
        try {
            File file = this.getKeyStore();
            if (file.exists()) {
                KeyStore keyStore = this.loadKeyStore(file);
                if (keyStore.containsAlias(ES_CA_ALIAS)) {
                    this.caCertificate = (X509Certificate) keyStore.getCertificate(ES_CA_ALIAS);
                }
                if (keyStore.containsAlias(ES_COMMUNICATION_KEY_ALIAS)) {
                    RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) keyStore.getKey(ES_COMMUNICATION_KEY_ALIAS, CryptographyService.PASSWORD.toCharArray());
                    // A JKS key entry holds only the private key, so the public key is rebuilt
                    // from the modulus and public exponent that the CRT private key carries.
                    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent());
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
                    this.esCommKeyPair = new KeyPair(publicKey, privateKey);
                    this.esCommCertificate = (X509Certificate) keyStore.getCertificate(ES_COMMUNICATION_KEY_ALIAS);
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            //No cert okay, stay quiet.
        }
    }

    @Override
    public File getKeyStore() {
        return R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.CONFIG, "sslkey.jks");
    }

    /**
     * Acts only when no store file exists, so an existing store is never overwritten; failures are
     * logged rather than thrown.
     */
    @Override
    public void generateRmiKey() {
        try {
            File file = this.getKeyStore();
            if (!file.exists()) {
                log.info("L45460 : Generating ssl key.");
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                keyPairGenerator.initialize(KEYSIZE, new SecureRandom());
                KeyPair keyPair = keyPairGenerator.generateKeyPair();

                X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
                v3CertGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
                v3CertGen.setIssuerDN(new X509Principal("CN=Pricer Server, L=Stockholm, C=SE"));
                // Backdated by one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                v3CertGen.setNotBefore(new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24));
                // 1000L * 60 * 60 * 24 * 365 * 30 = 946,080,000,000 ms, about 30 years; the long
                // literal matters, since one year alone (31,536,000,000) already exceeds the int
                // range.
                v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 365 * 30)));
                // Issuer equals subject and the certificate is signed with its own private key, so
                // it is self-signed.
                v3CertGen.setSubjectDN(new X509Principal("CN=Pricer Server, L=Stockholm, C=SE"));
                v3CertGen.setPublicKey(keyPair.getPublic());
                v3CertGen.setSignatureAlgorithm("SHA256withRSA");

                X509Certificate cert = v3CertGen.generate(keyPair.getPrivate());

                KeyStore keyStore = KeyStore.getInstance("JKS");
                // load(null, null) initialises an empty store; setKeyEntry on an unloaded store
                // throws KeyStoreException.
                keyStore.load(null, null);
                // The RMI key uses its own alias, apart from the two ES aliases, and its chain is
                // the single self-signed certificate.
                keyStore.setKeyEntry("PricerKey", keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{cert});
                this.saveKeyStore(file, keyStore);
            }
        } catch (IOException | GeneralSecurityException e) {
            log.error("L45459 : Failed to create key.", e);
        }
    }

    private void saveKeyStore(File file, KeyStore keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // FileOutputStream truncates the file, so each save rewrites the whole store from the
        // in-memory KeyStore.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            keyStore.store(stream, PASSWORD.toCharArray());
        }
    }

    @Override
    public String getEsCsr() {
        try {
            File file = this.getKeyStore();
            KeyStore keyStore = this.loadKeyStore(file);
            // A new pair is generated only when the store has no ES communication entry and no pair
            // is held in memory; otherwise the pair restored by init() or generated earlier is
            // reused. A new pair is written to the store only by setEsCommunicationCertificate.
            if (!keyStore.containsAlias(ES_COMMUNICATION_KEY_ALIAS) && this.esCommKeyPair == null) {
                log.info("L45656 : Generating es communication key.");
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                keyPairGenerator.initialize(KEYSIZE, new SecureRandom());
                this.esCommKeyPair = keyPairGenerator.generateKeyPair();
            }

            // The store UUID parameter becomes the request subject; a UUID "abc" gives the subject
            // "CN=abc".
            String csrName = this.systemParameter.getString(SystemParameters.STORE_UUID);
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + csrName), this.esCommKeyPair.getPublic());
            JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");

            ContentSigner signer = csBuilder.build(this.esCommKeyPair.getPrivate());
            PKCS10CertificationRequest certificationRequest = p10Builder.build(signer);
            // The request is returned as PEM text through convertToString.
            return this.convertToString(certificationRequest);
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            log.error("L45655 : Failed to create key.", e);
            // Unlike generateRmiKey, failures here reach the caller as a runtime exception.
            throw new PricerRuntimeException("Key generation failed", e);
        }
    }

    @Override
    public void setEsCaCertificate(String pemCa) {
        try {
            File file = this.getKeyStore();
            KeyStore keyStore = this.loadKeyStore(file);
            // The field is updated before the save, so it changes even when saving then throws.
            this.caCertificate = this.convertToCertificate(pemCa);
            // setCertificateEntry replaces any CA already stored under this alias.
            keyStore.setCertificateEntry(ES_CA_ALIAS, this.caCertificate);
            this.saveKeyStore(file, keyStore);
        } catch (IOException | GeneralSecurityException e) {
            throw new PricerRuntimeException("Key generation failed", e);
        }
    }

    @Override
    public void setEsCommunicationCertificate(String pemCertificate) {
        try {
            File file = this.getKeyStore();
            KeyStore keyStore = this.loadKeyStore(file);

            X509Certificate certificate = this.convertToCertificate(pemCertificate);
            // Throws CertificateExpiredException or CertificateNotYetValidException, both
            // GeneralSecurityExceptions, which are wrapped below.
            certificate.checkValidity();
            // Requires a CA certificate already set by setEsCaCertificate or restored by init; a
            // signature not made by that CA throws here.
            certificate.verify(this.caCertificate.getPublicKey());
            // Assigned only after both checks pass, so a rejected certificate never replaces the
            // current one.
            this.esCommCertificate = certificate;

            // The private key must be the one whose public key went into the request from
            // getEsCsr; the chain is the leaf first, then the CA.
            keyStore.setKeyEntry(ES_COMMUNICATION_KEY_ALIAS, this.esCommKeyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { this.esCommCertificate, this.caCertificate });
            this.saveKeyStore(file, keyStore);

        } catch (IOException | GeneralSecurityException e) {
            throw new PricerRuntimeException("Key generation failed", e);
        }
    }

    @Override
    public Key getPrivateKey() {
        // Null until init restores a pair or getEsCsr generates one.
        if (this.esCommKeyPair == null) {
            return null;
        } else {
            return this.esCommKeyPair.getPrivate();
        }
    }

    @Override
    public Certificate getCertificate() {
        return this.esCommCertificate;
    }

    @Override
    public Certificate getCaCertificate() {
        return this.caCertificate;
    }

    /**
     * A missing file throws FileNotFoundException, an IOException that callers wrap or swallow.
     */
    private KeyStore loadKeyStore(File file) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            keyStore.load(inputStream, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    private X509Certificate convertToCertificate(String pemCertificate) throws IOException, CertificateException {
        PEMParser pemParser = new PEMParser(new StringReader(pemCertificate));
        // Reads only the first PEM object; text that is not a certificate fails the cast below
        // with ClassCastException, which the callers do not catch.
        Object parsed = pemParser.readObject();

        JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
        return certificateConverter.setProvider("BC").getCertificate((X509CertificateHolder) parsed);
    }

    private String convertToString(Object object) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        pemWriter.writeObject(object);
        // JcaPEMWriter buffers its output, so closing it flushes the PEM text into the
        // StringWriter before it is read.
        pemWriter.close();
        return stringWriter.toString();
    }
}
