/*
 * A class with only a private constructor and no members, so it is never instantiated.
 */
package se.tortevio.basesupport.util;

/**
 * Names the logger of the service helpers, such as the output pumps of ShellCmd.
 */
public final class PricerServiceUtil {

	private PricerServiceUtil() {
	}
}
