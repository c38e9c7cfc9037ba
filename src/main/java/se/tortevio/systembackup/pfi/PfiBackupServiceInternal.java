/*
 * Adds the backup status, the bytes of the last backup file, a synchronous PFI creation, and a
 * backup that may include items and links.
 */
package se.tortevio.systembackup.pfi;

import se.tortevio.systembackup.pfi.PfiBackupServiceImpl.PFICreateType;

public interface PfiBackupServiceInternal extends PfiBackupService {

	String getStatus();

	byte[] getLastBackupFileData();

	void createPfiSynchronous(PFICreateType pfiType);

	boolean createPfiBackup(boolean includeItems, boolean includeLinks);
}
