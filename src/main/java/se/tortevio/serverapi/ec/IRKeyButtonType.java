/*
 * Maps each button type to the IR command byte and protocol byte it sends, both copied from
 * IRCommand and ProtocolType when the enum loads.
 */
package se.tortevio.serverapi.ec;

import se.tortevio.esl.type.ProtocolType;
import se.tortevio.framecodec.IRCommand;

/**
 * The labels an IR key button addresses: segment labels scroll to a register, DM labels show a
 * page (SmartTAG buttons by the page's own key code). Stored by ordinal.
 */
public enum IRKeyButtonType
{
	Segment(IRCommand.SCROLL1nt, ProtocolType.SEGMENT),
	DM(IRCommand.SHOWnt, ProtocolType.DM),
	/**
	 * This has the same command and protocol as DM; the two differ only by constant and ordinal.
	 */
	DM_SmartTAG(IRCommand.SHOWnt, ProtocolType.DM);

	private final byte	commandId;
	private final byte	protocolId;

	IRKeyButtonType(IRCommand command, ProtocolType protocol)
	{
		this.commandId = command.getCmd();
		this.protocolId = protocol.getProtocolCode();
	}

	public byte getCommandId()
	{
		return commandId;
	}

	public byte getProtocolId()
	{
		return protocolId;
	}

	public static IRKeyButtonType resolve(int value)
	{
		// Reads by ordinal, so resolve(1) is DM; an index outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException, and reordering the constants changes what stored values
		// mean.
		return values()[value];
	}
}
