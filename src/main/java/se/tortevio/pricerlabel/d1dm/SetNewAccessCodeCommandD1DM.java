package se.tortevio.pricerlabel.d1dm;

import java.beans.ConstructorProperties;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.log4j.Log4j2;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.security.AccessCodeService;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Asign an access code to the Label.
 */
@Log4j2
public class SetNewAccessCodeCommandD1DM extends NonDisplayCommand {
	/**
	 * Same object as the pricerLabel passed to super; used when storing the verified code.
	 */
	private final PricerLabel d1dmPricerLabel;

	/**
	 * Constructor taking the pricerlabel item needed. 
	 * @param pricerLabel
	 * @param commonServices
	 */
	public SetNewAccessCodeCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
		d1dmPricerLabel = pricerLabel;
	}

	/**
	 * Internal state to track progress
	 */
	@Data
	@Accessors(chain = true)
	public static class AccessCommandState extends PLRequestTypeDataNoOp {
		/**
		 * Counts verification frames in the current phase. 0 and 1 send more frames, and any value
		 * above 1 ends the phase.
		 */
		private int verificationStepsPerformed;
		private final int newAccessCode;
		/**
		 * Candidate old codes in insertion order, deduplicated. A NACK moves on to the next one.
		 */
		private Queue<Integer> accessCodesToTry = new ArrayDeque<>();
		/**
		 * Full copy of the candidate list, made before the first poll, so the dual phase starts
		 * again from the first candidate.
		 */
		private Queue<Integer> accessCodesToTryForDual = new ArrayDeque<>();
		private final PLRequestType nextCommandType;
		private boolean dualAccessCodeActive=false; //Optional set after response has been received
		private final boolean supportDualAccessCode;

		public AccessCommandState incVerificationStepsPerfromed() {
			verificationStepsPerformed++;
			return this;
		}

		/**
		 * NACK retries draw from the dual queue once it is active, so the phase-one queue is never
		 * touched again.
		 */
		public Queue<Integer> getRemainAccessCodesToTry() {
			return dualAccessCodeActive ? accessCodesToTryForDual : accessCodesToTry;
		}

		public boolean verificationStepsDone() {
			return verificationStepsPerformed > 1;
		}

		public void initDualAccessCode(){
			// Must run after all candidates are added, since they go into accessCodesToTry while
			// dual is inactive.
			accessCodesToTryForDual.addAll(accessCodesToTry);
		}

		public void activateDualAccessCode(){
			dualAccessCodeActive=true;
			// The increment that follows brings this back to 0, so the dual phase runs the same
			// frame count as phase one.
			verificationStepsPerformed=-1; // We use step 0 and 1 to verify code 0 and later on 0 and 1 to verifiy code 1
		}

		/**
		 * @param newAccessCode
		 * @param nextCommandType
		 * @param supportDualAccessCode
		 */
		@ConstructorProperties({ "newAccessCode", "nextCommandType", "supportDualAccessCode" })
		public AccessCommandState(int newAccessCode, PLRequestType nextCommandType,
				boolean supportDualAccessCode) {
			this.newAccessCode = newAccessCode;
			this.nextCommandType = nextCommandType;
			this.supportDualAccessCode = supportDualAccessCode;
		}
		
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
		if (!plRequest.commandDataExists(SetNewAccessCodeData.class)) {
			log.warn("L67291 : {} Internal error: No data provadied to the SNAC command. Failing ESL.", getBarcode());
			return CommandState.FAILED;
		}
		//New access code and next command
		SetNewAccessCodeData reqData = plRequest.getCommandDataAndClear(SetNewAccessCodeData.class);
		// The SNAC data is cleared from the request and replaced at 132 by this state, which
		// processResponse reads back.
		AccessCommandState data = new AccessCommandState(
				reqData.getNewAccessCode(), reqData.getNextCommandType(), plRequest.getDriver().hasFeature(EslFeature.DUAL_ACCESS_CODE, getBarcode())); 

		//All old possible access codes to try:
		Integer accessCode = PricerApplicationContextHolder
				.getBean(AccessCodeService.class)
				.getAccessCode(getBarcode());
		// Tried in this order. Example: label 5, service 5, old null, new 7, unlinked null gives
		// queue [5, 0, 7].
		Set<Integer> codes = new HashSet<>();
		safeAddAccessCode(data,codes,pricerLabel.getAccessCode());
		safeAddAccessCode(data,codes,accessCode);
		safeAddAccessCode(data,codes,reqData.getOldAccessCode());
		// Code 0 is always added, so the poll at 133 never yields null.
		safeAddAccessCode(data,codes,0);
		// The new code is a candidate in case the label already holds it.
		safeAddAccessCode(data,codes,reqData.getNewAccessCode());
		safeAddAccessCode(data,codes,PLDBManager.getSingletonX().getPricerLabelUnlinkedAccessCode(getBarcode())); //Access code stored for an unlinked ESL

		//Init if dual access code supported
		if (data.isSupportDualAccessCode()) {
			data.initDualAccessCode();
		}

		// Must be set before the first frame is sent so the response can find the state.
		plRequest.setCommandData(data); //Put our data to request
		sendSNACFrame(plRequest, data, data.getRemainAccessCodesToTry().poll() ); //Send first frame
		return CommandState.WAITING_FOR_RESPONSE;
	}
	
	/**
	 * Adds a candidate access code to try, skipping null and duplicate codes.
	 * @param data
	 * @param codes
	 * @param newCode
	 */

	private void safeAddAccessCode(AccessCommandState data, Set<Integer> codes, Integer newCode) {
		if (newCode!=null) {
			// 'add' returns false if the element is already present, thus preserving the original order
			if (codes.add(newCode)) {
				data.getRemainAccessCodesToTry().add(newCode);
			}
		}
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse)
			throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		PLRequest plRequest = plftResponse.getPlRequest(); //Keep PLRequest
		AccessCommandState state = plftResponse.getPlRequest().getCommandData(AccessCommandState.class);
		// A non-roaming response is an ACK, and a roaming one is a NACK. A NACK at any step,
		// verification included, retries with the next remaining candidate.
		if (!plftResponse.isRoaming()) {
			log.debug("L67303 : {} Sending SNAC ACK received, new access code: {}", getBarcode(),
					state.getNewAccessCode());
			return sendVerifyFrame(plRequest, state); //Next step
		} else {
			if (!state.getRemainAccessCodesToTry().isEmpty()) {
				log.debug("L67304 : {} Sending SNAC NACK received, trying new existing access code.", getBarcode());
				// Try again with next access code
				return sendSNACFrame(plRequest, state, state.getRemainAccessCodesToTry().poll()); // Try setting access code again
			} else {
				// No more codes to try.
				if (state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_LINKED || 
					state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX) {
					log.debug("L67306 : {} Sending SNAC NACK received. No more possible access codes. Next command is UNLINK. Performing Unlink::response(NACK) directly.", getBarcode());
					// Codes are exhausted but an unlink was requested, so the unlink NACK handling
					// runs here instead of roaming.
					return UnlinkCommandD1DM.performUnlinkWithoutResponse(pricerLabel, commonServices, plftResponse, state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_LINKED);
				} else {
					log.debug("L67305 : {} Sending SNAC NACK received. No more possible access codes, sending ESL to roaming.", getBarcode());
					return processNackResponse(plftResponse); // No Ack received, go further in line.
				}
			}
		}
	}

	private CommandState sendVerifyFrame(PLRequest plRequest, AccessCommandState state) throws TransmissionRequestAddException {
		// Example without dual: the set frame is ACKed, then verify at step 0→1 and 1→2 are ACKed,
		// and 2 > 1 ends the phase. With dual, this end is reached only after the second phase.
		if (state.verificationStepsDone() && (state.isDualAccessCodeActive() || !state.isSupportDualAccessCode())) {
			return snacChangeVerified(plRequest, state); // we are sure the code has been set
		} else if (state.verificationStepsDone() && !state.isDualAccessCodeActive()){
			// Proceed by activating dynamic access code
			state.activateDualAccessCode();
			state.incVerificationStepsPerfromed();
			// The dual queue is full at this point, so poll returns the first candidate again.
			return sendSNACFrame(plRequest, state, state.getRemainAccessCodesToTry().poll());
		} else {
			log.debug("L67302 : {} Sending SNAC verification command using access code: {}", getBarcode(),
					state.getNewAccessCode());
			state.incVerificationStepsPerfromed();
			return sendSNACFrame(plRequest, state, state.getNewAccessCode()); // Try with new access code to ensure it has been set
		}
	}

	/**
	 * Send next command and change access code on pricerlabel.
	 * @param plRequest
	 * @param state
	 * @return CommandState DONE_PROCESS_NEXT
	 */
	private CommandState snacChangeVerified(PLRequest plRequest, AccessCommandState state) {
		// The new code is stored before the next command is queued, so that command uses it.
		d1dmPricerLabel.setAccessCode(state.getNewAccessCode()); // Store new access code
		// If a next command is given, queue it
		if (state.getNextCommandType() != null) {
			PLRequest newRequest = new PLRequest(state.getNextCommandType(), getBarcode(), plRequest.getPriority());
			if (state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_LINKED || 
				state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX) {
				// Release access code for ESL that is being unlinked
				PricerApplicationContextHolder.getBean(PricerLabelDao.class).setAccessCodeReleased(getBarcode());
				PricerApplicationContextHolder.getBean(AccessCodeService.class).release(Arrays.asList(getBarcode()));
			}
			newRequest.setModelId(plRequest.getModelId());
			newRequest.setRoamStageOnAck(plRequest.getRoamStageOnAck());
			newRequest.setSubcell(plRequest.getSubcell());
			// The follow-up keeps the model, roam stage and subcell of the current request.
			newRequest.setRunAsNextCommand(pricerLabel);
			PLRequestQueue.getInstance().add(newRequest); // Add next command into queue
		}
		return CommandState.DONE_PROCESS_NEXT;
	}

	/**
	 * Sends the PLFT command to the PL to set the access code
	 * @param plRequest
	 * @param state
	 * @param oldAccess
	 * @return WAITING_FOR_RESPONSE
	 * @throws TransmissionRequestAddException
	 */
	private CommandState sendSNACFrame(PLRequest plRequest, AccessCommandState state, int oldAccess)
			throws TransmissionRequestAddException {
		log.debug("L67301 : {} Sending SNAC command, old access code: {} new acces code: {}", getBarcode(),
				oldAccess, state.getNewAccessCode());
		PLFTRequest plftRequest=generateSetAccessCode(plRequest, oldAccess, state.getNewAccessCode(), state);
		addForTransmission(plftRequest);
		return CommandState.WAITING_FOR_RESPONSE;
	}

	protected PLFTRequest generateSetAccessCode(PLRequest plRequest, int oldAccess, int newAccess, AccessCommandState state) {
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, null, getRechargeTime());
		// The dual flag is read when the frame is built, so only frames sent after activation
		// carry it.
		PLFTDataGenerator dataGen = PLFTDataGeneratorFactory.getSNACTransmissionGenerator(plftRequest, oldAccess, newAccess, state.isDualAccessCodeActive());
		plftRequest.getData(null).setDataGenerator(dataGen);
		return plftRequest;
	}
}
