/*
 * Rule row; Lombok's getOrdinal satisfies HasOrder, and clazz and argument are plain text stored
 * as given.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rule that decides whether a field presentation is shown (table ECRULE).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslRuleEntry implements HasOrder, Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				fieldId;
	private String				clazz;
	private EslMultiItemProperty	itempropertyId;
	private String				argument;
	private int					ordinal;
	private int					presScrollSequence;
}
