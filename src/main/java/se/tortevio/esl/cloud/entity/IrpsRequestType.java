/*
 * The kinds of positioning request: a first sweep, a redo by the server or by the cloud, and
 * fingerprint calibration.
 */
package se.tortevio.esl.cloud.entity;

public enum IrpsRequestType {
    POSITIONING_SWEEP_FIRST,
    POSITIONING_SWEEP_SERVER_REDO,
    POSITIONING_SWEEP_CLOUD_REDO,
    FINGERPRINT_CALIBRATION
}
