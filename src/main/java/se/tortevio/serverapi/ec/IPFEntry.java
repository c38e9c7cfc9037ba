/*
 * IPF row of a name and a default flag; Lombok names the flag's accessors isDefault() and
 * setDefault().
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An IPF (the name that selects a label layout for an item), and whether it is the default one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IPFEntry implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String				name;
	private boolean				isDefault;

}
