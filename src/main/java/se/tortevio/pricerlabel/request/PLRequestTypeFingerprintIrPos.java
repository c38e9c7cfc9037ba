/*
 * IR position request for fingerprint jobs, which keeps no acknowledged subcells and is never
 * saved on completion.
 */
package se.tortevio.pricerlabel.request;

import java.util.List;
import java.util.UUID;

import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.Subcell;

public class PLRequestTypeFingerprintIrPos extends PLRequestTypeIRPos {

    public PLRequestTypeFingerprintIrPos(UUID jobId, IrPosJobMonitor jobMonitor) {
        super(jobId, jobMonitor);
    }

    @Override
    public PLRequestTypeIRPos getCopyWithRemain() {
        // The copy carries only the job id and monitor, so its subcell loops must be set again
        // before use.
        return new PLRequestTypeFingerprintIrPos(getJobId(), getJobMonitor());
    }

    @Override
    public void addSubcellWIthAck(Subcell subcell) {
        //Not needed
    }

    @Override
    public List<Subcell> getSubcellWithAck() {
        //Not needed
        return null;
    }

    @Override
    public boolean saveOnComplete() {
        //Fingerprint is never saved
        return false;
    }
}
