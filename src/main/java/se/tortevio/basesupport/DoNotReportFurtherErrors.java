/*
 * Lets an exception tell its catcher, per instance, whether further error reporting should be
 * skipped.
 */
package se.tortevio.basesupport;

/**
 * Marks an exception whose failure has already been reported, so that the catcher can skip
 * reporting further errors for it.
 */
public interface DoNotReportFurtherErrors {

	boolean doNotReportFurtherErrors();

}
