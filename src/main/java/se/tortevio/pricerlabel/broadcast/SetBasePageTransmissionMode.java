/*
 * SetBasePageRequestData tests only for NORMAL_SET_BASE_PAGE, so the other two both count as not
 * normal there.
 */
package se.tortevio.pricerlabel.broadcast;

/**
 * How labels get their base page after an item update: a set base page broadcast, a temporary
 * page for security, or no broadcast for old labels.
 */
public enum SetBasePageTransmissionMode {
    NORMAL_SET_BASE_PAGE,
    SECURITY_SET_TEMP_PAGE,
    OLD_ESL_DO_NOT_BROAD_CAST
}
