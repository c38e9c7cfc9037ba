/*
 * Turns a wake-up type into ready frames plus timing, keeping no state. getScheme maps the type to
 * an ordered list of parts; getWakeupFrames expands every part into its repetitions and adds 100
 * ms per frame. The stop frames send the SE wake-up command to the broadcast address with the
 * stop-continuous tag.
 */
package se.tortevio.plframetransmission.scheduling;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.TagId;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.framecodec.Utils;

/**
 * Builds the wake-up frames sent before the label frames of a transmission, and the frame that
 * ends a wake-up. A wake-up is a scheme of parts: a regular wake-up is synch frames only; a flash
 * wake-up adds a part of flash now frames to the label, before or after the synch frames. The
 * frame counts and times here are this server's own choice, not taken from a protocol document.
 * Each frame is wrapped in a TD_TRIRPL basestation frame with the protocol's modulation mask, as
 * FrameChainList does for label frames.
 */
public final class WakeUpFrameGenerator {

    public enum WakeupType {
        REGULAR, FLASH_DURING_WAKEUP, FLASH_AFTER_WAKEUP
    }

    /** Frames in the synch part and the on-air time of one wake-up frame (ms). */
    private static final int SYNCH_REPETITIONS = 10;
    /**
     * Per frame time; 10 synch frames × 100 ms gives the 1000 ms flash delay of
     * FLASH_AFTER_WAKEUP.
     */
    private static final int FRAME_TIME = 100;
    /** Flash frames in a flash part, and the LED time code they send (1 = 4 s). */
    private static final int FLASH_REPETITIONS = 5;
    private static final short FLASH_TIME_CODE = 1;
    /**
     * Flash duration reported in ms; it matches the 4 s of FLASH_TIME_CODE, so the two change
     * together.
     */
    private static final int FLASH_DURATION = 4000;

    private WakeUpFrameGenerator() {
    }

    /**
     * A null type throws NullPointerException at the switch.
     */
    private static WakeupScheme getScheme(WakeupType type) {
        WakeupPart synch = new WakeupPart(PLFrameSpecification.SYNCH, SYNCH_REPETITIONS);
        // Marked with the BEEP command id, which getWakeupFrames checks to build flash frames
        // instead of wake-up frames.
        WakeupPart flash = new WakeupPart(PLFrameSpecification.BEEP, FLASH_REPETITIONS);
        switch (type) {
            case FLASH_DURING_WAKEUP:
                // Flash first, so delay 0; 5 + 10 frames give 1500 ms.
                return new WakeupScheme(new WakeupPart[] {flash, synch}, FLASH_DURATION, 0);
            case FLASH_AFTER_WAKEUP:
                // Synch first, so the flash waits 1000 ms; also 1500 ms in all.
                return new WakeupScheme(new WakeupPart[] {synch, flash}, FLASH_DURATION,
                        SYNCH_REPETITIONS * FRAME_TIME);
            default:
                // REGULAR: 10 synch frames, 1000 ms, and 0 for both flash values.
                return new WakeupScheme(new WakeupPart[] {synch}, 0, 0);
        }
    }

    /**
     * A null ledMode is fine: flash parts compare it to STRONG, and other parts ignore it.
     */
    public static WakeupFrames getWakeupFrames(ProtocolSpecification protocol, ValidESLBarcode barcode,
            WakeUpSpecification specification) {
        WakeupScheme scheme = getScheme(specification.getType());
        // Address for the synch frames; flash frames are built from the barcode itself.
        byte[] address = Utils.convertToByteArray(barcode.getPLId());
        List<Frame> frames = new ArrayList<>();
        // Running total in ms; FLASH_AFTER_WAKEUP ends at 15 × 100 = 1500.
        int time = 0;
        for (WakeupPart part : scheme.getParts()) {
            for (int i = 0; i < part.getRepetitions(); i++) {
                if (part.getCommandId() == PLFrameSpecification.BEEP) {
                    // The flash part addresses the label with a flash now command.
                    frames.add(new Frame(BasestationFrameSpecification.getTD_TRIRPLCommand(PLFrameSpecification.createFlashNowFrame(
                            barcode, protocol.getProtocolCode(), 0, FLASH_TIME_CODE,
                            specification.getLedMode() == FlashLedStatsJob.LedMode.STRONG), TagId.SINGLE_FRAME,
                            protocol.getProtocolMask())));
                } else {
                    // Same arguments every repetition, so all frames of a synch part are
                    // identical.
                    frames.add(new Frame(BasestationFrameSpecification.getTD_TRIRPLCommand(PLFrameSpecification.createWakeUpFrame(
                            part.getCommandId(), protocol.getProtocolCode(), address, null, null, (byte) 0), TagId.SINGLE_FRAME,
                            protocol.getProtocolMask())));
                }
                time += FRAME_TIME;
            }
        }
        return new WakeupFrames(frames, time, scheme.getFlashDuration(), scheme.getFlashDelay());
    }

    /**
     * The broadcast barcode addresses every label, and STOP_CONTINUOUS_FRAME replaces the
     * SINGLE_FRAME tag used for wake-up frames.
     */
    public static Frame getStopWakeUpFrame(ProtocolSpecification protocol) {
        return new Frame(BasestationFrameSpecification.getTD_TRIRPLCommand(PLFrameSpecification.createWakeUpFrame(
                PLFrameSpecification.SE, protocol.getProtocolCode(),
                Utils.convertToByteArray(ValidESLBarcode.getBroadcastBarcode().getPLId()), null, null, (byte) 0),
                TagId.STOP_CONTINUOUS_FRAME, protocol.getProtocolMask()));
    }

    /**
     * Fixes the protocol to PP4C_Default, so it needs no argument.
     */
    public static Frame getStopWakeupFrameForCalibration() {
        return getStopWakeUpFrame(ProtocolSpecification.PP4C_Default);
    }
}
