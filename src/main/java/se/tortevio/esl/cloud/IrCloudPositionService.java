/*
 * Declares the cloud IR positioning steps: downloading positions for a job and updating labels,
 * and regenerating a full ack sweep for a set of barcodes. The download takes the job id, request
 * type, sweep map, added and removed fingerprint lists, start time, and a notifier for the end of
 * the async job.
 */
package se.tortevio.esl.cloud;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.util.AsyncJobDoneNotifier;

public interface IrCloudPositionService {

	void downloadAndUpdateIrPositions(UUID jobId, IrpsRequestType irpsRequestType, Map<ValidESLBarcode, Boolean> fullSweepInfo, List<ValidESLBarcode> allAddedFingerprints, List<ValidESLBarcode> allRemovedFingerprints, Long jobStartedTimestamp, AsyncJobDoneNotifier notifier);

	void regenerateFullAckSweep(Collection<ValidESLBarcode> barcodes, IrpsRequestType irpsRequestType);

}
