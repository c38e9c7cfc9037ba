/*
 * A Spring singleton that keeps at most one pending error code; a caller stores it with
 * setLastError, and getAndResetLastError hands it out once.
 */
package se.tortevio.interfaces.common;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

/**
 * Holds the error code of the most recent failed 5.0 API call, shared by the RMI and SOAP
 * interfaces. Reading it through getAndResetLastError clears it.
 */
@Component
public class ApiErrorHandler {

    /**
     * An AtomicReference keeps storing and read-and-clear atomic across concurrent calls; a newer
     * error overwrites one that was not yet read.
     */
    private final AtomicReference<ApiErrorCodes> lastError = new AtomicReference<>();

    public void setLastError(ApiErrorCodes error) {
        lastError.set(error);
    }

    /**
     * Returns the name of the last error, or null when no error was stored since the last read.
     */
    public String getAndResetLastError() {
        // getAndSet swaps in null in one step, so two readers never both receive the same error.
        ApiErrorCodes error = lastError.getAndSet(null);
        return error == null ? null : error.name();
    }
}
