/*
 * Separates the network step of statistics sending: one call takes a host and a JSON body and
 * returns the reply text.
 */
package se.tortevio.statistics;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

public interface StatisticsSubmitter {

    /**
     * Posts the statistics JSON to the host and returns the server's answer.
     */
    String submit(String host, String json) throws IOException, GeneralSecurityException, URISyntaxException;
}
