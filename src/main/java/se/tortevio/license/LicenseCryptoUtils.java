/*
 * Turns a stored license key string into a LicenseKey. The Base64 text holds an IV, an
 * RSA-encrypted AES key, an RSA signature and an encrypted payload. The AES key is recovered with
 * a classpath private key, and the payload is AES-decrypted and inflated. Its signature is then
 * checked with a classpath public key, and only after that is the JSON parsed. A failure in these
 * steps logs a warning and returns null, so that license is skipped.
 */
package se.tortevio.license;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.entity.LicenseEntity;

public class LicenseCryptoUtils {
	
	private static final Logger log = LogManager.getLogger(LicenseCryptoUtils.class);
	
	public LicenseKey decrypt(LicenseEntity le) {
		try {
			String licenseKey = le.getLicenseKey();
	
			// Byte layout: 0 to 15 IV, 16 to 271 encrypted key, 272 to 527 signature, 528 to the
			// end encrypted data.
			byte[] decoded = Base64.decodeBase64(licenseKey);
	
			// Encryption Start Vector (16)
			byte[] ivBytes = Arrays.copyOfRange(decoded, 0, 16);
	
			// Encrypted Key (256)
			byte[] encryptedKey = Arrays.copyOfRange(decoded, 16, 272);
			
			// Signature (256)
			byte[] sign = Arrays.copyOfRange(decoded, 272, 528);
	
			// Encrypted Data
			byte[] encrypted = Arrays.copyOfRange(decoded, 528, decoded.length);
			
			// Only the first 16 bytes of the RSA output are used, giving an AES-128 key.
			byte[] key = Arrays.copyOfRange(decryptKey(encryptedKey), 0, 16);
			byte[] jsonBytes = decryptData(encrypted, key, ivBytes);
		
			// The signature covers the decompressed JSON, not the encrypted bytes, so it can only
			// be checked after decryption.
			boolean verified = verifySignature(jsonBytes, sign);
			if(!verified) {
				log.warn("L67474 : Unable to verify signature of license, id {}, ignoring this license. Continuing with next.", le.getId());
				return null;
			}
			String json = new String(jsonBytes, Charset.forName("UTF-8"));
			
			final ObjectMapper mapper = new ObjectMapper();
			// Unknown JSON properties are ignored, and every Map-typed property of LicenseKey is
			// read through LicenseFeatureDeserializer.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			final SimpleModule module = new SimpleModule("LicenseModule", new Version(1, 0, 0, null));
			module.addDeserializer(Map.class, new LicenseFeatureDeserializer());
			mapper.registerModule(module);
			return mapper.readValue(json, LicenseKey.class);
		} catch(ArrayIndexOutOfBoundsException | IOException | GeneralSecurityException e) {
			// If we get any kind of exception, assume that we cannot understand this license, continue without it.
			log.warn("L67473 : Unable to read or parse license, id {}, ignoring this license. Continuing with next.", le.getId(), e);
			return null;
		}
	}

	private byte[] decryptKey(byte[] input) throws GeneralSecurityException, IOException {
		// The key resource is read again on every call.
		PrivateKey privKey = readPrivateKeyFromFile("se/tortevio/license/license-encryption.key.der");
		
    	// Plain "RSA" uses the provider's default mode and padding.
    	Cipher cipher = Cipher.getInstance("RSA");           
    	cipher.init(Cipher.DECRYPT_MODE, privKey);

    	byte[] encrypted = new byte[cipher.getOutputSize(input.length)];

    	int encLen = cipher.update(input, 0, input.length, encrypted, 0);
    	encLen += cipher.doFinal(encrypted, encLen);
    	return encrypted;
	}
	
	private PrivateKey readPrivateKeyFromFile(String keyFile) throws GeneralSecurityException, IOException {
		byte[] encodedPrivKey;
		try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(keyFile)) {
		    encodedPrivKey = IOUtils.toByteArray(inputStream);
		}
		// The resource must hold a DER-encoded PKCS#8 private key.
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(encodedPrivKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPrivateKey privKey = (RSAPrivateKey) keyFactory.generatePrivate(spec);
		return privKey;
	}

	private byte[] decryptData(byte[] src, byte[] key, byte[] ivBytes) throws GeneralSecurityException, IOException {
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

		byte[] decrypted = cipher.doFinal(src);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		// Closing the stream finishes inflation and writes the remaining bytes, so the output is
		// read only after the try block.
		try(InflaterOutputStream inflaterStream = new InflaterOutputStream(outputStream)) {
			inflaterStream.write(decrypted, 0, decrypted.length);
		}
		return outputStream.toByteArray();
	}
	
	private boolean verifySignature(byte[] data, byte[] signature)  {
		try {
			PublicKey key = readPublicKeyFromFile("se/tortevio/license/license-sign.crt.der");
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(key);
			sig.update(data);
			return sig.verify(signature);
		} catch (GeneralSecurityException | IOException ex) {
			// A key-loading or verification error counts as a failed check, which decrypt treats
			// like a bad signature.
			return false;
		}
	}
	
	private PublicKey readPublicKeyFromFile(String keyFile) throws GeneralSecurityException, IOException {
		byte[] encodedPubKey;
		try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(keyFile)) {
		    encodedPubKey = IOUtils.toByteArray(inputStream);
		}
		// The resource must hold a DER-encoded X.509 public key structure.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedPubKey);		
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(keySpec);
		return pubKey;
	}
}
