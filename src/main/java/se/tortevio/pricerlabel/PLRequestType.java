package se.tortevio.pricerlabel;

import static se.tortevio.basesupport.pojo.globalenum.ESLState.WAITING_FOR_UPDATE;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.pricerlabel.request.PLRequestTypeData;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.pricerlabel.request.PLRequestTypeDataEslProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAlive;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLinkProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataVerifyLed;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;

/**
 * Use this to determine, if a {@link PLRequest} is allowed to be performed based on the {@link ESLState} of the
 * destination address.
 * Also use this to retrieve appropriate values from extra request specific data, based on classes defined in
 * {@link se.tortevio.pricerlabel.request}
 *
 */

public enum PLRequestType {

	/** General LINK request, for all types of ESLs */
	LINK          (WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.YES, SendToCloud.YES, HasPreProcessTask.YES, PLRequestTypeDataLink.class),

	/** Initial search request when UNLINKING from an <strong>ACTIVE</strong> ABSTRACT ESL */
	UNLINK_INIT_FINDING_LINKED    (WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.NO,  SendToCloud.YES, HasPreProcessTask.NO),

	/** Initial search request when UNLINKING from a <strong>PASSIVE</strong> ABSTRACT ESL */
	UNLINK_INIT_FINDING_NOT_LINKED(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.YES, SendToCloud.YES, HasPreProcessTask.NO),


	/** Actual UNLINK command from an <strong>ACTIVE</strong> ABSTRACT ESL */
	UNLINK_ACTUAL_LINKED    				(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.NO,  SendToCloud.YES, HasPreProcessTask.NO),

	/** Actual UNLINK command from a <strong>PASSIVE</strong> ABSTRACT ESL */
	UNLINK_ACTUAL_NOT_LINKED_XXX 			(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.YES, SendToCloud.YES, HasPreProcessTask.NO),

	/** UNLINK command from a <strong>PASSIVE</strong> ABSTRACT ESL */
	UNLINK_ABSTRACT					(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.YES, SendToCloud.YES, HasPreProcessTask.YES, PLRequestTypeDataUnlink.class),

	/** LED update for ABSTRACT ESLs, this command requires LINKING */
	FLASH_LED  				(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeDataLED.class),

	/** LED update keep alive setup */
	FLASH_LED_KEEP_ALIVE_SETUP(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO, SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeDataLEDKeepAliveSetup.class),

	/** LED update keep alive */
	FLASH_LED_KEEP_ALIVE(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO, SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeDataLEDKeepAlive.class),

	/** General UPDATE request, not used for ABSTRACT ESLs */
	UPDATE 					(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.YES, HasPreProcessTask.NO),

	/** A forced UPDATE request, forcing an ESL visible update without checking unchanged content bytes, not used for ABSTRACT ESLs */
	FORCED_UPDATE 			(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.YES, HasPreProcessTask.NO),

	/** UPDATE request in a secondary view, not supposed to force an update */
	SHOWINFO   				(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/** Changes the snooze timer in the tag which disables ACKs */
	SNOOZE     				(WAITING_FOR_UPDATE, DropIfRoaming.YES,AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/** An audit request */		
	AUDIT 	 	 			(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/** A check battery request */
	CHECKBATTERY 			(WAITING_FOR_UPDATE, DropIfRoaming.YES,AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/**
	 * ROAMING is the only type that starts in ESLState.ROAMING instead of WAITING_FOR_UPDATE. The
	 * helper methods below also keep it out of FlexCom, retransmission and IR ACK interruption,
	 * and make it send a NACK for a disabled subcell.
	 */
	ROAMING             	(ESLState.ROAMING, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/** Used for showing a view */
	SHOWVIEW                (WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/** BaseImage command request */
	SETBASEPAGE_ALTERNATE_PRICE_PAGE	(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/** BaseImage command request */
	SETBASEPAGE_BROADCAST		(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/** AuditHeavy command */
	AUDIT_HEAVY (WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	/**
	 * The firmware types may be dropped while roaming. UPLOAD_FIRMWARE is the only one of the
	 * three that is not aborted when a timer times out.
	 */
	CHECK_FIRMWARE 			(WAITING_FOR_UPDATE, DropIfRoaming.YES,AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),
	UPLOAD_FIRMWARE			(WAITING_FOR_UPDATE, DropIfRoaming.YES,AbortIfTimedOut.NO, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),
	GET_FIRMWARE			(WAITING_FOR_UPDATE, DropIfRoaming.YES,AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	SETBASEPAGE_VIEWBASED (WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),

	SETBASEPAGE_ACTIVE_PRICE_PAGE(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO, SendToCloud.NO, HasPreProcessTask.NO),

	SHOW_VIEW_D2_DM  (WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),
	/**
	 * These two are the only types matched by isPreloadRelated().
	 */
	PRELOAD 			(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),
	FORCED_PRELOAD  	(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.NO, SendToCloud.NO, HasPreProcessTask.NO),

	UPDATE_STATE_ONLY (WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO),
	/**
	 * SET_NEW_ACCESS_CODE is the only type outside LINK and the UNLINK family that may be
	 * performed on an unlinked ESL.
	 */
	SET_NEW_ACCESS_CODE (WAITING_FOR_UPDATE,  DropIfRoaming.NO, AbortIfTimedOut.NO,  PerformOnUnlinked.YES,  SendToCloud.NO, HasPreProcessTask.NO),

	/**
	 * VERIFY_LED and GENERATE_IR_POS are excluded from FlexCom and retransmission by the helper
	 * methods. VERIFY_CHECKSUM is not excluded.
	 */
	VERIFY_CHECKSUM (WAITING_FOR_UPDATE, DropIfRoaming.YES,AbortIfTimedOut.YES, PerformOnUnlinked.NO,  SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeDataChecksum.class),
	VERIFY_LED (WAITING_FOR_UPDATE, DropIfRoaming.YES, AbortIfTimedOut.YES, PerformOnUnlinked.NO,SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeDataVerifyLed.class),
	GENERATE_IR_POS(WAITING_FOR_UPDATE, DropIfRoaming.YES, AbortIfTimedOut.NO, PerformOnUnlinked.NO, SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeIRPos.class),

	/**
	 * These two are the only types matched by isUpdatePropertiesRequest().
	 */
	UPDATE_ESL_PROPERTIES(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.NO, SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeDataEslProperties.class),
	UPDATE_LINK_PROPERTIES(WAITING_FOR_UPDATE, DropIfRoaming.NO, AbortIfTimedOut.NO, PerformOnUnlinked.NO, SendToCloud.NO, HasPreProcessTask.NO, PLRequestTypeDataLinkProperties.class);


	/**
	 * Two-valued enums are used instead of booleans so each constructor argument is named at the
	 * call site. Arguments given in the wrong order fail to compile instead of silently swapping
	 * flags.
	 */
	private enum DropIfRoaming { YES, NO }
	private enum AbortIfTimedOut { YES, NO }
	private enum PerformOnUnlinked { YES, NO }
	private enum SendToCloud { YES, NO }
	private enum HasPreProcessTask { YES, NO}

	/**
	 * failedState and afterOkTransState are the same for every constant, FAILED and OK, whatever
	 * arguments are passed. Only initialState varies.
	 */
	private final ESLState  initialState;
	private final ESLState  failedState;
	private final ESLState  afterOkTransState;
	private final DropIfRoaming      dropIfRoaming;
	private final AbortIfTimedOut    abortPLRequestIfTimedOut;
	private final PerformOnUnlinked  canBePerformedOnUnlinkedESL;
	private final SendToCloud        sendToCloud;
	private final HasPreProcessTask  hasPreProcessTask;

	/**
	 * This is null for every constant built with the six-argument constructor. Only LINK,
	 * UNLINK_ABSTRACT, the FLASH_LED types, VERIFY_CHECKSUM, VERIFY_LED, GENERATE_IR_POS and the
	 * two UPDATE_*_PROPERTIES types carry a class here.
	 */
	private final Class<? extends PLRequestTypeData> requiredExtraData;

	PLRequestType(final ESLState  initialState, final DropIfRoaming dropIfRoaming, final AbortIfTimedOut abortPLRequestIfTimedOut, final PerformOnUnlinked canBePerformedOnUnlinkedESL, final SendToCloud sendToCloud, final HasPreProcessTask hasPreprocess, final Class<? extends PLRequestTypeData> requiredExtraData){


		this.initialState      = initialState;
		this.afterOkTransState = ESLState.OK;
		this.failedState       = ESLState.FAILED;
		this.dropIfRoaming     = dropIfRoaming;

		this.abortPLRequestIfTimedOut   = abortPLRequestIfTimedOut;
		this.requiredExtraData          = requiredExtraData;
		this.canBePerformedOnUnlinkedESL= canBePerformedOnUnlinkedESL;
		this.sendToCloud                = sendToCloud;
		this.hasPreProcessTask          = hasPreprocess;
	}

	/**
	 * Types that need no extra request data use this constructor, so getRequiredExtraData()
	 * returns null for them.
	 */
	PLRequestType(final ESLState initialState, final DropIfRoaming dropIfRoaming, final AbortIfTimedOut abortPLRequestIfTimedOut, final PerformOnUnlinked canBePerformedOnUnlinkedESL, final SendToCloud sendToCloud, final HasPreProcessTask hasPreprocess) {
		this(initialState, dropIfRoaming, abortPLRequestIfTimedOut, canBePerformedOnUnlinkedESL, sendToCloud, hasPreprocess, null);
	}

	/** 
	 * Converts a {@link CommandState} to an {@link ESLState}.
	 */
	public ESLState getState(final CommandState state) {
		// Only four CommandState values are mapped, and any other value throws
		// IllegalArgumentException. A null state throws NullPointerException from the switch
		// itself.
		switch (state) {
		case FAILED:
			return getFailedState();
		case DONE_PROCESS_NEXT:
			return getAfterOkTransState();
		case NACK_RESPONSE_SEND_TO_ROAMING:
		case ESL_IN_ROAMING_WAITING_FOR_RESPONSE:
			return ESLState.ROAMING;
		default:
			throw new IllegalArgumentException("Unhandled CommandState: " + state);
		}
	}

	/** 
	 * @return True if related to UNLINK. <br>This does not include LINK related {@link PLRequestType}.
	 */
	public boolean isUnlinkRelated() {
		return  this == UNLINK_ACTUAL_LINKED         ||
				this == UNLINK_ABSTRACT                ||
				this == UNLINK_ACTUAL_NOT_LINKED_XXX   ||
				this == UNLINK_INIT_FINDING_LINKED     ||
				this == UNLINK_INIT_FINDING_NOT_LINKED;
	}

	/**
	 * @return True if the request does not support FlexComTransmission
	 */
	public boolean doesNotSupportFlexCom() {
		// This matches exactly the same three types as doesNotSupportRetransmission().
		return this == ROAMING || this == GENERATE_IR_POS || this == VERIFY_LED;
	}

	/**
	 * @return True if this request does not support retransmission over any other ESL than the one specified in the request.
	 */
	public boolean doesNotSupportRetransmission() {
		return this == ROAMING || this == GENERATE_IR_POS || this == VERIFY_LED;
	}

	/**
	 * @return True if this type is forced visible update
	 */
	public boolean isForcedUpdateOrLink() {
		return this == LINK || this == FORCED_UPDATE;
	}

	/**
	 * @return True if this type has preload functionality
	 */
	public boolean isPreloadRelated() {
		return this == PRELOAD || this == FORCED_PRELOAD;
	}
	/**
	 * @return True if this request type interrupts an IR ACK request
	 */
	public boolean interruptsIrAckRequest() {
		// Every type except ROAMING and GENERATE_IR_POS interrupts an IR ACK request, including
		// VERIFY_LED.
		return this != ROAMING && this != GENERATE_IR_POS;
	}

	/**
	 * Returns a boolean indicating if the request is an ESL or link properties request.
	 * @return boolean indicating an update properties request
	 */
	public boolean isUpdatePropertiesRequest() {
		return this == UPDATE_ESL_PROPERTIES || this == UPDATE_LINK_PROPERTIES;
	}

	/**
	 * Will return boolean regarding the type of page.
	 * Regards if the request is of type SetBasePage
	 * @return boolean indicating if the request is of type SetBasePage
	 */
	public boolean isRequestOfSetBasePageType() {
		// SETBASEPAGE_BROADCAST is not matched here, although its name starts the same way.
		return this == SETBASEPAGE_ALTERNATE_PRICE_PAGE || this == SETBASEPAGE_VIEWBASED || this == SETBASEPAGE_ACTIVE_PRICE_PAGE;
	}

	/**
	 * @return True if Overlays should be generated for this <code>PLRequestType</code>
	 */
	public boolean isGenerateOverlayRelated() {
		// FORCED_UPDATE is not matched, so overlays are generated only for UPDATE and LINK.
		return this == UPDATE || this == LINK;
	}

	/**
	 * Returns true if a NACK should be sent for disabled subcell during IrRequest.
	 * @return boolean indicating if nack shall be sent.
	 */
	public boolean sendNACKForDisabledSubcell(){ return this == ROAMING || this == GENERATE_IR_POS; }

	/** @return True if this {@link PLRequestType} can be dropped when in roaming mode */
	public boolean dropIfRoaming() {
		return dropIfRoaming == DropIfRoaming.YES;
	}

	/** @return True if this {@link PLRequestType} should send extra "FinalState" to cloud at ACK/NO_ACK/NACK/Failure */
	public boolean sendToCloud() {
		return sendToCloud == SendToCloud.YES;
	}

	/** @return True if this {@link PLRequestType} should be aborted if any timer times out */
	public boolean abortPLRequestIfTimedOut() {
		return abortPLRequestIfTimedOut == AbortIfTimedOut.YES;
	}

	/** @return True if this {@link PLRequestType} may be performed on an unlinked ESL */
	public boolean performedOnUnlinkedESL() {
		return canBePerformedOnUnlinkedESL == PerformOnUnlinked.YES;
	}

	/** @return True if this {@link PLRequestType} may have pre process task and must be sent to task state machine */
	public boolean hasPreProcessTask() {
		return hasPreProcessTask == HasPreProcessTask.YES;
	}

	/** @return Initial ESLState for the Command executing the Request. */
	public ESLState getInitialState() {
		return initialState;
	}

	/** @return The ESLState to go to if the Command executing the Request fails. */
	public ESLState getFailedState() {
		return failedState;
	}

	/** @return The ESLState to go to if the Command executing the Request completes Ok. */
	public ESLState getAfterOkTransState() {
		return afterOkTransState;
	}

	/**
	 * This returns null when the type needs no extra data, so callers must check before using the
	 * class.
	 */
	public Class<? extends PLRequestTypeData> getRequiredExtraData() {
		return requiredExtraData;
	}

}
