/*
 * Sends one TD_WRMEM frame per hex file record. The records come from the parser when the command
 * is constructed. Each getFrame call takes the first remaining record and has the
 * IWriteMemFramesCmd strategy turn its data, address and memory type into frame bytes, while
 * hasMoreFrames reports whether any records remain. Replies are ignored.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.infrastructure.basestationframecommunication.HexFileRecord;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsWriteMemFramesCmd extends BSCommand{
	
	private static final Logger log = LogManager.getLogger(IRBsWriteMemFramesCmd.class);
	
	/**
	 * The records are consumed from the front, and the list's size is the number of frames still
	 * to send.
	 */
	private ArrayList<HexFileRecord> hexFileRecordList = null; 	
	private IWriteMemFramesCmd objWriteMem = null;

	public IRBsWriteMemFramesCmd(Basestation bs, HexFileParser hexFileParser, IWriteMemFramesCmd objWriteMem) {
			
		super(bs, BasestationCommand.TD_WRMEM, null);
		hexFileRecordList = hexFileParser.getHexFileRecordList();
		this.objWriteMem = objWriteMem;
	} // end constructor
	
	
	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
	
	}
	
	@Override
	public boolean hasMoreFrames() {
		log.debug("D90089 : there are " + hexFileRecordList.size() + " left frames");
		return hexFileRecordList.size() > 0;
	}
	
	@Override
	public IRFrame getFrame() {
		
		// This call must be guarded by hasMoreFrames, because remove(0) on an empty list throws
		// IndexOutOfBoundsException.
		HexFileRecord record=hexFileRecordList.remove(0);
		byte[] anhexFileaddress = record.getAddress();
		byte[] abyhexFilememdata = record.getMemData();
		byte byhexFilememtype = record.getMemType();
		// The arguments go in the interface's order: data, then address, then memory type.
		byte[] abyFrame = objWriteMem.getWriteMemeframe(abyhexFilememdata, anhexFileaddress,byhexFilememtype);
		currentFrame = new IRFrame(this, abyFrame);
		return currentFrame;
	} // end getFrame
	
	@Override
	public String getName() {
		return "IRBsWriteMemFramesCmd";
	}
}
