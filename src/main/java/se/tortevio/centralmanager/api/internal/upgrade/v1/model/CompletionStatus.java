/*
 * Outcome enum for upgrade models with exactly two values: SUCCEEDED, FAILED.
 */
package se.tortevio.centralmanager.api.internal.upgrade.v1.model;

public enum CompletionStatus {
    SUCCEEDED, FAILED
}
