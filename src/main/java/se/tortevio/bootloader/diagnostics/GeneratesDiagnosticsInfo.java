/*
 * A single callback method that receives a DiagnosticsInfo and returns nothing.
 */
package se.tortevio.bootloader.diagnostics;

/**
 * A bean that adds its own state to the diagnostics that DiagnosticsServiceImpl collects.
 */
public interface GeneratesDiagnosticsInfo {

	void addDiagnosticsInfo(DiagnosticsInfo info);
}
