/*
 * Three outcomes that keep a rejected authentication apart from other failures.
 */
package se.tortevio.commons.enums;

/**
 * Result of registering the store server with an access code server.
 */
public enum RegistrationStatus {
    OK,
    AUTHENTICATION_ERROR,
    FAILED
}
