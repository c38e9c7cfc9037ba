/*
 * Product row of an id and a name; Lombok gives both constructors, the accessors and value
 * equality over the two fields.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stored form of an ESL product (a family of label types and models).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslProductEntry implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				id;
	private String				name;
}
