/*
 * Base for IR position requests that hand out subcells one at a time from an ordered queue of
 * loops, each loop tagged with its id. setSubcellLoops must be called first, since isEmpty and
 * removeFirst read the queue directly. Subclasses decide how acknowledged subcells are kept and
 * whether the result is saved.
 */
package se.tortevio.pricerlabel.request;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.NonFinal;

import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.Subcell;

@Getter
public abstract class PLRequestTypeIRPos extends PLRequestTypeDataNoOp {

    private final UUID jobId;
    private int currentLoop;
    private final IrPosJobMonitor jobMonitor;

    @Getter(AccessLevel.NONE)
    private Deque<SubcellLoop> subcellLoops;

    public PLRequestTypeIRPos(final UUID jobId, final IrPosJobMonitor jobMonitor) {
        this.jobId = jobId;
        this.jobMonitor = jobMonitor;
    }

    public void setSubcellLoops(Deque<SubcellLoop> subcellLoops) {
        // Rejects a null or empty queue and any loop with no subcells, so every stored loop yields
        // at least one subcell.
        if (subcellLoops == null || subcellLoops.isEmpty()) {
            throw new IllegalArgumentException("No subcells");
        }
        subcellLoops.forEach(e -> {
            if (e.getSubcells() == null || e.getSubcells().isEmpty()) {
                throw new IllegalArgumentException("No subcells");
            }
        });

        this.subcellLoops = subcellLoops;
    }

    private boolean hasNextSubcell() {
        return !subcellLoops.isEmpty();
    }

    public boolean isEmpty() {
        return !hasNextSubcell();
    }

    public SubcellWithLoopId removeFirst() {
        if (isEmpty()) {
            throw new IllegalStateException("No more loops!");
        }
        SubcellLoop loop = subcellLoops.peekFirst();

        // Example: with loops 1:[a,b] and 2:[c], calls return (1,a), (1,b), then (2,c). A loop is
        // dropped as soon as its last subcell is taken.
        final SubcellWithLoopId result = new SubcellWithLoopId(loop.getLoopId(), loop.getSubcells().removeFirst());

        if (loop.getSubcells().isEmpty()) {
            subcellLoops.removeFirst();
        }
        return result;
    }

    public Deque<SubcellLoop> getSubcellLoopsCopy() {
        // Copies only the outer queue; the inner subcell deques are shared, so later removals
        // still change them.
        return new LinkedList<>(subcellLoops);
    }

    public abstract PLRequestTypeIRPos getCopyWithRemain();

    public abstract void addSubcellWIthAck(Subcell subcell);

    public abstract List<Subcell> getSubcellWithAck();

    public abstract boolean saveOnComplete();

    public void setCurrentLoop(int currentLoop) {
        this.currentLoop = currentLoop;
    }

    @Value
    @NonFinal
    public static class SubcellLoop {
        int loopId;
        Deque<Subcell> subcells;
    }

    @Value
    @NonFinal
    public static class SubcellWithLoopId {
        int loopId;
        Subcell subcell;
    }
}
