/*
 * Makes sure every instance holds one uppercase letter followed by 16 digits, and splits that
 * string into revision, PLID and type id when asked. Client input goes through the throwing
 * constructors. createFromSafeSource turns a format failure into an unchecked exception instead.
 * Equality, hashing and ordering all use the plain string, so sorting is lexicographic.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.regex.Pattern;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.esl.type.Revision;

/**
 * A validated ESL barcode: 17 characters, the revision letter, the 12 digit physical id (PLID)
 * and the 4 digit ESL type id. The broadcast barcode has PLID 0, the address every ESL listens to.
 */
public class ValidESLBarcode implements Serializable, Comparable<ValidESLBarcode> {

	private static final long serialVersionUID = 1L;

	private static final Pattern FORMAT = Pattern.compile("[A-Z][0-9]{16}");

	/**
	 * Built through the private constructor, which skips the format check.
	 */
	private static final ValidESLBarcode BROADCAST = new ValidESLBarcode("A0000000000000000", true);

	private final String barcode;

	public ValidESLBarcode(String barcode) throws InvalidBarcodeException {
		if (barcode == null || !FORMAT.matcher(barcode).matches()) {
			throw new InvalidBarcodeException("Invalid ESL barcode: " + barcode);
		}
		this.barcode = barcode;
	}

	public ValidESLBarcode(ESLBarcode barcode) throws InvalidBarcodeException {
		this(barcode == null ? null : barcode.getBarcode());
	}

	private ValidESLBarcode(String barcode, boolean trusted) {
		this.barcode = barcode;
	}

	/**
	 * For barcodes that were validated before, such as those read from the database. An invalid
	 * barcode gives an IllegalArgumentException.
	 */
	public static ValidESLBarcode createFromSafeSource(String barcode) {
		try {
			return new ValidESLBarcode(barcode);
		} catch (InvalidBarcodeException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static ValidESLBarcode createFromSafeSource(ESLBarcode barcode) {
		return createFromSafeSource(barcode.getBarcode());
	}

	public static ValidESLBarcode getBroadcastBarcode() {
		return BROADCAST;
	}

	public String getBarcode() {
		return barcode;
	}

	public long getPLId() {
		// Characters 1 to 12. For B1234567890123456 the PLID is 123456789012, which is beyond the
		// int range, so a long is needed.
		return Long.parseLong(barcode.substring(1, 13));
	}

	public int getPLTypeId() {
		// The last four characters; in the example above, 3456.
		return Integer.parseInt(barcode.substring(13, 17));
	}

	public Revision getRevision() {
		return Revision.valueOf(barcode.substring(0, 1));
	}

	public boolean isBroadcastESL() {
		// True for any revision letter and any type id when all 12 PLID digits are zero.
		return getPLId() == 0;
	}

	@Override
	public int compareTo(ValidESLBarcode o) {
		return barcode.compareTo(o.barcode);
	}

	@Override
	public int hashCode() {
		return barcode.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so null is never equal.
		return obj instanceof ValidESLBarcode && barcode.equals(((ValidESLBarcode) obj).barcode);
	}

	@Override
	public String toString() {
		return barcode;
	}
}
