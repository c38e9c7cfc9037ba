/*
 * Contract for starting an asynchronous configuration synchronization with the enterprise server.
 */
package se.tortevio.esl.enterprise_server;

public interface EnterpriseServerConfigurationService {
    void synchronizeConfigurationAsync();
}
