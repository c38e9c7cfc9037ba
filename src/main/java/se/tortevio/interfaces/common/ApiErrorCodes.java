/*
 * The constants carry no data, so renaming one changes the text a client receives.
 */
package se.tortevio.interfaces.common;

/**
 * Error codes of the 5.0 API. A failing call stores one of them, and getLastError returns its
 * name.
 */
public enum ApiErrorCodes {
    ILLEGAL_ARGUMENT,
    NOT_LICENSED,
    AUTHENTICATION_FAILED,
    INTERNAL_SERVER_ERROR
}
