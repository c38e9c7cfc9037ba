/*
 * A plain list of the subsystems that a server status report covers.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * The server subsystems whose status is reported.
 */
public enum ServerStatusSubsystem {
	PL, PLFT, PFI, BACKOFFICE, TEXTADAPTER;
}
