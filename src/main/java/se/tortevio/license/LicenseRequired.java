/*
 * Runtime-retained method annotation naming the feature a method needs and whether lacking it
 * fails quietly.
 */
package se.tortevio.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method that needs a license feature; LicenseAspect checks it. With silent set,
 * the method returns null instead of throwing NotLicensedException.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LicenseRequired {
	LicenseFeature value();

	/**
	 * Off by default, so an unlicensed call throws unless the method opts in.
	 */
	boolean silent() default false;
}
