/*
 * Tracks transmission time in two ways: an in-memory counter that a scheduled task drains once a
 * minute into a server status snapshot, and per-transceiver totals kept in the database. Callers
 * pass transceiver addresses to queueTransmissionTimeUpdate, which resolves each one against the
 * base station and puts an element, stamped with today's date, on TransmissionTimeUpdateQueue. A
 * separate consumer takes elements off that queue and passes each to updateTransmissionTime, which
 * adds the time to a running total row and to a per-day row. purgeOldData trims daily rows older
 * than a configured number of days.
 */
package se.tortevio.plframetransmission;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.TransmissionTimeDailyEntity;
import se.tortevio.jpa.entity.TransmissionTimeDailyEntityPK;
import se.tortevio.jpa.entity.TransmissionTimeTotalEntity;
import se.tortevio.jpa.entity.TransmissionTimeTotalEntityPK;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.repositories.TransmissionTimeDailyRepository;
import se.tortevio.jpa.repositories.TransmissionTimeTotalRepository;

@Service("TransmissionTimeCounterService")
public class TransmissionTimeCounterServiceImpl implements TransmissionTimeCounterService {

    private static final Logger log = LogManager.getLogger(TransmissionTimeCounterServiceImpl.class);

    /**
     * Shared by every instance and thread, and SimpleDateFormat keeps mutable state while
     * formatting, so all use goes through the synchronized formatDate.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static synchronized String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Accumulates added time between minute snapshots; sendToStatistics reads and zeroes it in one
     * atomic getAndSet, so an addAndGet landing between a separate read and reset cannot be lost.
     */
    private volatile AtomicLong time = new AtomicLong(0);

    private final ServerStatusServiceInternal serverStatusService;
    private final TransmissionTimeUpdateQueue transmissionTimeUpdateQueue;
    private final TransmissionTimeTotalRepository transmissionTimeTotalRepo;
    private final TransmissionTimeDailyRepository transmissionTimeDailyRepo;
    private final SystemParameterInternal systemParameters;

    @Autowired
    public TransmissionTimeCounterServiceImpl(final ServerStatusServiceInternal serverStatusService, final TransmissionTimeUpdateQueue transmissionTimeUpdateQueue,
            final TransmissionTimeTotalRepository transmissionTimeRepo, final TransmissionTimeDailyRepository transmissionTimeDailyRepo,
            final SystemParameterInternal systemParameters) {
        this.serverStatusService = serverStatusService;
        this.transmissionTimeUpdateQueue = transmissionTimeUpdateQueue;
        this.transmissionTimeTotalRepo = transmissionTimeRepo;
        this.transmissionTimeDailyRepo = transmissionTimeDailyRepo;
        this.systemParameters = systemParameters;
    }

    @Override
    public void addActualTimeTransmitted(long microSecs) {
        time.addAndGet(microSecs);
    }

    @Scheduled(initialDelay = 60 * 1000L, fixedDelay = 60 * 1000L)
    @Override
    public void sendToStatistics() {
        long timeSnap = time.getAndSet(0L);

        // Divides by 600,000, so if the counter holds microseconds the result is a percentage of
        // one minute: 30,000,000 accumulated gives 30,000,000 / 600,000 = 50, rounded from the
        // float quotient to the nearest int.
        int ratio = Math.round((float) timeSnap / (10 * 60 * 1000));
        // Snapshot timestamp in whole seconds since the epoch.
        long timestamp = System.currentTimeMillis() / 1000L;

        serverStatusService.setMinuteSnapshotValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_EFFICIENCY, ratio, timestamp);
    }

    @Override
    public void queueTransmissionTimeUpdate(Basestation bs, ProtocolSpecification protocolSpecification, Set<TransceiverAddress> transceiverAddresses, Long transmissionTime) {
        // An empty set queues nothing; each transceiver found gets its own element carrying the
        // same transmission time.
        for (TransceiverAddress trxAddress : transceiverAddresses) {

            Optional<Transceiver> optionalTrx = bs.getTransceiver(trxAddress);
            // Addresses not found on the base station are logged and skipped, so the rest of the
            // set is still queued.
            if (!optionalTrx.isPresent()) {
                log.error("L45588 : Unable to locate trx {} for updating transmission times", trxAddress);
                continue;
            }

            Transceiver trx = optionalTrx.get();
            // The date is fixed when the element is queued, as yyyy-MM-dd in the JVM default time
            // zone, so it picks the daily row even if the element is written after midnight.
            transmissionTimeUpdateQueue.add(trx, protocolSpecification.getProtocolType(), transmissionTime, formatDate(Calendar.getInstance().getTime()));
        }
    }

    @Override
    @Transactional
    public void updateTransmissionTime(TransmissionTimeUpdateQueue.TransmissionTimeUpdateQueueElement element) {
        // Update total table
        TransmissionTimeTotalEntityPK pk = new TransmissionTimeTotalEntityPK(element.getTrxId(), element.getBsName(), element.getBsPort(), element.getProtocolType());
        // Total and daily updates run in one transaction, so both rows change together or neither
        // does.
        TransmissionTimeTotalEntity entity = transmissionTimeTotalRepo.findOne(pk);
        if (entity == null) {
            transmissionTimeTotalRepo.save(new TransmissionTimeTotalEntity(pk, element.getTransmissionTime()));
        } else {
            // No save follows because the entity came from findOne inside this transaction; the
            // increase is written when the transaction commits.
            entity.increaseTransmissionTime(element.getTransmissionTime());
        }

        // Update daily table
        TransmissionTimeDailyEntityPK pkDaily = new TransmissionTimeDailyEntityPK(element.getTrxId(), element.getBsName(), element.getBsPort(), element.getProtocolType(), element.getDate());
        // The daily key adds the queued date to the total key, giving one row per transceiver,
        // base station, port, protocol and day.
        TransmissionTimeDailyEntity entityDaily = transmissionTimeDailyRepo.findOne(pkDaily);
        if (entityDaily == null) {
            transmissionTimeDailyRepo.save(new TransmissionTimeDailyEntity(pkDaily, element.getTransmissionTime()));
        } else {
            entityDaily.increaseTransmissionTime(element.getTransmissionTime());
        }
    }

    @Override
    @Transactional
    public void purgeOldData() {
        final int days = systemParameters.getInt(SystemParameters.SYSTEMPURGE_TRANSMISSION_TIME_DAYS);

        // Zero or a negative value turns purging off.
        if (days <= 0) {
            return;
        }

        log.debug("L45599 : Removing trx transmission time daily entries older than {} days", days);

        GregorianCalendar cal = new GregorianCalendar();
        // With days set to 30, the cutoff is the current moment minus 30 days; it is passed on as
        // a yyyy-MM-dd string, the same format stored in daily keys.
        cal.add(Calendar.DAY_OF_MONTH, -days);

        transmissionTimeDailyRepo.purgeOldData(formatDate(new Timestamp(cal.getTimeInMillis())));
    }
}
