/*
 * LED presentation row; equals and hashCode cover the base field id as well as these fields.
 */
package se.tortevio.serverapi.ec;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * An LED presentation: the LED is driven by a fixed text or an item property (table
 * ECFIELD_PRES_LED).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ECEslFieldPresLedEntry extends ECEslFieldPresBase
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * hardcodedArg is the fixed text and itempropertyId the item property, and the constructor
	 * stores both exactly as given.
	 */
	private String				hardcodedArg;
	private EslMultiItemProperty	itempropertyId;
	/**
	 * These are two aggregations as in the graphics row, each All or Any, and both are null until
	 * set when the no-arg constructor is used.
	 */
	private RuleAggregation		ruleAggregationItemData;
	private RuleAggregation		ruleAggregationConvResult;

	public ECEslFieldPresLedEntry(ConfigId fieldId, String hardcodedArg, EslMultiItemProperty itempropertyId,
			RuleAggregation ruleAggregationItemData, RuleAggregation ruleAggregationConvResult)
	{
		super(fieldId);
		this.hardcodedArg = hardcodedArg;
		this.itempropertyId = itempropertyId;
		this.ruleAggregationItemData = ruleAggregationItemData;
		this.ruleAggregationConvResult = ruleAggregationConvResult;
	}
}
