/*
 * Subclasses RemoteException, so any remote method that declares RemoteException can throw it; its
 * message is always the same fixed text.
 */
package se.tortevio.interfaces.exception;

import java.rmi.RemoteException;

/**
 * Thrown to a 5.0 API client whose user and token are no longer accepted.
 */
public class NotAuthorizedException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException() {
        super("Not authorized.");
    }
}
