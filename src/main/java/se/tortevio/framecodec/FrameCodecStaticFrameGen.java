/*
 * Builds ping and wake-up IR frames for a label request. getPingFrame picks the layout by feature:
 * MCMI labels use DMMCMIFrameSpecification and SEGMENT labels the audit ping from
 * PLFrameSpecification. All other labels get the DM frame built here with acknowledgement required
 * and no wake flag. The getuProcWakeUp overloads always build the DM frame with the wake flag set
 * and no acknowledgement.
 */
package se.tortevio.framecodec;

import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.dm.DMMCMIFrameSpecification;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecificationConsts;

public class FrameCodecStaticFrameGen implements DMPLFrameSpecificationConsts{
	public static Frame getuProcWakeUp(PLFTRequest plftRequest){
		Frame frame = new Frame(createDMPLPingFrame(plftRequest.getPlRequest(),plftRequest.getActiveProtocol().getProtocolCode(),false,true));
		return frame;
	}
	
	public static Frame getuProcWakeUp(PLRequest plRequest, byte protocolCode){
		Frame frame = new Frame(createDMPLPingFrame(plRequest,protocolCode,false,true));
		return frame;
	}
	
	public static Frame getPingFrame(PLFTRequest plftRequest,byte protocolCode){
		byte[] frame;
		// MCMI is checked first, so a label with both features gets the MCMI frame.
		if(plftRequest.hasEslFeature(EslFeature.MCMI)){
			frame = DMMCMIFrameSpecification.getPINGFrame(plftRequest.getBarcode());
		}
		else if(plftRequest.hasEslFeature(EslFeature.SEGMENT)){
			frame = PLFrameSpecification.createPingFrameForAudit(plftRequest.getBarcode().getPLId(),protocolCode); 
		}
		else {
			frame = createDMPLPingFrame(plftRequest.getPlRequest(),protocolCode,true,false); 
		}
		Frame frameReq = new Frame(frame);
		return frameReq;
	}

	/**
	 * Layout: byte 0 is the protocol code with the high bit set, bytes 1-4 come from the label id,
	 * byte 5 is the command, byte 6 the wake flag, bytes 7-8 stay zero, then the 23-byte payload
	 * unless SHORT_FRAMES, then two CRC bytes. The frame is 34 bytes, or 11 for short frames.
	 */
	private static byte[] createDMPLPingFrame(PLRequest plRequest, byte protocolCode, boolean requireAck, boolean wakeMicroProcessor){

		byte[] pingdata = null;
		if(!plRequest.hasEslFeature(EslFeature.SHORT_FRAMES,plRequest.getBarcode())){
			pingdata = getPingFrame();
		}

		byte command;
		// Broadcast labels always get 6 and ignore requireAck; -105 is the byte 0x97.
		if (plRequest.getBarcode().isBroadcastESL()) {
			command = 6;
		} else  {
			command = 23;
			if (requireAck) {
				command = -105;
			}
		}		
		byte[] plAddress = Utils.convertToByteArray(plRequest.getBarcode().getPLId());

		int dataLength =0;
		if(pingdata!=null){
			dataLength= pingdata.length;
		}

		byte[] plFrame = new byte[11+dataLength];
		final byte finalProtocol;
		final byte finalCommandId;

		finalProtocol = (byte) (0x80 | protocolCode);      
		finalCommandId = command;

		plFrame[0] = finalProtocol;
		plFrame[1] = plAddress[0];
		plFrame[2] = plAddress[1];
		plFrame[3] = plAddress[2];
		plFrame[4] = plAddress[3];
		plFrame[5] = finalCommandId;

		if(wakeMicroProcessor){
			plFrame[6] = 1;
		}
		else{
			plFrame[6] = 0;
		}

		int index =9;
		if(pingdata!=null){
			for(int i = 0; i<pingdata.length;i++){
				plFrame[index+i] = pingdata[i];
			}
		}

		// The CRC covers every byte except the last two, which hold it.
		byte[] checksum = CRCCalcalcator.calc(plFrame, plFrame.length-2);

		// 9 + dataLength is the first CRC slot: with the 23-byte payload the CRC lands in bytes 32
		// and 33 of 34, and without it in 9 and 10 of 11.
		plFrame[index -1 + dataLength+1] = checksum[0];
		plFrame[index -1 + dataLength+2] = checksum[1];
		return plFrame;
	}


	/**
	 * Payload of one zero byte followed by 22 bytes of 1.
	 */
	private static byte[] getPingFrame() {
		byte[] pingFrame = new byte[23];

		int index = 1;
		pingFrame[0] = 0;

		while(index <=22){
			pingFrame[index] = 1;
			index++;
		}
		return pingFrame;
	}
}
