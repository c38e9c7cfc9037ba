/*
 * Converts a configuration object into the type T sent to clients.
 */
package se.tortevio.eslconfig.configpojo;

/**
 * A configuration object that can be sent to clients as its remote entry.
 */
public interface Remotable<T> {

    T getRemoteObject();
}
