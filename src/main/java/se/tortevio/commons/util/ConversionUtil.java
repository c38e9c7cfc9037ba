/*
 * Turns strings, and Position or Shape objects serialized to JSON by one shared Jackson mapper,
 * into Base64 text and back. Encoding appends a one-byte XOR checksum of the UTF-8 bytes, then
 * XORs each data byte with that checksum (mixed with 91) shifted left by the byte index mod 5.
 * Decoding reads the trailing byte, rebuilds the same mask and strips it.
 */
package se.tortevio.commons.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.shapes.Shape;

public class ConversionUtil {
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Example: "A" is 0x41, so the checksum is 0x41 and the mask is 0x41^91 = 0x1A, giving bytes
	 * 0x5B then 0x41 before Base64; an empty string encodes a single zero byte.
	 */
	public static String convertString(String input) throws UnsupportedEncodingException {
		byte[] utf8 = input.getBytes("UTF-8");
		byte[] bytes = new byte[utf8.length + 1];

		System.arraycopy(utf8, 0, bytes, 0, utf8.length);

        byte code = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			code ^= bytes[i] + i;
		}
		bytes[bytes.length - 1] = code;
			
		code ^= 91;
		for (int i = 0; i < bytes.length - 1; i++) {
			bytes[i] ^= 0xFF & (code << (i % 5));
		}
	        
		return new String(Base64.encodeBase64(bytes), "UTF-8");
	}

	/**
	 * Input that decodes to zero bytes throws ArrayIndexOutOfBoundsException when the trailing
	 * byte is read; the trailing byte itself was never masked, so it is used as stored.
	 */
	public static String restoreString(String input) throws UnsupportedEncodingException {
		byte[] bytes = Base64.decodeBase64(input.getBytes("UTF-8"));
		byte code = bytes[bytes.length - 1];
		
		code ^= 91;
		for (int i = 0; i < bytes.length - 1; i++) {
			bytes[i] ^= code << (i % 5);
		}
		
		return new String(bytes, 0, bytes.length - 1, "UTF-8");
	}
	
	public static String convertPosition(Position position) throws IOException {
		String json = mapper.writeValueAsString(position);
		return convertString(json);
	}

	public static Position restorePosition(String input) throws IOException {
		String jsonPosition = restoreString(input);
		return mapper.readValue(jsonPosition, Position.class);		
		
	}
	
	public static String convertShape(Shape shape) throws IOException {
		String coded = mapper.writeValueAsString(shape);
		return convertString(coded);
	}

	/**
	 * Accepts either plain Position JSON or already encoded text and returns the encoded form in
	 * both cases, or null when neither parse succeeds.
	 */
	public static String convertPosition(String input) {
		// First try to convert JSON -> Base64 (JSON to text using base64)
		try {
			return convertPosition(new ObjectMapper().readValue(input, Position.class));
		} catch (IOException e) {
		}
		//Then try to convert Base64 -> JSON
		try {
			return convertPosition(restorePosition(input));
		} catch (IOException e) {
		}
		
		return null;
	}
}
