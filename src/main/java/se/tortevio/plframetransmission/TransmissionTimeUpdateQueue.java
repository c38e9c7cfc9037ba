/*
 * Holds pending transmission time updates between the producer in
 * TransmissionTimeCounterServiceImpl and the consumer that writes them to the database. add
 * flattens a Transceiver into plain identifier fields, so an element carries no entity reference,
 * and waitForElement hands elements to the consumer.
 */
package se.tortevio.plframetransmission;

import java.beans.ConstructorProperties;

import org.springframework.stereotype.Component;

import lombok.Data;
import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.esl.type.ProtocolType;
import se.tortevio.jpa.entity.infra.Transceiver;

@Component
public class TransmissionTimeUpdateQueue {

    private PricerBlockingQueue<TransmissionTimeUpdateQueueElement> queue = new PricerBlockingQueue<>("TransmissionTimeUpdateQueue");

    public void add(Transceiver trx, ProtocolType protocolType, Long transmissionTime, String date) {
        // The port number is narrowed to a byte, so values above 127 wrap: 200 is stored as -56.
        queue.add(new TransmissionTimeUpdateQueueElement(trx.getTrxID(), trx.getBsName(), (byte)trx.getTransceiverAddress().getPortNoForDB(), protocolType, transmissionTime, date));
    }

    public TransmissionTimeUpdateQueueElement waitForElement() {
        return queue.waitForElement();
    }

    @Data
    public class TransmissionTimeUpdateQueueElement {
        private Long trxId;
        private String bsName;
        private byte bsPort;
        private ProtocolType protocolType;
        private Long transmissionTime;
        private String date;

        @ConstructorProperties({"trxId", "bsName", "bsPort", "protocolType", "transmissionTime", "date"}) public TransmissionTimeUpdateQueueElement(final Long trxId, final String bsName,
                final byte bsPort, final ProtocolType protocolType, final Long transmissionTime, final String date) {
            this.trxId = trxId;
            this.bsName = bsName;
            this.bsPort = bsPort;
            this.protocolType = protocolType;
            this.transmissionTime = transmissionTime;
            this.date = date;
        }
    }
}
