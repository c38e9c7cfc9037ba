package se.tortevio.plframetransmission;

import java.util.Set;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Keeps two kinds of transmission time: a running total that feeds the per-minute efficiency
 * snapshot, and per-transceiver totals kept in the database.
 */
public interface TransmissionTimeCounterService {

    /**
     * Adds to the time spent transmitting
     *
     * @param microSecs
     */
    void addActualTimeTransmitted(long microSecs);

    /**
     * Sends the transmitted time (minute snapshot)
     */
    void sendToStatistics();

    /**
     * Queues an transmission time update
     *
     * @param bs
     * @param protocolSpecification
     * @param transceiverAddresses
     * @param transmissionTime
     */
    void queueTransmissionTimeUpdate(Basestation bs, ProtocolSpecification protocolSpecification, Set<TransceiverAddress> transceiverAddresses, Long transmissionTime);

    /**
     * Updates the transmission time statistics in db
     *
     * @param element
     */
    void updateTransmissionTime(TransmissionTimeUpdateQueue.TransmissionTimeUpdateQueueElement element);

    /**
     * Removes daily per-transceiver entries older than the configured number of days.
     */
    void purgeOldData();
}
