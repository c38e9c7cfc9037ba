package se.tortevio.infrastructure.basestation.ir;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.ModulationType;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoFrame;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.infrastructure.basestation.BasestationResponseIR;
import se.tortevio.infrastructure.basestation.PLResponse;
import se.tortevio.infrastructure.basestation.PLResponseSpecification;
import se.tortevio.infrastructure.basestation.TransceiverResponse;
import se.tortevio.infrastructure.basestation.TransceiverResponseSpecifications;
import se.tortevio.plframetransmission.exception.InvalidFrameStateException;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * One single IR frame and its related response used for communication with
 * Basestation
 * 
 *
 */
public class Frame {

	private static final Logger log = LogManager.getLogger(Frame.class);

	/**
	 * Ids start at 100. The atomic counter keeps them distinct when frames are built on several
	 * threads; after Integer.MAX_VALUE they wrap to negative.
	 */
	private static final AtomicInteger requestIdGenerator = new AtomicInteger(100);

	/**
	 * Per-symbol on-air times added by calculateTransmissionTime, indexed by symbol value: PP4
	 * reads 2-bit symbols, PP16 reads 4-bit symbols.
	 */
	private static final int[] pp4Times = { 101, 284, 162, 223 };
	private static final int[] pp16Times = { 48, 72, 56, 64, 168, 144, 160, 152, 104, 80, 96, 88, 112, 136, 120, 128 };

	/**
	 * Contains the transient plftRequest associated with this Frame
	 */
	private PLFTRequest plftRequest;

	/**
	 * Unique frame id
	 */
	private int frameId = requestIdGenerator.getAndIncrement();

	/**
	 * Contains information regarding acknowledgments received
	 */
	private BasestationResponseIR basestationResponse;

	/**
	 * Time required that will be added to the schedule's transmission to satisfy
	 * wake up pass for longer frames
	 */
	private long delayAtPhysical = 0l;

	/**
	 * Indicates whether the frame has been targeted for continuous wake up
	 */
	private boolean isContinuous;

	/**
	 * Contains the estimated transmission time this frame will take on air. Has a
	 * value of zero until <code>calculateTransmissionTime()</code> is called
	 */
	private long calculatedTransTime;

	/**
	 * Raw bytes as sent to and received from the basestation. responseFrame stays null until
	 * setResponse.
	 */
	private byte[] requestFrame;
	private byte[] responseFrame;

	/**
	 * Current processing state of the frame
	 */
	private FrameState state = FrameState.READY;

	/**
	 * flag whether the frame already has been transmitted over the air
	 */
	private boolean transmitted = false;

	/**
	 * describes special frame types
	 */
	private FrameType frameType;

	/**
	 * Value associated with the target register
	 */
	private int targetRegister = -1;

	/**
	 * Stores the caller's array without copying, so later changes to it show up in this frame.
	 */
	public Frame(byte[] frame, FrameType frameType) {
		this.frameType = frameType;
		this.requestFrame = frame;

	}

	public Frame(byte[] frame) {
		this(frame, FrameType.REGULAR);

	}

	/**
	 * Throws instead of returning null so callers cannot parse an absent response.
	 */
	public byte[] getResponseFrameBytes() throws InvalidFrameStateException {
		if (responseFrame == null) {
			throw new InvalidFrameStateException(" Response is Null");
		}

		return responseFrame;
	}

	/**
	 * Calculates and returns the estimated frame transmission time that this frame
	 * will take on air, depending on the modulation and frame data.
	 * 
	 * @param prot The protocol data containing modulation data used when
	 *             calculating the time
	 * @return estimated transmission time for this frame
	 */
	public long calculateTransmissionTime(ProtocolSpecification prot) {

		// Fixed base time before the payload bytes are counted
		long frameTime = 13125;

		byte[] bytes = getRequestFrameBytes();

		// 13 bytes is the smallest frame holding the 11-byte header and the 2 trailing bytes.
		// Shorter frames return 0 and leave calculatedTransTime unchanged; plftRequest must be set
		// for the log call.
		if (bytes.length < 13) {
			log.debug("L44868 : {} Frame not according to specification, no BS wrap. Unable to generate correct transmission time", this.plftRequest.getBarcode());
			return 0;
		}

		// Only the frame's EL data is counted, the last two bytes are skipped
		for (int i = 11; i < bytes.length - 2; i++) {

			byte bt = bytes[i];
			// Symbols are read low bits first, 8 bits per byte. For PP4, 0x1B gives symbols
			// 3,2,1,0 and adds 223+162+284+101 = 770. For PP16 it gives 11 then 1 and adds 88+72 =
			// 160.
			if (prot.getType() == ModulationType.PP16) {
				for (int j = 0; j < 2; j++) {
					frameTime += pp16Times[bt & 0x0F];
					bt = (byte) ((0xFF & bt) >>> 4);
				}
			} else {
				for (int j = 0; j < 4; j++) {
					frameTime += pp4Times[bt & 0x03];
					bt = (byte) ((0xFF & bt) >>> 2);
				}
			}
		}

		// Cached for getCalculatedTransTime.
		this.calculatedTransTime = frameTime;
		return frameTime;
	}

	public byte[] getRequestFrameBytes() {
		return requestFrame;
	}

	public boolean hasExceptionOccured() {

		try {
			// Byte 6 of the response is the exception code. A null or too-short response throws,
			// and the catch turns that into "exception occurred".
			return responseFrame[6] == 0 ? false : true;
		} catch (Exception ex) {
			log.error("E36301 : Exception occured while checking byte in hasexceptionoccured method", ex);
			return true;
		}
	}

	public void setResponse(byte[] response) throws InvalidFrameStateException {
		// Stored before parsing, so the response is kept even if parsing throws on a layout that
		// does not match the request's command.
		this.responseFrame = response;
		basestationResponse = getBasestationResponse(responseFrame);
	}

	@Override
	public String toString() {
		return BasestationFrameSpecification.getFrameType(requestFrame) + "--" + printByteArray(getRequestFrameBytes());
	}

	/**
	 * States whether the byte array's frame can be interpreted as a long EL-frame
	 * 
	 * @return <code>true</code> if this frame is a long EL-Frame, otherwise
	 *         <code>false</code>
	 */
	private boolean isLongFrameFormat() {
		// Byte 1 equal to 2 marks the long format, which shifts the command id and the EL payload
		// one byte later.
		return requestFrame[1] == 2;
	}

	/**
	 * Checks if response frame contains a frame and any of the contained TRX
	 * acknowledged RSSI signal level
	 * 
	 * @return true if Response frame contains a Frame and any of the Transceiver
	 *         acknowledged, else false
	 */
	public boolean isAcknowledged() {

		if (basestationResponse == null) {
			return false;
		}

		PLResponse response = basestationResponse.getPLResponse();

		return response != null && response.getPLFrame() != null && frameHasAckingTRXs();
	}

	/**
	 * Peeks into the response frame without any checks and see's if any transceiver
	 * has has an RSSI above 127
	 * 
	 * @return true if any transceiver acked, false otherwise
	 */
	private boolean frameHasAckingTRXs() {
		try {
			final byte[] frameData = getResponseFrameBytes();
			// Bytes 7-8 give the payload length, and entries start at byte 9, two bytes apart. A
			// set top bit (value 128 or more) in an entry's first byte means that transceiver
			// acknowledged; length 4 checks bytes 9 and 11.
			int length = ByteCharConvUtil.unsignedShortToInt(ByteCharConvUtil.copyOf(frameData, 7, 2));
			for (int i = 9; i < 9 + length; i += 2) {
				int trx = 0x00;
				trx |= (frameData[i] & 0x80);
				if (trx != 0x00) {
					return true;
				}

			}
		} catch (InvalidFrameStateException e) {
			log.error("E36366 : InvalidFrameStateException, " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Hex without zero padding, each byte followed by a colon; {0x0A, 0xFF} gives "a:ff:".
	 */
	private static String printByteArray(byte[] bytes) {

		StringBuilder strBuffer = new StringBuilder();
		for (byte b : bytes) {
			strBuffer.append(Integer.toHexString(b & 0xFF)).append(":");
		}

		return strBuffer.toString();
	}

	public void setRequestFrame(byte[] bs) {
		requestFrame = bs;
	}

	private byte getCommandID() {
		byte commandID;
		if (this.isLongFrameFormat()) {
			// The long format has one extra header byte, so the command id moves from byte 4 to
			// byte 5.
			commandID = requestFrame[5];
		} else {
			commandID = requestFrame[4];
		}

		return commandID;

	}

	/**
	 * Builds the parsed response from the request's command id. Ids in none of the branches, such
	 * as TD_GETPAR_STATUS, return null.
	 */
	public BasestationResponseIR getBasestationResponse(byte[] abyresponse) {

		BasestationResponseIR theBasestationResponse = null;

		final int commandID = getCommandID();

		int offset = 0;

		if (this.isLongFrameFormat()) {
			offset = 1;
		}

		if (commandID == BasestationCommand.TD_TRIRPL.getValue()) {

			theBasestationResponse = new BasestationResponseIR(abyresponse[6], abyresponse);

			// The EL payload starts at request byte 11 (12 in the long format) and excludes the
			// last two bytes; a 20-byte short frame gives 7 bytes.
			byte[] abyPLRequestFrame = new byte[requestFrame.length - (13 + offset)];

			System.arraycopy(requestFrame, 11 + offset, abyPLRequestFrame, 0, requestFrame.length - (13 + offset));

			// The response payload starts at byte 9 and drops the last two bytes. A response under
			// 11 bytes throws NegativeArraySizeException here.
			byte[] abyPLResponceFrame = new byte[abyresponse.length - 11];

			System.arraycopy(abyresponse, 9, abyPLResponceFrame, 0, abyresponse.length - 11);

			PLResponseSpecification thePLResponseSpecification = new PLResponseSpecification();

			PLResponse thePLResponse = thePLResponseSpecification.getPLResponse(abyPLRequestFrame, abyPLResponceFrame);

			theBasestationResponse.addPLResponse(thePLResponse);

		}

		// TD_SETTRXPAR and TD_GETTRXPAR are in both command lists; this branch is tested first, so
		// they are parsed as transceiver responses.
		if (isTransceiverCommand(commandID)) {
			theBasestationResponse = new BasestationResponseIR(abyresponse[6], requestFrame[6], abyresponse);

			byte[] abyTRXFrame = new byte[requestFrame.length - 11];

			byte byTRXAddress = requestFrame[8];

			// The transceiver part starts at request byte 8, the transceiver address, and drops
			// the last three bytes; a 15-byte request gives 4 bytes.
			System.arraycopy(requestFrame, 8, abyTRXFrame, 0, requestFrame.length - 11);

			// Shorter responses keep the basestation response without a transceiver response
			// rather than failing.
			if (abyresponse.length >= 11) {

				byte[] abyTRXResponce = new byte[abyresponse.length - 11];

				System.arraycopy(abyresponse, 9, abyTRXResponce, 0, abyresponse.length - 11);

				TransceiverResponseSpecifications transceiverResponseSpecifications = new TransceiverResponseSpecifications();

				TransceiverResponse transceiverResponse = transceiverResponseSpecifications.getTRXResponse(byTRXAddress, abyTRXFrame, abyTRXResponce);

				theBasestationResponse.addTransceiverResponse(transceiverResponse);

			}
		} else if (isBasestationCommand(commandID)) {

			if (requestFrame[4] == BasestationCommand.TD_GETPAR.getValue()) {
				// For TD_GETPAR the parameter id from request byte 8 is kept with the response.
				theBasestationResponse = new BasestationResponseIR(abyresponse[6], requestFrame[8], abyresponse);
			} else {
				theBasestationResponse = new BasestationResponseIR(abyresponse[6], abyresponse);
			}

		}

		return theBasestationResponse;

	}

	/**
	 * Checks whether the command id belongs to a basestation response frame
	 * 
	 * @param commandID commandID
	 * @return true if the command id belongs to a basestation response frame
	 */
	private boolean isBasestationCommand(int commandID) {
		return ((commandID == BasestationCommand.TD_SETPAR.getValue()) || (commandID == BasestationCommand.TD_GETPAR.getValue()) || (commandID == BasestationCommand.TD_WRMEM.getValue()) || (commandID == BasestationCommand.TD_RDMEM.getValue()) || (commandID == BasestationCommand.TD_FILLMEM.getValue()) || (commandID == BasestationCommand.TD_CALCCHK.getValue())
				|| (commandID == BasestationCommand.TD_GO.getValue()) || (commandID == BasestationCommand.TD_RAMTST.getValue()) || (commandID == BasestationCommand.TD_IRTXMASK.getValue()) || (commandID == BasestationCommand.TD_SETTRXPAR.getValue()) || (commandID == BasestationCommand.TD_GETTRXPAR.getValue())
				|| (commandID == BasestationCommand.TD_IRRXMASK.getValue()) || (commandID == BasestationCommand.TD_IMAGE.getValue()) || (commandID == BasestationCommand.TD_PACKET.getValue()) || (commandID == BasestationCommand.TD_SWITCHENV.getValue()));

	}

	/**
	 * Checks whether the command id belongs to a Transceiver response frame
	 * 
	 * @param commandID commandID
	 * @return true if the command id belongs to a Transceiver response frame
	 */
	private boolean isTransceiverCommand(int commandID) {
		// Non-short-circuit | gives the same result as || here, since every operand is a
		// side-effect-free comparison.
		return ((commandID == BasestationCommand.TD_TRXLOCCMD.getValue()) | (commandID == BasestationCommand.TD_TRXLOCCMD2.getValue() | (commandID == BasestationCommand.TD_CABLE_CMD.getValue()))
				| (commandID == BasestationCommand.TD_SETTRXPAR.getValue())) | (commandID == BasestationCommand.TD_GETTRXPAR.getValue());
	}

	/**
	 * Frames are equal when their request bytes match except the last two; id, state and response
	 * are ignored. Only this frame's length bounds the loop.
	 */
	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof Frame)) {
			return false;
		}

		Frame frameToBeCompared = (Frame) obj;

		if (frameToBeCompared.requestFrame.length < requestFrame.length - 2) {
			return false;
		}

		for (int i = 0; i < requestFrame.length - 2; i++) {

			if (requestFrame[i] != frameToBeCompared.requestFrame[i]) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Gets the diagnostics info associated with the frame
	 * 
	 * @return Diagnostics Frame info
	 */
	public DiagnosticsInfoFrame generateDiagnosticsInfo() {

		try {
			// Any RuntimeException, e.g. from a frame without a plftRequest, is returned as a
			// stack-trace entry instead of propagating.
			return new DiagnosticsInfoFrame(System.identityHashCode(this), plftRequest.getId(), frameId, (basestationResponse != null ? basestationResponse.toString() : ""), delayAtPhysical, state, transmitted);
		} catch (RuntimeException ex) {
			return new DiagnosticsInfoFrame(ExceptionUtils.getFullStackTrace(ex));
		}

	}

	/**
	 * Gets the request associated with this frame
	 * 
	 * @return the plftRequest
	 */
	public PLFTRequest getPlftRequest() {
		return plftRequest;
	}

	/**
	 * Sets the request associated with this frame.
	 * 
	 * @param plftRequest request to associate with the frame, null unregisters
	 *                    the plftRequest
	 */
	public void setPlftRequest(final PLFTRequest plftRequest) {
		this.plftRequest = plftRequest;
	}

	public int getFrameId() {
		return frameId;
	}

	/**
	 * 
	 * @return the delayAtPhysical
	 */
	public long getDelayAtPhysical() {
		return delayAtPhysical;
	}

	/**
	 * @param delayAtPhysical the delayAtPhysical to set
	 */
	public void setDelayAtPhysical(long delayAtPhysical) {
		this.delayAtPhysical = delayAtPhysical;
	}

	/**
	 * @return the isContinuous
	 */
	public boolean isContinuous() {
		return isContinuous;
	}

	/**
	 * @param isContinuous the isContinuous to set
	 */
	public void setContinuous(boolean isContinuous) {
		this.isContinuous = isContinuous;
	}

	public long getCalculatedTransTime() {
		return calculatedTransTime;
	}

	public FrameState getState() {
		return state;
	}

	public void setState(FrameState state) {
		this.state = state;
	}

	public boolean isTransmitted() {
		return transmitted;
	}

	public void setTransmitted(boolean transmitted) {
		this.transmitted = transmitted;
	}

	public FrameType getFrameType() {
		return frameType;
	}

	public void setFrameType(FrameType frameType) {
		this.frameType = frameType;
	}

	public int getTargetRegister() {
		return targetRegister;
	}

	public void setTargetRegister(int targetRegister) {
		this.targetRegister = targetRegister;
	}

}
