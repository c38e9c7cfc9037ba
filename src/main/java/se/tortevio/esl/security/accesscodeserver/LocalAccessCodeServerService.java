package se.tortevio.esl.security.accesscodeserver;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.EslAccessCode;

/**
 * Implementation of AccessCodeServerService that is able to create access codes internally, without
 * contacting an external server.
 */
@Service("LocalAccessCodeServerService")
public class LocalAccessCodeServerService implements AccessCodeServerService {

	@Autowired
	private SystemParameterInternal systemParameter;

	@Override
	public List<EslAccessCode> getAccessCodes(EslBatch batch) {
		List<EslAccessCode> accessCodes = new ArrayList<>();
		// A null key is concatenated as the text "null", so codes are still produced for every
		// barcode.
		String key = systemParameter.getString(SystemParameters.REGISTRATION_KEY);
		// Create an access code for every barcode in the batch...
		for (String barcode : batch.getBarcodes()) {
			// The same barcode and key always give the same code. It is the first four SHA-1
			// digest bytes read big-endian as a signed int: bytes 01 02 03 04 give 16909060, and a
			// first byte of 0x80 or more gives a negative code.
			Integer accessCode = computeAccessCode(barcode, key);
			// The code is null when SHA-1 is unavailable.
			accessCodes.add(new EslAccessCode(barcode, accessCode, false));
		}
		return accessCodes;
	}

	@Override
	public Map<String, String> lockAccessCodes(EslBatch batch) {
		// Nothing is locked here. Every barcode reports "OK", and a repeated barcode yields one
		// map entry.
		Map<String, String> ret = new HashMap<>();
		for (String barcode : batch.getBarcodes()) {
			ret.put(barcode, "OK");
		}
		return ret;
	}

	@Override
	public Map<String, String> unlockAccessCodes(EslAccessCodeBatch batch) {
		Map<String, String> ret = new HashMap<>();
		for (EslAccessCode eslAccessCode : batch.getEslAccessCodes()) {
			ret.put(eslAccessCode.getBarcode(), "OK");
		}
		return ret;
	}

	/**
	 * Computes the access code of a barcode from the SHA-1 hash of the barcode and the registration key.
	 * 
	 * @return the access code, or null if SHA-1 is not available
	 */
	private Integer computeAccessCode(String barcode, String key) {
		// The access code algorithm use SHA-1 hashing algo
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		// Create str which should be processed by SHA-1 hashing algo
		String input = barcode + "Pricer" + key;

		// hashing
		byte[] digest = md.digest(input.getBytes());

		// extract first four bytes from hash
		ByteBuffer accessCodeBuffer = ByteBuffer.wrap(digest);
		// transform bytes to int
		return accessCodeBuffer.getInt();
	}

	@Override
	public RegistrationStatus registerServer(String storeUuid, String storeName, String username, String password,
			String storeInfo) {
		throw new UnsupportedOperationException("Not supported.");
	}

}
