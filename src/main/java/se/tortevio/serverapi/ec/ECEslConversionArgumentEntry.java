/*
 * Row of a conversion argument; Lombok's getter for ordinal fulfils HasOrder, so the argument is
 * placed by ordinal, not by conversionOrdinal.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An argument of a conversion: a fixed text or an item property (table ECCONVERSION_ARGUMENT).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslConversionArgumentEntry implements HasOrder, Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				fieldId;
	private int					conversionOrdinal;
	private int					ordinal;
	private String				argument;
	private EslMultiItemProperty	itempropertyId;
	private int					presScrollSequence;
}
