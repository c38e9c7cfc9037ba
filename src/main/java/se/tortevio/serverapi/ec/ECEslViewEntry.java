/*
 * View row with a name, a type, an IR key button number and a graphics inversion flag.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import se.tortevio.serverapi.enums.ViewType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stored form of a label view (table ECVIEW).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslViewEntry implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				id;
	private String				name;
	private ViewType			type;
	/**
	 * This is an Integer, so it may be null, which the primitive fields cannot be.
	 */
	private Integer				irKeyButton;
	private boolean				invertedGfx;
}
