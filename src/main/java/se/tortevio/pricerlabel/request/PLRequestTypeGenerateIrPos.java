/*
 * IR position request for data-generation jobs that collects acknowledged subcells and asks the
 * generation monitor whether saving is due.
 */
package se.tortevio.pricerlabel.request;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.jobs.GenerateIrPosDataJobMonitor;
import se.tortevio.plframetransmission.Subcell;

public class PLRequestTypeGenerateIrPos extends PLRequestTypeIRPos {

    /**
     * Not final because getCopyWithRemain replaces the copy's list with the source request's list.
     */
    private List<Subcell> subcellsWithAck = new ArrayList<>();
    private final GenerateIrPosDataJobMonitor genJobMonitor;
    private final ValidESLBarcode barcode;

    public PLRequestTypeGenerateIrPos(UUID jobId, GenerateIrPosDataJobMonitor jobMonitor, ValidESLBarcode barcode) {
        super(jobId, jobMonitor);
        this.genJobMonitor = jobMonitor;
        this.barcode = barcode;
    }

    @Override
    public PLRequestTypeIRPos getCopyWithRemain() {
        //Keep the subcells with ack in the new request
        final PLRequestTypeGenerateIrPos result = new PLRequestTypeGenerateIrPos(getJobId(), genJobMonitor, barcode);
        // Shares the same list rather than copying it, so acks added through either request are
        // visible in both.
        result.subcellsWithAck = subcellsWithAck;
        return result;
    }

    @Override
    public void addSubcellWIthAck(Subcell subcell) {
        subcellsWithAck.add(subcell);
    }

    @Override
    public List<Subcell> getSubcellWithAck() {
        return subcellsWithAck;
    }

    @Override
    public boolean saveOnComplete() {
        // Saves only once the monitor reports a full sweep for this request's barcode.
        return genJobMonitor.fullSweepPerformed(barcode);
    }
}
