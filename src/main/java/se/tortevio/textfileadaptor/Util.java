/*
 * Drains and discards a child process's standard output and error so the process cannot stall on a
 * full pipe. Error output is read on a separate thread while the calling thread reads standard
 * output to end of stream, so the call blocks until the process closes its output.
 */
package se.tortevio.textfileadaptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Util {

    private static final Logger log = LogManager.getLogger(Util.class);

    private Util() {
    }

    public static void flushProcessStream(Process process) {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        final BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        // Both streams are read at once; reading them one after the other could hang if the
        // process fills the unread pipe while the other is being waited on.
        new Thread() {
            public void run() {
                try {
                    while (errorReader.readLine() != null)
                        ;
                } catch (IOException e) {
                    log.error("E36784 : Exception in IO: " + e.getMessage(), e);
                }
            }
        }.start();
        try {
            while (bufferedReader.readLine() != null)
                ;
        } catch (IOException e) {
            log.error("E36785 : Exception in IO: " + e.getMessage(), e);
        }

    }
}
