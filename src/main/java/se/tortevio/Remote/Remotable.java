/*
 * Lets an object supply the Serializable form that is sent to remote clients in its place.
 */
package se.tortevio.Remote;

import java.io.Serializable;

/**
 * An object that has a serializable copy to hand to remote clients.
 */
public interface Remotable {

    Serializable getRemoteObject();
}
