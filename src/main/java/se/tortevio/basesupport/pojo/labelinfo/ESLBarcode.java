/*
 * Wraps a raw barcode string with value equality and a null-or-empty check, before any format is
 * checked.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;

/**
 * An ESL barcode as given by a client, not yet validated. See {@link ValidESLBarcode}.
 */
public class ESLBarcode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String barcode;

	public ESLBarcode() {
	}

	public ESLBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public static boolean isNullOrEmpty(ESLBarcode barcode) {
		// A null object, a null string and an empty string all count; a string of spaces does not.
		return barcode == null || barcode.getBarcode() == null || barcode.getBarcode().isEmpty();
	}

	@Override
	public int hashCode() {
		return barcode == null ? 0 : barcode.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Using getClass() keeps a subclass instance from comparing equal to a plain barcode.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ESLBarcode other = (ESLBarcode) obj;
		return barcode == null ? other.barcode == null : barcode.equals(other.barcode);
	}

	@Override
	public String toString() {
		// Returns null when no barcode has been set.
		return barcode;
	}
}
