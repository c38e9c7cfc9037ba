/*
 * Graphics presentation row; with callSuper = true, its equals and hashCode also compare the field
 * id from the base class.
 */
package se.tortevio.serverapi.ec;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * A graphics presentation: its shape data as key and value pairs (table ECFIELD_PRES_GFX), its
 * place in the view and the item property it shows.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ECEslFieldPresGfxEntry extends ECEslFieldPresBase
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Shape data is stored as plain text pairs, and the map is kept as passed, not copied.
	 */
	private Map<String, String>	gfxData;
	private int					fieldOrderWithinView;
	/**
	 * There are two separate orderings: the field's position within its view, and the server-side
	 * z-order.
	 */
	private int					serverSideZorder;
	private EslMultiItemProperty	multiProp;
	/**
	 * Each RuleAggregation says whether all or any rules of its group must hold; both are null
	 * after the no-arg constructor.
	 */
	private RuleAggregation		ruleAggregationItemData;
	private RuleAggregation		ruleAggregationConvResult;

	public ECEslFieldPresGfxEntry(ConfigId fieldId, Map<String, String> gfxData, int fieldOrderWithinView, int serverSideZorder,
			EslMultiItemProperty multiProp, RuleAggregation ruleAggregationItemData, RuleAggregation ruleAggregationConvResult)
	{
		super(fieldId);
		this.gfxData = gfxData;
		this.fieldOrderWithinView = fieldOrderWithinView;
		this.serverSideZorder = serverSideZorder;
		this.multiProp = multiProp;
		this.ruleAggregationItemData = ruleAggregationItemData;
		this.ruleAggregationConvResult = ruleAggregationConvResult;
	}
}
