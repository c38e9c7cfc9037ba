/*
 * Consumes the transmission time queue: run takes one element at a time and passes it to
 * updateTransmissionTime, so each element gets its own transaction. shutDown runs when the Spring
 * context destroys the bean and clears the flag that ends the loop.
 */
package se.tortevio.plframetransmission;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.jpa.repositories.TransmissionTimeTotalRepository;

@Component
public class TransmissionTimeUpdater implements Runnable {

    private static final Logger log = LogManager.getLogger(TransmissionTimeUpdater.class);

    private final TransmissionTimeUpdateQueue queue;
    private final TransmissionTimeCounterService transmissionTimeCounterService;

    /**
     * Volatile so the loop thread sees the change made by shutDown on another thread.
     */
    private volatile boolean running = true;

    @Autowired
    public TransmissionTimeUpdater(final TransmissionTimeUpdateQueue queue,
            final TransmissionTimeTotalRepository tranmissionTimeRepo,
            final TransmissionTimeCounterService transmissionTimeCounterService,
            final TransmissionTimeTotalRepository tranmissionTimeRepo1) {
        this.queue = queue;
        this.transmissionTimeCounterService = transmissionTimeCounterService;
    }

    @PreDestroy void shutDown() {
        running = false;
    }

    @Override public void run() {
        // The flag is checked only before each wait, so after shutDown the loop ends only once the
        // current waitForElement returns and that element is handled.
        while (running) {
            TransmissionTimeUpdateQueue.TransmissionTimeUpdateQueueElement element = null;
            try {
                element = queue.waitForElement();
                transmissionTimeCounterService.updateTransmissionTime(element);
            } catch (Exception e) {
                log.error("L45589 : An exception occurred while trying to update the trx_transmission_time table: {}", element, e);
            }
        }
    }
}
