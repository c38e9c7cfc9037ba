/*
 * Common base of the presentation rows; it holds only the field id, which subclasses pass through
 * super(fieldId) and include in their equality.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stored form of one presentation of a field (graphics, segment or LED); the subclasses hold what
 * each kind needs.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class ECEslFieldPresBase implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId			fieldId;
}
