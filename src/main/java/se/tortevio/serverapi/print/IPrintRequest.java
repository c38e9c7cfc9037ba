/*
 * Lets batch code read the model of any print request in the same way.
 */
package se.tortevio.serverapi.print;

import se.tortevio.serverapi.ec.ConfigId;

/**
 * A request to print stickers of one label model.
 */
public interface IPrintRequest
{
	public ConfigId getModelId();
}
