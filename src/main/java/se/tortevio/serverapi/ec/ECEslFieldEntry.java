/*
 * Gathers a field row with its presentation, rule and conversion rows; pres may hold graphics,
 * segment or LED subclasses of ECEslFieldPresBase.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.serverapi.enums.FieldPresentationType;

/**
 * Stored form of a field of a view (table ECFIELD), with its presentations, rules and
 * conversions.
 */
@Data
@NoArgsConstructor
public class ECEslFieldEntry implements Serializable
{
	private static final long			serialVersionUID	= 1L;

	private ConfigId					id;
	private ConfigId					viewId;
	private FieldPresentationType		type;
	private int							linkOrder;
	/**
	 * Both constructors start with empty, mutable lists, so rows can be added at once; only a
	 * setter can put null here.
	 */
	private List<ECEslFieldPresBase>	pres				= new ArrayList<>();
	private List<ECEslRuleEntry>		rules				= new ArrayList<>();
	private List<ECEslConversionEntry>	convs				= new ArrayList<>();

	/**
	 * Leaves the three lists empty, to be filled after construction.
	 */
	public ECEslFieldEntry(ConfigId id, ConfigId viewId, FieldPresentationType type, int linkOrder)
	{
		this.id = id;
		this.viewId = viewId;
		this.type = type;
		this.linkOrder = linkOrder;
	}
}
