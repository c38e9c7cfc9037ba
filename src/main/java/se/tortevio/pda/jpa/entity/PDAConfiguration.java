/*
 * JPA entity for the pda_configuration table: one text value per setting name.
 */
package se.tortevio.pda.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stored PDA setting, such as SYSTEM_LANGUAGE, as text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pda_configuration")
public class PDAConfiguration {

	/**
	 * Primary key, so saving a setting under an existing name replaces its value.
	 */
	@Id
	@Column(name = "KEYNAME")
	private String key;

	@Column(name = "VALUE")
	private String value;
}
