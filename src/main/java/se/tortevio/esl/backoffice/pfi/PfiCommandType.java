/*
 * valueOf on these constants is case-sensitive, so the text must match exactly.
 */
package se.tortevio.esl.backoffice.pfi;

/**
 * The PFI message commands whose data file is parsed into rows (REFRESH has no data rows).
 */
public enum PfiCommandType {
    UPDATE,
    TARGETLINK,
    PRINT,
    SETGLOBAL,
    DELETE,
    ESLUPDATE,
    LINKUPDATE,
    LED
}
