package se.tortevio.pricerlabel.dm;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorUtil;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * This class generates sub command for transmission to and Handles the
 * Response of the DMESL Firmware response.
 * 
 *
 */

public class GetFirmWareCommandDM extends AbstractCommand {

	private static final Logger log = LogManager.getLogger(GetFirmWareCommandDM.class);

    /**
     * Constructor
     */
    public GetFirmWareCommandDM(final PricerLabel pricerLabel, final CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState processRequest(final PLRequest plRequest)
            throws TransmissionRequestAddException {
    	
    	log.info("I43810 : System get the DMESLGetFirmWareCommand for " + getBarcode());
        // Creates the  Transmission Request
        PLFTRequest plftRequest = getTransmissionRequest(plRequest);
        //Loading PLFT Request with Frames
        final ArrayList<Frame> frames = createFrames(plftRequest);
        // The frames must be loaded into the request data before the request is handed to
        // addForTransmission.
        PLFTDataGeneratorUtil.loadPLFTRequest((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest), frames);
        addForTransmission(plftRequest);

        log.debug("D43811 : DMESLGetFirmWareCommand Creates PLFT Request for DMPL " + getBarcode());
        return CommandState.WAITING_FOR_RESPONSE;
    }
    
    //Generating the PLFT Request Object
    private PLFTRequest getTransmissionRequest(final PLRequest plRequest) {

    	PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, getRechargeTime());
        log.info("I43813 : Frame Set created for DMESLGetFirmWareCommand for {} with the Priority: {}", getBarcode(), plRequest.getPriority());
        
        return plftRequest;
    }

    /*
     * Handles the PLFTResponse, reads the firmware revision and updates
     * the firmware state of the label.
     */
    @Override
    public CommandState processResponse(final PLFTResponse plftResponse) {

    	PLFTRequest req = plftResponse.getPlftRequest();
    	int frmwreRev = setFrmwreRev(req);
    	// -1 indicates there was not enough data in the response to 
    	// calculate frmwreRev. Skip writing. 
    	if(frmwreRev != -1){
    		DMPLDBManager.getSingleton().updateFWRevision(frmwreRev, getBarcode());  //update FW Revision to DB
    	} else {
    		log.debug("D44070 : No response from GetFW, not writing fw rev to db.");
    	}

    	int serverFWRev = DmEslPlusFWDistributionPackage.getInstance().getLatestFwVersion();
    	// The -1 case is checked first, so an unknown revision is never compared with the server
    	// version.
    	if (frmwreRev == -1){
    		DMPLDBManager.getSingleton().updateFWState(FirmwareStates.UNKNOWN, getBarcode());
    		log.debug("D44071 : Unknown fw rev => FirmwareStates.UNKNOWN. Barcode: " + getBarcode() + " Server Rev: " + serverFWRev + " Label rev: " + frmwreRev);
    	} else if (serverFWRev > frmwreRev){
    		DMPLDBManager.getSingleton().updateFWState(FirmwareStates.NOTOK, getBarcode());
    		log.debug("D44072 : serverFWRev > frmwreRev => FirmwareStates.NOTOK. Barcode: " + getBarcode() + " Server Rev: " + serverFWRev + " Label rev: " + frmwreRev);
    	} else if (frmwreRev >= serverFWRev){
    		DMPLDBManager.getSingleton().updateFWState(FirmwareStates.OK, getBarcode());
    		log.debug("D44073 : serverFWRev > frmwreRev => FirmwareStates.OK. Barcode: " + getBarcode() + " Server Rev: " + serverFWRev + " Label rev: " + frmwreRev);
    	} else{
    		log.debug("D44074 : Should never happen");
    	}

    	return CommandState.DONE_PROCESS_NEXT;
    }

	/**
	 * The label answers by acknowledging some of the 32 empty load-data frames. An ack of frame i
	 * (0..15) sets bit i of the revision. An ack of frame 16+b clears bit b of the complement
	 * half. For revision 5 the label acks frames 0 and 2 plus 17 and 19..31, and both halves read
	 * 5. With no acks the halves read 0 and 65535, which gives -1.
	 */
	private int setFrmwreRev(final PLFTRequest plftRequest) {

		final ArrayList<Frame> frames = plftRequest.getData(null).getFrames();
		// The size of the char array is 32 bits, first 16 bits are the
		// firmware revision, the second 16 bits are the negation of the first
		// 16 bits
		char [] frmwreRev = new char[32];
		// The default value of the given char array is sixteen '0' followed
		// by sixteen '1'. The negation is offset by 16 bits
		for (int i = 0; i < 16; i++) {
			frmwreRev[i] = '0';
		}// End of for i
		for (int i = 16; i < 32; i++) {
			frmwreRev[i] = '1';
		}// End of for i

		// Retrieving frames of type FWLoadData and set the firmware revision
		// number
		for (Frame frame : frames) {
			// The payload that contain the command type is contained in byte 20
			if (frame.getRequestFrameBytes()[20] == (byte) (0x20) && frame.isAcknowledged()) {

				// Parse the sequence from the frame and set the firmware
				// revision accordingly
				int index = frame.getRequestFrameBytes()[22];
				if (index<= 15) {
					// 15 - index places frame 0 at the least significant bit of the 16-character
					// binary string.
					frmwreRev[15 - index] = '1';
				} else {
					// Adding 16 to handle the negation part. Upon receipt of
					// the first 16 bits, the recipient will receive the
					// negation of the first 16 bits
					frmwreRev[31 - index + 16] = '0';
				} // End of else
			}
		} // End of for

		// Convert char array of 16 bits to firmware revision number
		char [] sixteenBitFrmWre = new char[16];
		char [] inverseBitFrmWre = new char[16];

		System.arraycopy(frmwreRev, 0, sixteenBitFrmWre, 0, 16);
		System.arraycopy(frmwreRev, 16, inverseBitFrmWre, 0, 16);

		// Each half is parsed as 16 binary digits, so it lies in 0..65535.
		int firmWareRev = Integer.parseInt(new String(sixteenBitFrmWre), 2);
		int frmwreRvrseRev = Integer.parseInt(new String(inverseBitFrmWre), 2);
		//If firmareRev vs frmwreRvrseRev aren't equal return -1
		if (firmWareRev == frmwreRvrseRev) {
			return firmWareRev;
		}
		return -1;
	}// End of Method setFrmwreRev


	/*
	 * The method will generates the frames for this Sub command
	 */
	private ArrayList<Frame> createFrames(final PLFTRequest plftRequest) {

		// Order is wake-up frame, then packet info frame, then the 32 load-data frames.
		ArrayList<Frame> frameList = new ArrayList<Frame>();

		// Adding micro controller wake up frame
		frameList.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));

		// Adding packet info frame
		frameList.add(getPacketInfoFrame(plftRequest, getAccessCodeForTransmission()));

		//Adding the Load data frames
		ArrayList<Frame> fwRevFrameList = getFirmwareRevFrames(plftRequest, getAccessCodeForTransmission());
		frameList.addAll(fwRevFrameList);

		return frameList;
	}

	/*
	 * Creates a DMESL Firmware Packet Info frame.
	 */
	private Frame getPacketInfoFrame(final PLFTRequest plftRequest, short accessCode) {

		final byte[] packetInfoFrame = DMPLFrameSpecification.getSingleton()
				.getFWPacketInfoFrame();

		return Utils.wrapDMPayloadIntoFrame(plftRequest, accessCode, (byte) 0x01,
				packetInfoFrame);
	}

	/*
	 * Creates a DMESL Load data frame.
	 */
	private ArrayList<Frame> getFirmwareRevFrames(final PLFTRequest plftRequest, short accessCode) {
		ArrayList<Frame> frameList = new ArrayList<Frame>();
		// Sequence number of each frame
		byte[] sequence = new byte[2];
		// Empty data as the command doesn't have any data
		byte[] loadDataFrame = new byte[0];

		// The frame count must stay 32 to match the 32 positions decoded in setFrmwreRev.
		try{
			//Generating 32 Frames for this Firmware Revision
			for ( int i = 0 ; i< 32 ; i++) {

				// Sequence is big-endian in two bytes, so i = 17 gives {0x00, 0x11}.
				sequence[0] = (byte) ((short) i >> 8);
				sequence[1] = (byte) i;

				final byte[] firmwareOKFrame = DMPLFrameSpecification.getSingleton()
						.getLoadDataFrame(sequence, loadDataFrame);

				final Frame frame = Utils.wrapDMPayloadIntoFrame(
						plftRequest, accessCode, (byte) 0x01, firmwareOKFrame);

				frameList.add(frame);
			}
		} catch (Exception ex) {
			log.error("E43815 : Exception while Verify DM Frame ", ex);
		}
		return frameList;
	}// End of getFirmwareRevFrames method
}// End of class
