/*
 * Contract for the server's key material: a self-signed key store for RMI, a certificate request
 * for ES communication, the CA and signed certificates sent back, and the shared store password.
 */
package se.tortevio.esl.ssl;

import java.io.File;
import java.security.Key;
import java.security.cert.Certificate;

public interface CryptographyService {
    public static final String PASSWORD = "PricerPassword";

    public void generateRmiKey();

    public File getKeyStore();

    public String getEsCsr();

    public void setEsCaCertificate(String certificate);

    public void setEsCommunicationCertificate(String certificate);

    public Key getPrivateKey();

    public Certificate getCertificate();

    public Certificate getCaCertificate();
}
