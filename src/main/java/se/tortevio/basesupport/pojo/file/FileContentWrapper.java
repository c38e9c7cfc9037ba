/*
 * Extends the file metadata with the file's bytes. Equality still comes from FileWrapper, so the
 * data and the checksum take no part in it.
 */
package se.tortevio.basesupport.pojo.file;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A served file with its content and the checksum of the content.
 */
@Getter
@Setter
@NoArgsConstructor
public class FileContentWrapper extends FileWrapper {

	private static final long serialVersionUID = 1L;

	private byte[] data;

	public FileContentWrapper(FileWrapper file, String checksum, byte[] data) {
		// Copies the metadata of file, which must not be null, but takes the checksum from the
		// argument and ignores any checksum that file holds.
		super(file.getType(), file.getName(), file.getContentType(), file.getLastUpdate());
		setChecksum(checksum);
		this.data = data;
	}
}
