/*
 * Wraps a long token; Lombok generates an empty constructor, an all-field constructor, accessors
 * and value equality.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The token a client holds while it may change the ESL configuration; 0 when none is handed out.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECConfigurationToken implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private long				token;
}
