/*
 * Extends DiagnosticsService with cleanOldEntries, which takes the number of days to keep.
 */
package se.tortevio.bootloader.diagnostics;

public interface DiagnosticsServiceInternal extends DiagnosticsService {

	void cleanOldEntries(int daysToKeep);
}
