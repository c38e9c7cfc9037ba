/*
 * Runs a label's IR-position sweep by pinging one subcell at a time from the queue held in the
 * request's PLRequestTypeIRPos data. Each non-empty response is stored as IR position base data
 * and reported to the job monitor. processRequest starts the loop through transmittPing, and
 * processResponse stores the result and calls transmittPing again, so one request/response pair
 * handles one subcell until the list is empty. The same command data object carries the remaining
 * subcells, the current loop id and the acked subcells across every step. If other queued requests
 * should interrupt, the remaining work is moved into a fresh GENERATE_IR_POS request and requeued.
 */
package se.tortevio.pricerlabel.d1dm;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.job.scheduler.JobMonitor;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class GenerateIRPosCommandD1DM implements Command {

	private static final Logger log = LogManager.getLogger(GenerateIRPosCommandD1DM.class);
	private final PricerLabel pricerLabel;
	private final CommonServices commonServices;

	public GenerateIRPosCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		this.pricerLabel = pricerLabel;
		this.commonServices = commonServices;
	}

	@Override
	public CommandState processRequest(PLRequest plRequest)
			throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
		// The first request step and every later one share the same logic, so this only delegates
		// to transmittPing.
		return transmittPing(plRequest);
	}

	/**
	 * Each call consumes at most one subcell from the command data and either ends the sweep,
	 * hands it off to a new request, or queues one ping.
	 */
	private CommandState transmittPing(PLRequest plRequest)
			throws ESLFailStateException, DoneProcessNextException, TransmissionRequestAddException {
		PLRequestTypeIRPos commandData = plRequest.getCommandData(PLRequestTypeIRPos.class);
		if (commandData.isEmpty()) { // termination clause, no more subcells to traverse
			log.debug("L44764 : {} No more subcells to traverse.", pricerLabel.getBarcode());
			// On completion, the subcells that acknowledged during the sweep are written to the
			// label only if the command data asks for it.
			if (commandData.saveOnComplete()) {
				pricerLabel.updateAckingSubcells(commandData.getSubcellWithAck());
			}
			return CommandState.DONE_PROCESS_NEXT;
		}

		// The remaining subcells and loop copies move into a new request so this one can finish
		// and let the interrupting requests run. The new request gets the job monitor as its done
		// callback, and the monitor's expected-call count is raised by one to match.
		if (pricerLabel.queuedRequestsMatch(r -> r.getRequestType().interruptsIrAckRequest())) {
			log.debug("L44774 : {} Rescheduling IrPosGeneration as there are other requests on queue.", pricerLabel.getBarcode());
			PLRequest newRequest = new PLRequest(PLRequestType.GENERATE_IR_POS, pricerLabel.getBarcode(), TransmissionPriority.GenerateIrPos);
			PLRequestTypeIRPos data = commandData.getCopyWithRemain();
			data.setSubcellLoops(commandData.getSubcellLoopsCopy());
			newRequest.setCommandData(PLRequestTypeIRPos.class, data);
			newRequest.addDoneCallback(commandData.getJobMonitor());
			commandData.getJobMonitor().incExpectedCalls();
			PLRequestQueue.getInstance().add(newRequest);
			return CommandState.DONE_PROCESS_NEXT;
		}

		// The subcell is removed before the infrastructure check, so a subcell whose base station
		// is faulty is dropped, not retried.
		PLRequestTypeIRPos.SubcellWithLoopId loop = commandData.removeFirst();
		plRequest.setSubcell(loop.getSubcell());
		// The loop id is stored here because processResponse reads it back when saving the base
		// data.
		commandData.setCurrentLoop(loop.getLoopId());
		
		if (handleInfraFail(plRequest, loop.getSubcell(), commandData.getJobMonitor())) {
			return CommandState.DONE_PROCESS_NEXT;
		}

		PLFTRequest plftRequest = PLFTRequestFactory.getPLFTRequestPing(pricerLabel, commonServices, plRequest);
		commonServices.getTransmissionRequestService().addForTransmission(plftRequest);
		// The sweep continues only when processResponse is called for this ping.
		return CommandState.WAITING_FOR_RESPONSE;
	}

	@Override
	public CommandState processResponse(PLFTResponse plResponse)
			throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		PLRequestTypeIRPos commandData = plResponse.getPlRequest().getCommandData(PLRequestTypeIRPos.class);
		
		// The check is repeated on the response because the job may have been terminated, or the
		// base station may have failed, while the ping was outstanding.
		if (handleInfraFail(plResponse.getPlRequest(), plResponse.getPlftRequest().getSubcell(), commandData.getJobMonitor())) {
			return CommandState.DONE_PROCESS_NEXT;
		}
		
		// A null or empty response list counts as no acknowledgement: nothing is stored or
		// reported, and the sweep moves on to the next subcell.
		if (plResponse.getResponseList() != null && plResponse.getResponseList().size() != 0) {
			String irPosData;
			try {
				irPosData = ConversionUtil.convertString(plResponse.getResponseList().toString());
				log.debug("L44765 : {} Extended response info {}", pricerLabel.getBarcode(), irPosData);

				// This is the subcell set on the request in transmittPing before the ping was
				// sent.
				Subcell ackedSubcell = plResponse.getPlRequest().getSubcell();
				PricerApplicationContextHolder.getBean(IrPosBaseDataService.class).addBaseData(new IrPosBaseDataEntity(pricerLabel.getBarcode(),
						ackedSubcell.getSubcellId(), irPosData, new Timestamp(plResponse.getPlftRequest().getLastTransmitTime()), commandData.getJobId().toString(),
						commandData.getCurrentLoop()));
				
				JobMonitor jobMonitor = commandData.getJobMonitor();
				jobMonitor.transmissionResult(pricerLabel.getBarcode(), ackedSubcell, true);
				commandData.addSubcellWIthAck(ackedSubcell);
			} catch (UnsupportedEncodingException e) {
				// A conversion failure turns the label's handling into an ESL fail state rather
				// than skipping the subcell.
				throw new ESLFailStateException("Unable to encode trx response data.", e);
			}
		}

		// This sends the next ping, or ends the sweep if no subcells remain.
		return transmittPing(plResponse.getPlRequest());
	}
			
	/**
	 * Returns true when the caller should stop and return DONE_PROCESS_NEXT. A terminated job only
	 * aborts this request, while a faulty or disconnected base station also aborts and fails the
	 * whole job.
	 */
	private boolean handleInfraFail(PLRequest plRequest, Subcell subcell, JobMonitor jobMonitor) {
		if (jobMonitor.isJobTerminated()) {
			log.debug("L45136 : {} Job already terminated, aborting current request.", plRequest.getBarcode());
			return true;
		}

		BasestationState state = subcell.getBasestation().getState();
		if (state.isFaultyOrNotConnected()) {
			log.warn("L45134 : {} BS {} in state, termination IRPos/Fingerprint job.",
					plRequest.getBarcode(), subcell.getBasestation().getName().getName());
			jobMonitor.abortAndFailJob();
			return true;
		}
		return false;
	}
}
