/*
 * Wraps one ItemPropertyId and orders instances by its numeric id.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * The item property whose value a field, rule or conversion argument shows or tests.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EslMultiItemProperty implements Serializable, Comparable<EslMultiItemProperty>
{
	private static final long	serialVersionUID	= 1L;

	private ItemPropertyId		itemPropertyId;

	@Override
	public int compareTo(EslMultiItemProperty other)
	{
		// Compares the ids as ints, so id 3 sorts before id 7; a null itemPropertyId on either
		// side throws NullPointerException.
		return Integer.compare(itemPropertyId.getId(), other.itemPropertyId.getId());
	}
}
