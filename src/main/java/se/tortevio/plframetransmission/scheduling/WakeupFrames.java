/*
 * Result of WakeUpFrameGenerator.getWakeupFrames; every field is final and set in the constructor.
 */
package se.tortevio.plframetransmission.scheduling;

import java.util.List;

import se.tortevio.infrastructure.basestation.ir.Frame;

/**
 * The frames of one wake-up with its total time and, for a flash wake-up, when the flash starts
 * and how long it lasts (ms).
 */
public class WakeupFrames {

    /**
     * Public, and the constructor keeps the caller's list as is, so changes to that list show
     * here.
     */
    public final List<Frame> frames;
    /**
     * Sum of 100 ms per frame; both flash values are 0 for a regular wake-up.
     */
    private final int wakeUpTime;
    private final int flashDuration;
    private final int flashDelay;

    public WakeupFrames(List<Frame> frames, int wakeUpTime, int flashDuration, int flashDelay) {
        this.frames = frames;
        this.wakeUpTime = wakeUpTime;
        this.flashDuration = flashDuration;
        this.flashDelay = flashDelay;
    }

    public int getWakeUpTime() {
        return wakeUpTime;
    }

    public int getFlashDuration() {
        return flashDuration;
    }

    public int getFlashDelay() {
        return flashDelay;
    }
}
