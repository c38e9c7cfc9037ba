/*
 * Hands lists of overlay print requests to the PrintDispatcher run loop through one named
 * PricerBlockingQueue.
 */
package se.tortevio.printstickers;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

import se.tortevio.commons.concurrent.PricerBlockingQueue;

@Service("PrintQueue")
public class PrintQueue {

    private PricerBlockingQueue<List<OverlayPrintRequest>> stickersQueue = new PricerBlockingQueue<>("StickerListsRequestQueue");


    public void add(List<OverlayPrintRequest> printBatch) {
        stickersQueue.add(printBatch);
    }

    public void add(OverlayPrintRequest printRequest) {
        // A single request is wrapped in a one-element list so the consumer always receives lists.
        List<OverlayPrintRequest> printBatch = new LinkedList<>();
        printBatch.add(printRequest);
        stickersQueue.add(printBatch);
    }

    public List<OverlayPrintRequest> waitForElement() {
        return stickersQueue.waitForElement();
    }
}
