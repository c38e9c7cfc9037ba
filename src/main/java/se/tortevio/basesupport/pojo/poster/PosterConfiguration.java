/*
 * Maps the poster_config table to a JPA entity with each poster's address, version, alias, status
 * and last contact time. The key is stored as a plain string but returned as a ValidESLBarcode, so
 * a row whose HWID fails the barcode format makes getHwid throw IllegalArgumentException.
 */
package se.tortevio.basesupport.pojo.poster;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * A poster known to the server, keyed by its hardware id (its ESL barcode). A new poster is
 * DISCOVERED until its first link command connects it.
 */
@Entity
@Table(name = "poster_config")
@NamedQueries({
		// FindByHwid binds :hwid to the String field, so callers pass the barcode text, not a
		// ValidESLBarcode.
		@NamedQuery(name = "PosterConfigQueries.FindAll", query = "SELECT p FROM PosterConfiguration p"),
		@NamedQuery(name = "PosterConfigQueries.FindByHwid", query = "SELECT p FROM PosterConfiguration p WHERE p.hwid = :hwid") })
@Getter
@Setter
@NoArgsConstructor
public class PosterConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	// Lombok accessors are switched off here. The key is set only by the constructors or by JPA
	// through the field, and it is read only as a ValidESLBarcode.
	@Id
	@Column(name = "HWID")
	@Getter(lombok.AccessLevel.NONE)
	@Setter(lombok.AccessLevel.NONE)
	private String hwid;

	@Column(name = "IPADDRESS")
	private String ipAddress;

	@Column(name = "POSTERVERSION")
	private String posterVersion;

	@Column(name = "ALIAS")
	private String alias;

	// Stored as the constant name, so renaming a PosterStatus constant leaves the stored rows
	// unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "STATUS")
	private PosterStatus status = PosterStatus.DISCOVERED;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LASTCONTACT")
	private Date lastContact;

	/**
	 * Set by the poster when it asks for its configuration to be sent again; not stored.
	 */
	@Transient
	private boolean posterReloadNeeded;

	// Both constructors keep the DISCOVERED default. posterReloadNeeded is transient, so it is
	// false on every new or loaded instance until something sets it.
	public PosterConfiguration(String hwid) {
		this.hwid = hwid;
	}

	public PosterConfiguration(String hwid, String ipAddress, String posterVersion) {
		this.hwid = hwid;
		this.ipAddress = ipAddress;
		this.posterVersion = posterVersion;
	}

	public ValidESLBarcode getHwid() {
		return ValidESLBarcode.createFromSafeSource(hwid);
	}
}
