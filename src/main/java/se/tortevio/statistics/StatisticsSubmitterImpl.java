/*
 * Packages a JSON string for upload: it deflates the text, encrypts it with a fresh 128-bit AES
 * key in CBC mode, prepends the IV, wraps the AES key with an RSA public key and signs the IV plus
 * ciphertext with an RSA private key, both read from the classpath. The four fields version, data,
 * key and signature are serialized as one JSON object and posted as a multipart text part to the
 * host's /submitStatistics path. The response body is returned unchanged for the caller to
 * interpret.
 */
package se.tortevio.statistics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.util.HttpClientFactory;

@Service("StatisticsSubmitter")
public class StatisticsSubmitterImpl implements StatisticsSubmitter {

    private static final Logger log = LogManager.getLogger(StatisticsSubmitterImpl.class);

    @Autowired
    private HttpClientFactory httpClientFactory;

    /**
     * Sent as the "version" field so the receiver can tell how the payload is built.
     */
    public static final String VERSION = "1";

    /**
     * One generator supplies both the AES key and the IV, so each submission gets fresh values.
     */
    private SecureRandom rnd = new SecureRandom();

    /**
     * Submit a string to the Pricer statistics server.
     * 
     * The string is compressed, encrypted with a random AES key and signed before it is sent.
     * 
     * @param host
     *            Hostname of the server to submit to
     * @param json
     *            String to submit
     * @return result from server
     * @throws IOException
     * @throws GeneralSecurityException
     * @throws URISyntaxException
     */
    public String submit(final String host, String json) throws IOException, GeneralSecurityException, URISyntaxException {
        // Jackson writes the byte array values in this map as Base64 strings in the JSON.
        Map<String, Object> outputData = new HashMap<String, Object>();

        // version
        outputData.put("version", VERSION);

        // random key
        byte[] key = new byte[16];
        // 16 random bytes give an AES-128 key that is new for every call.
        rnd.nextBytes(key);
        byte[] encryptedKey = encryptKey(key);

        // iv
        byte[] ivBytes = new byte[16];
        // The IV must be 16 bytes, the AES block size that CBC requires.
        rnd.nextBytes(ivBytes);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // try-with-resources closes the deflater before baos is read, which writes the final
        // compressed block; reading earlier would lose trailing data.
        try (DeflaterOutputStream dos = new DeflaterOutputStream(baos)) {
            byte[] jsonBytes = json.getBytes(Charsets.UTF_8);
            log.info("L70229 : Statistics size before compression: " + jsonBytes.length);
            dos.write(jsonBytes);
        }

        byte[] encrypted = encryptData(baos.toByteArray(), key, iv);
        // The receiver takes the first 16 bytes as the IV; for example, 100 compressed bytes pad
        // to 112 ciphertext bytes, and 128 bytes are logged.
        encrypted = ArrayUtils.addAll(ivBytes, encrypted);
        log.info("L70230 : Statistics size after compression and encryption: " + encrypted.length);
        outputData.put("data", encrypted);

        outputData.put("key", encryptedKey);
        // The signature covers the IV and ciphertext only, not the wrapped key or the version.
        byte[] signature = sign(encrypted);
        outputData.put("signature", signature);

        try (CloseableHttpClient client = httpClientFactory.createHttpClient()) {
            URI url = new URI("http://" + host + "/submitStatistics");

            ObjectMapper mapper = new ObjectMapper();
            String data = mapper.writeValueAsString(outputData);
            // The whole JSON object travels as a single text part named "data".
            HttpEntity entity = MultipartEntityBuilder.create().addTextBody("data", data).build();

            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            HttpResponse response = client.execute(httpPost);

            // IOUtils.toString without a charset decodes with the platform default charset.
            String result = IOUtils.toString(response.getEntity().getContent()); // expect "OK"
            return result;
        }
    }

    private byte[] encryptData(byte[] src, byte[] key, IvParameterSpec iv) throws GeneralSecurityException, IOException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // PKCS5 padding always adds 1 to 16 bytes, so the output is a whole number of 16-byte
        // blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encrypted = cipher.doFinal(src);

        return encrypted;
    }

    private byte[] sign(byte[] encrypted) throws GeneralSecurityException, IOException {
        // The private key is read and parsed again on every call.
        PrivateKey key = readPrivateKeyFromFile("/r3server.key.der");
        Signature instance = Signature.getInstance("SHA256withRSA");
        instance.initSign(key);
        instance.update(encrypted);
        byte[] signature = instance.sign();
        return signature;
    }

    private byte[] encryptKey(byte[] input) throws GeneralSecurityException, IOException {
        PublicKey pubKey = readPublicKeyFromFile("/publicStatistics.crt.der");

        // "RSA" alone uses the provider's default mode and padding for wrapping the 16-byte AES
        // key.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        // The buffer is sized by getOutputSize; update may produce no bytes for RSA, so doFinal
        // writes the block at offset enc_len and the full buffer is returned.
        byte[] encrypted = new byte[cipher.getOutputSize(input.length)];
        int enc_len = cipher.update(input, 0, input.length, encrypted, 0);
        enc_len += cipher.doFinal(encrypted, enc_len);

        return encrypted;
    }

    private PublicKey readPublicKeyFromFile(String keyFile) throws GeneralSecurityException, IOException {
        byte[] encodedPubKey;
        // The leading slash resolves the resource from the classpath root rather than from this
        // class's package.
        try (InputStream is = getClass().getResourceAsStream(keyFile)) {
            encodedPubKey = IOUtils.toByteArray(is);
        }
        // The resource must hold a DER-encoded X.509 SubjectPublicKeyInfo structure.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedPubKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        return pubKey;
    }

    private PrivateKey readPrivateKeyFromFile(String keyFile) throws GeneralSecurityException, IOException {
        byte[] encodedPrivKey;
        try (InputStream is = getClass().getResourceAsStream(keyFile)) {
            encodedPrivKey = IOUtils.toByteArray(is);
        }
        // The resource must hold a DER-encoded PKCS#8 private key.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(encodedPrivKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPrivateKey privKey = (RSAPrivateKey) keyFactory.generatePrivate(spec);
        return privKey;
    }

}
