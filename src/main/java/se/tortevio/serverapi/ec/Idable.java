/*
 * Lets code read and assign the ConfigId of any configuration object in the same way.
 */
package se.tortevio.serverapi.ec;

/**
 * A configuration object identified by a ConfigId.
 */
public interface Idable
{
	public ConfigId getId();

	public void setId(ConfigId id);
}
