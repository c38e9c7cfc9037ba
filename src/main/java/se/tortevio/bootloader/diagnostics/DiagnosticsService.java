/*
 * A single operation that produces transmission diagnostics, taking no arguments and returning
 * nothing.
 */
package se.tortevio.bootloader.diagnostics;

public interface DiagnosticsService {

	void generateTransmissionDiagnostics();
}
