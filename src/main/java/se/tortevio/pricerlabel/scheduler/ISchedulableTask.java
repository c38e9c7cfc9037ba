/*
 * Declares the single unit of work that the scheduler runs from its timer.
 */
package se.tortevio.pricerlabel.scheduler;

import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public interface ISchedulableTask {
    public abstract void execute() throws TransmissionRequestAddException;
}
