/*
 * Label type row; eslTypeId is a plain int, separate from the ConfigId row id.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stored form of a label type: its type id and the product it belongs to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslTypeEntry implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				id;
	private int					eslTypeId;
	private ConfigId				productId;
	/**
	 * This is a Boolean rather than a boolean, so it may be null, and unboxing it then throws
	 * NullPointerException.
	 */
	private Boolean				supportsPreloading;
}
