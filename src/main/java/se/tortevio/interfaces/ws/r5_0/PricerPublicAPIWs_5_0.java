/*
 * Extends the 5.0 public API with two login calls, so one SOAP implementation serves both the
 * inherited API methods and the login exchange.
 */
package se.tortevio.interfaces.ws.r5_0;

import java.rmi.RemoteException;

import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;

/**
 * The 5.0 API as a SOAP web service (/pricer_5_0). Besides the API calls it offers the login
 * calls; every API call carries the headers "username" and "authentication-token".
 */
public interface PricerPublicAPIWs_5_0 extends PricerPublicAPI_5_0 {

    /**
     * Unlike testLoginToken, this call declares RemoteException, so callers must handle it.
     */
    String getLoginChallenge(String user) throws RemoteException;

    Boolean testLoginToken(String user, String authenticationToken);

}
