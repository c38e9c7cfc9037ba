/*
 * Translates numeric exception codes from base station/TRX datagram signaling into fixed English
 * descriptions through one static lookup. Codes 0 to 22 have their own text, and any other value,
 * including negatives, gives a generic fallback.
 */
package se.tortevio.infrastructure.basestationprotocol;

public class BasestationExceptions {

	/**
	 * Returns the description of an exception in the BaseStation/TRX interface.
	 * These exceptions are related to the datagram level signaling.
	 */
	static public String getDescription(int id)
	{
		// Each case returns directly, so there is no fall-through between codes.
		switch(id)
		{
			// Code 0 reports success, not an error, so callers get a description even when nothing
			// failed.
			case 0:	return "No exception has occurred.";
			case 1:	return "Undefined command ID.";
			case 2:	return "Illegal get or set parameter ID.";
			case 3:	return "Too few or too many data bytes supplied with command.";
			case 4:	return "An internal buffer couldn't hold all data bytes supplied with command.";
			case 5:	return "Command may not be sent as a broadcast message to TRX'es.";
			case 6:	return "An illegal TRX address was specified.";
			case 7:	return "No command response was received from TRX.";
			case 8:	return "Command response from TRX was corrupt.";
			case 9:	return "Mismatch between command transmitted and response received from TRX";
			case 10: return "Command parameter is out of range.";
			case 11: return "IR frame not containing a multiple of 8 bits.";
			// Codes 12 and 14 both describe the I2C bus being busy with an internal TRXD process;
			// 14 also covers the E2PROM write state.
			case 12: return "I2C bus temporarily used by an internal TRXD process when temperature sensor is read.";
			case 13: return "Downloading of new Altera image failed.";
			case 14: return "E2PROM is in internal write state or I2C bus temporarily used by an internal TRXD process.";
			case 15: return "Fatal I2C bus communication error";
			case 16: return "Data couldn't be written to memory";
			case 17: return "Command can't be performed while frames are sent continuously.";
			case 18: return "An internal buffer couldn't hold all data bytes received with a response from TRX";
			case 19: return "The limit for maximum number of transparent TRX'es was exceeded.";
			case 20: return "A RIM reception error was detected while RIM bytes was processed.";
			case 21: return "The transmit power can not be set during transmission of IR frames.";
			// The limit named here is a base station parameter, not a value held in this code.
			case 22: return "Receive mask is too large (larger than specified with RXMASKLIM parameter).";
		}
	// Reached only when no case matched, for example id 23 or -1.
	return "unknown exception";
	}
}
