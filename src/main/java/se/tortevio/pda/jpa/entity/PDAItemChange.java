/*
 * JPA entity for the pda_item_change table: display flags, allowed values and sort position for
 * one item property.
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
 * How the PDA shows one item property, replacing the built-in default for that property.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pda_item_change")
public class PDAItemChange {

	/**
	 * Primary key, so each property has at most one row.
	 */
	@Id
	@Column(name = "PROPERTY")
	private String property;

	@Column(name = "VISIBLE")
	private boolean visible;

	@Column(name = "EDITABLE")
	private boolean editable;

	@Column(name = "USE_LIMITED_VALUES")
	private boolean useLimitedValues;

	@Column(name = "LIMITED_VALUES")
	private String limitedValues;

	/**
	 * An Integer, so a row may leave the sort position null.
	 */
	@Column(name = "SORT")
	private Integer order;

	@Column(name = "VISIBLE_IN_SEARCH")
	private boolean visibleInSearch;
}
