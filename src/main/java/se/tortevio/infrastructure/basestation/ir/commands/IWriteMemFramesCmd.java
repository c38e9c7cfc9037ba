/*
 * Strategy that turns one hex record's data, address and memory type into the bytes of a
 * write-memory frame.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

public interface IWriteMemFramesCmd {
	
	
	public byte[] getWriteMemeframe(byte[] abyhexfiledata, byte[] abyhexfileaddress, byte byhexfilememtype);
	
}
