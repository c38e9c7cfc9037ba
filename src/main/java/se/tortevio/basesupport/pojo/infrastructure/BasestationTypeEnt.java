/*
 * JPA entity for one row of the basestationtype table, with Lombok generating accessors, equals,
 * hashCode and toString. The named query loads every row. Two helpers classify a type: isOldModel
 * compares the article number with a threshold, and supportsProtocolType uses that result first,
 * then the model, to decide which modulation types are accepted.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Entity
@Table(name = "basestationtype")
@NamedQuery(name = BasestationTypeEnt.QUERY_FIND_ALL_TYPES, query = "SELECT b FROM BasestationTypeEnt b")
public class BasestationTypeEnt implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String QUERY_FIND_ALL_TYPES = "BasestationType.FindAll";

	@Id
	@Column(name = "ID")
	private Integer id;

	@Column(name = "ARTICLE")
	private Integer article;

	/**
	 * Stored as the enum constant's name, so renaming a BasestationTypes constant leaves existing
	 * rows unreadable.
	 */
	@Column(name = "BSTYPE")
	@Enumerated(EnumType.STRING)
	private BasestationTypes bsType;

	@Column(name = "BSDESCRIPTION")
	private String bsDescription;

	@Column(name = "NUM_OF_PORTS")
	private Integer numOfPorts;

	@Column(name = "REBOOT_TIME")
	private Integer rebootTime;

	@Column(name = "INFRATYPE")
	private String infraType;

	@ConstructorProperties({ "id", "article", "bsType", "bsDescription", "numOfPorts", "rebootTime", "infraType" })
	public BasestationTypeEnt(Integer id, Integer article, BasestationTypes bsType, String bsDescription,
			Integer numOfPorts, Integer rebootTime, String infraType) {
		this.id = id;
		this.article = article;
		this.bsType = bsType;
		this.bsDescription = bsDescription;
		this.numOfPorts = numOfPorts;
		this.rebootTime = rebootTime;
		this.infraType = infraType;
	}

	/**
	 * Unboxes article, so a null article throws NullPointerException; article 5045 gives true,
	 * 5046 gives false.
	 */
	public boolean isOldModel() {
		return (article < 5046);
	}

	/**
	 * Order matters: an old model returns PP4-only before the E32 check, so an old E32 still
	 * rejects PP16 and MCMI.
	 */
	public boolean supportsProtocolType(ModulationType modulationType) {
		if (isOldModel()) {
			return modulationType == ModulationType.PP4;
		}
		if (bsType==BasestationTypes.E32) { // E32 is assumed to support all modulation types
			return true;
		}
		return modulationType == ModulationType.PP16 || modulationType == ModulationType.PP4; // MCMI is not accepted here
	}
	
	/**
	 * Short-circuit keeps HWID unread unless the type is nTRX; then an empty id, or one containing
	 * uppercase 'A' or 'B', counts as old, so "A12" is true and "C12" is false.
	 */
	public boolean isOldNanoTRX(String HWID){
		if (bsType==BasestationTypes.nTRX && (HWID.isEmpty()||HWID.contains("A") || HWID.contains("B"))){
			return true;
		}
		return false;
	}

}
