/*
 * Serializable metadata of one served file, with Lombok accessors and toString. equals and
 * hashCode are written by hand so that only the type and the name decide identity.
 */
package se.tortevio.basesupport.pojo.file;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Metadata of a served file. Two wrappers are equal when they name the same file: the same type
 * and name, whatever the other metadata.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class FileWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private FileType type;
	private String name;
	private String contentType;
	private Date lastUpdate;
	private String checksum;

	public FileWrapper(FileType type, String name, String contentType) {
		this(type, name, contentType, null);
	}

	public FileWrapper(FileType type, String name, String contentType, Date lastUpdate) {
		this.type = type;
		this.name = name;
		this.contentType = contentType;
		this.lastUpdate = lastUpdate;
	}

	@Override
	public int hashCode() {
		// Uses only type and name, as equals does, so wrappers that differ in checksum or date
		// hash alike.
		return 31 * (type == null ? 0 : type.hashCode()) + (name == null ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FileWrapper)) {
			return false;
		}
		FileWrapper other = (FileWrapper) obj;
		// A FileContentWrapper can equal a plain FileWrapper, since instanceof accepts subclasses:
		// Image "a.png" with any checksum equals Image "a.png" with none, so a HashSet keeps only
		// one of them.
		return type == other.type && (name == null ? other.name == null : name.equals(other.name));
	}
}
