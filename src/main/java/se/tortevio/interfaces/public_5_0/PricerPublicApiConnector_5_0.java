/*
 * Two-step RMI login. First call getLoginChallenge for the user, then call getApiName with the
 * same user and the answering token; the returned string is a registry name to look up, not the
 * API object itself.
 */
package se.tortevio.interfaces.public_5_0;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI entry point of the 5.0 API (name "pricer_5_0"). A client gets a login challenge, answers it
 * with its token and receives the registry name of its own session's PricerPublicAPI_5_0.
 */
public interface PricerPublicApiConnector_5_0 extends Remote {

    String getLoginChallenge(String user) throws RemoteException;

    String getApiName(String user, String authenticationToken) throws RemoteException;

}
