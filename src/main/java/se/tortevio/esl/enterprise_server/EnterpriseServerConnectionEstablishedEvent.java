/*
 * Marker event, carrying no data, published when an enterprise server connection succeeds.
 */
package se.tortevio.esl.enterprise_server;

public class EnterpriseServerConnectionEstablishedEvent {
}
