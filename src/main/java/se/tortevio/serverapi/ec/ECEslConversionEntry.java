/*
 * Row of a conversion; the getOrdinal that @Data generates satisfies HasOrder, and clazz is held
 * only as plain text.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A conversion applied to the item data of a field presentation, in order (table ECCONVERSION).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslConversionEntry implements HasOrder, Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				field;
	private int					ordinal;
	private String				clazz;
	private int					presScrollSequence;
}
