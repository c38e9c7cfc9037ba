/*
 * Label model row with its product, display timings, orientation and split layout, filled by
 * Lombok's constructors and accessors.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import se.tortevio.serverapi.enums.ESLOrientation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stored form of a label model (table ECMODEL).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslModelEntry implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				id;
	private String				name;
	private ConfigId				productId;
	/**
	 * For this boolean, Lombok names the accessors isDefault() and setDefault(), dropping the "is"
	 * prefix from the setter.
	 */
	private boolean				isDefault;
	private int					flashOnTime;
	private int					flashOffTime;
	private int					scrollTime;
	private ESLOrientation		orientation;
	private int					verticalSplits;
	private int					horizontalSplits;
	private int					splitLineWidth;
	private boolean				disabled;
}
