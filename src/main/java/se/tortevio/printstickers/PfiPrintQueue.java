/*
 * Collects overlay print requests until getBatch drains them, counting null entries instead of
 * storing them.
 */
package se.tortevio.printstickers;

import java.util.LinkedList;
import java.util.List;

public class PfiPrintQueue {
    private List<OverlayPrintRequest> stickersQueue;
    private int nullFramesCounter = 0;

    public PfiPrintQueue() {
        stickersQueue = new LinkedList<>();
    }

    public void add(OverlayPrintRequest printRequest) {
        if (printRequest == null)
            nullFramesCounter++;
        else
            stickersQueue.add(printRequest);
    }

    public List<OverlayPrintRequest> getBatch() {
        // Returns a copy and clears both the list and the null count. After add(a), add(null),
        // add(b), size is 3, getBatch returns [a, b], and size drops to 0.
        List<OverlayPrintRequest> listCopy = new LinkedList<>(stickersQueue);
        stickersQueue.clear();
        nullFramesCounter = 0;
        return listCopy;
    }

    public int size() {
        return stickersQueue.size() + nullFramesCounter;
    }
}
