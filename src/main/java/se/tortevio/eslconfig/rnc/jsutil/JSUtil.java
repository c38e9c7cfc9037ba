/*
 * Parses loosely typed script values into an int or a boolean, and reports failure through a found
 * flag instead of throwing.
 */
package se.tortevio.eslconfig.rnc.jsutil;

/**
 * Reads the values that conversion scripts put in their overridden field properties. A script
 * number may come as any Number (integral doubles included) or as its text; a boolean as a
 * Boolean or the text "true"/"false".
 */
public final class JSUtil {

	private JSUtil() {
	}

	/**
	 * Accepts only whole values: 3.0 gives 3, while 3.5 and NaN give not found; a whole value
	 * beyond int range is narrowed by the cast to Integer.MAX_VALUE or MIN_VALUE.
	 */
	public static JSNumberConversionResult jsToInt(Object value) {
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d)) {
				return new JSNumberConversionResult(true, (int) d);
			}
		} else if (value instanceof String) {
			try {
				// Text goes through Double.valueOf and back into the Number branch, so " 7 " and
				// "7.0" give 7.
				return jsToInt(Double.valueOf(((String) value).trim()));
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return new JSNumberConversionResult(false, 0);
	}

	/**
	 * Case is ignored, so "TRUE" gives true; null, numbers and other text give not found.
	 */
	public static JSBooleanConversionResult jsToBoolean(Object value) {
		if (value instanceof Boolean) {
			return new JSBooleanConversionResult(true, (Boolean) value);
		} else if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
				return new JSBooleanConversionResult(true, Boolean.parseBoolean(s));
			}
		}
		return new JSBooleanConversionResult(false, false);
	}
}
