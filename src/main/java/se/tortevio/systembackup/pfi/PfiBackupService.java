/*
 * Public contract to create a PFI file of a given PFICreateType, reporting the outcome as a
 * boolean.
 */
package se.tortevio.systembackup.pfi;

import se.tortevio.systembackup.pfi.PfiBackupServiceImpl.PFICreateType;

public interface PfiBackupService {

	boolean createPFIFile(PFICreateType pfiType);
}
