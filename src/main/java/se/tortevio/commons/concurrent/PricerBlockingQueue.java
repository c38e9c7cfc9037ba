/*
 * Wraps a LinkedBlockingQueue under a name that appears in log lines. add never blocks, because
 * the queue has no capacity limit. Consumers choose among three waits: one that waits on through
 * interrupts, one with a timeout, and one that gives up when interrupted.
 */
package se.tortevio.commons.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A named unbounded FIFO queue whose consumers block until an element arrives.
 */
public class PricerBlockingQueue<E> {

    private static final Logger log = LogManager.getLogger(PricerBlockingQueue.class);

    private final String name;
    private final LinkedBlockingQueue<E> queue = new LinkedBlockingQueue<>();

    public PricerBlockingQueue(String name) {
        this.name = name;
    }

    public void add(E element) {
        queue.add(element);
    }

    public int size() {
        // A snapshot that can be out of date as soon as it returns.
        return queue.size();
    }

    /**
     * Waits until an element is available. An interrupt is logged and the wait goes on; the
     * interrupt flag is set again before returning.
     */
    public E waitForElement() {
        // The interrupt is remembered and restored only after an element is taken. Restoring it
        // inside the loop would make take throw again at once and spin.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return queue.take();
                } catch (InterruptedException e) {
                    log.debug("L00021 : Wait on queue " + name + " interrupted, waiting again.");
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                // Restoring the flag lets callers further up see the interrupt this method
                // absorbed.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Waits at most the given number of milliseconds and returns null if nothing arrived.
     */
    public E waitForElement(long timeoutMillis) throws InterruptedException {
        // poll returns null on timeout, and an interrupt during the wait is thrown to the caller.
        return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public E waitForElementPossibleInterrupt() throws InterruptedException {
        // Unlike waitForElement(), an interrupt ends the wait and reaches the caller.
        return queue.take();
    }

    public String getName() {
        return name;
    }
}
