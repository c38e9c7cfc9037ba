/*
 * Segment presentation row, ordered by its scroll step through HasOrder; its equality also covers
 * the base field id.
 */
package se.tortevio.serverapi.ec;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * A segment presentation: what the driver field of a segment label shows at one step of the
 * scroll sequence, a fixed text or an item property (table ECFIELD_PRES_SEGMENT).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ECEslFieldPresSegmentEntry extends ECEslFieldPresBase implements HasOrder
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * This value drives getOrdinal, so ordering segment rows by ordinal gives scroll order: steps
	 * 2, 0 and 1 sort to 0, 1, 2.
	 */
	private int					scrollSequence;
	private String				hardcodedArg;
	private EslMultiItemProperty	itempropertyId;
	private String				driverFieldName;
	/**
	 * Whether the presentation flashes; the empty subclass always passes false.
	 */
	private boolean				flashing;
	private RuleAggregation		ruleAggregationItemData;
	private RuleAggregation		ruleAggregationConvResult;

	public ECEslFieldPresSegmentEntry(ConfigId fieldId, int scrollSequence, String hardcodedArg, EslMultiItemProperty itempropertyId,
			String driverFieldName, boolean flashing, RuleAggregation ruleAggregationItemData, RuleAggregation ruleAggregationConvResult)
	{
		super(fieldId);
		this.scrollSequence = scrollSequence;
		this.hardcodedArg = hardcodedArg;
		this.itempropertyId = itempropertyId;
		this.driverFieldName = driverFieldName;
		this.flashing = flashing;
		this.ruleAggregationItemData = ruleAggregationItemData;
		this.ruleAggregationConvResult = ruleAggregationConvResult;
	}

	/**
	 * The place in the scroll sequence.
	 */
	@Override
	public int getOrdinal()
	{
		// Lombok's getScrollSequence returns this same field, so the two getters never disagree.
		return scrollSequence;
	}
}
