package se.tortevio.infrastructure.basestation.ir;

import java.util.ArrayList;
import java.util.Collection;

import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.scheduling.WakeUpFrameGenerator;

/**
 * This class calibrates the ELs by sending re-calibration wake up frames.
 * The re-calibration wake up frame is sent for a time period of 10 seconds,
 * after which the default transmit protocol is restored.
 * 
 *
 */
public class CalibrationManager {

	/**
	 * Created eagerly; the instance holds no state.
	 */
	private static CalibrationManager theSingleton = new CalibrationManager();

	private CalibrationManager() {
	}

	public static CalibrationManager getSingleton() {
		return theSingleton;
	}

	/**
	 * Returns frames in sending order: switch to the recalibration protocol, set the subcell's
	 * transceiver mask, put all transceivers into recalibration, send the wake-up continuously for
	 * 10 s, stop it, then restore the default protocol. Reordering would send the wake-up under
	 * the wrong protocol or leave recalibration active.
	 */
	public Collection<Frame> getCalibrationFrames(Subcell subcell) {
		final long recalibrationTime = 10 * 1000;
		// The cast requires the subcell's basestation to use an IRTransmissionEngine; any other
		// engine throws ClassCastException.
		final byte[] recalibrationProtocol = ((IRTransmissionEngine) subcell.getBasestation().getTransmissionEngine()).getTransmissionProtocols().get("PP4C_Recalibration");
		final byte[] defaultProtocol = ((IRTransmissionEngine) subcell.getBasestation().getTransmissionEngine()).getTransmissionProtocols().get("PP4C_Default");
		final byte[] TRXSETPARData_recalib = { (byte) 0x06 };
		final byte byTRXSETPARData_recalib_ParamID = 0x0D;

		Collection<Frame> calibrationFrames = new ArrayList<Frame>();

		// TD_SETPAR to set the transmit protocol to be used
		Frame setPARFrame = new Frame(BasestationFrameSpecification.getTD_SETPARCommand((byte) 0x01, recalibrationProtocol));
		calibrationFrames.add(setPARFrame);

		// TD_IRTXMASK
		Frame setTRXMASKFrame = new Frame(BasestationFrameSpecification.getTD_IRTXMASKCommand(subcell.getTRXAddressList()));
		calibrationFrames.add(setTRXMASKFrame);

		// TD_SETTRXPAR to all transceivers
		Frame setCALIBFrame = new Frame(BasestationFrameSpecification.getTD_SETTRXPARFrame((byte) 0xFF, TRXSETPARData_recalib, byTRXSETPARData_recalib_ParamID));
		calibrationFrames.add(setCALIBFrame);

		Frame frame = new Frame(BasestationFrameSpecification.getTD_TRIRPLCommand(getRecalibrationFrame(), TagId.START_CONTINUOUS_FRAME));
		// 10 000 ms is added to the schedule so the continuous recalibration wake-up stays on air
		// before the stop frame follows.
		frame.setDelayAtPhysical(recalibrationTime);
		calibrationFrames.add(frame);

		// Stops the continuous recalibration wake up
		calibrationFrames.add(WakeUpFrameGenerator.getStopWakeupFrameForCalibration());

		// TD_SETPAR to reset the transmit protocol
		calibrationFrames.add(new Frame(BasestationFrameSpecification.getTD_SETPARCommand((byte) 0x01, defaultProtocol)));

		return calibrationFrames;

	}

	/**
	 * @return recalibration wake-up frame, the frame is sent cyclically to start the
	 *         recalibration
	 */
	public static byte[] getRecalibrationFrame() {
		return PLFrameSpecification.createBatteryCheckOKFrame(0L, (byte) 0x80, false);
	}

}
