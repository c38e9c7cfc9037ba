/*
 * Keeps running totals of item, label and price updates done by back-office commands, publishes
 * them to the server status service under the BACKOFFICE subsystem, and saves a daily statistics
 * row built from command history. initialize must run first: it sums all stored daily rows, moves
 * latestSnapshot to the newest row's end, then adds history processed after that point. The
 * nightly createDailySnapshot builds a row from history processed after latestSnapshot, saves it
 * and advances latestSnapshot to its end, so each row starts where the previous one stopped.
 * Between these, incrementUpdateValues adds live counts to the same totals and republishes them.
 */
package se.tortevio.esl.backoffice;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeDailyStatistics;
import se.tortevio.jpa.repositories.BackOfficeCommandHistoryRepository;
import se.tortevio.jpa.repositories.BackOfficeDailyStatisticsRepository;

@Service("BackOfficeStatisticsService")
public class BackOfficeStatisticsServiceImpl implements BackOfficeStatisticsServiceInternal {

    private final BackOfficeDailyStatisticsRepository backOfficeDailyStatisticsRepository;
    private final BackOfficeCommandHistoryRepository backOfficeCommandHistoryRepository;
    private final ServerStatusServiceInternal serverStatusService;
    private final DateTimeService dateTimeService;

    /**
     * Epoch start stands for "no snapshot yet", so the first history query covers everything until
     * a stored or new row moves it forward.
     */
    private Date latestSnapshot = new Date(0);

    /**
     * Cumulative since all stored rows; each addAndGet is atomic, so concurrent increments are not
     * lost.
     */
    private AtomicLong itemUpdates = new AtomicLong(0);
    private AtomicLong labelUpdates = new AtomicLong(0);
    private AtomicLong priceUpdates = new AtomicLong(0);

    @Autowired
    public BackOfficeStatisticsServiceImpl(BackOfficeDailyStatisticsRepository backOfficeDailyStatisticsRepository,
                                           BackOfficeCommandHistoryRepository backOfficeCommandHistoryRepository,
                                           ServerStatusServiceInternal serverStatusService, DateTimeService dateTimeService) {
        this.backOfficeDailyStatisticsRepository = backOfficeDailyStatisticsRepository;
        this.backOfficeCommandHistoryRepository = backOfficeCommandHistoryRepository;
        this.serverStatusService = serverStatusService;
        this.dateTimeService = dateTimeService;
    }

    @Override
    @Transactional
    @Scheduled(cron="06 43 02 * * ?")
    public void createDailySnapshot() {
        BackOfficeDailyStatistics backOfficeDailyStatistics = getBackOfficeDailyStatistics();
        // To stays at epoch 0 when no history entry was processed after latestSnapshot, for
        // example on a night without commands; then nothing is saved and latestSnapshot does not
        // move.
        if (backOfficeDailyStatistics.getTo().getTime() > 0) {
            backOfficeDailyStatisticsRepository.save(backOfficeDailyStatistics);
            latestSnapshot = backOfficeDailyStatistics.getTo();
        }
    }

    /**
     * From starts at the current date and shrinks to the earliest processing start; to starts at
     * epoch and grows to the latest processing end, so with no entries the row spans now to 0.
     */
    private BackOfficeDailyStatistics getBackOfficeDailyStatistics() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(latestSnapshot);
        Iterable<BackOfficeCommandHistory> commandHistory = backOfficeCommandHistoryRepository.findByBackOfficeProcessingDoneAfter(cal);
        Date from = dateTimeService.getCurrentDate();
        Date to = new Date(0);
        for( BackOfficeCommandHistory entry : commandHistory){
            Date processingDone = entry.getBackOfficeProcessingDone().getTime();
            if( processingDone.after( to ))
                to = processingDone;

            Date processingStarted = entry.getBackOfficeProcessingStarted();
            if( processingStarted.before( from ))
                from = processingStarted;
        }

        // These aggregate queries can return null when no rows match, which is replaced by 0
        // below.
        Integer dailyItemUpdates     = backOfficeCommandHistoryRepository.calculateNumberOfItemUpdatesAfter(cal);
        Integer dailyLabelUpdates    = backOfficeCommandHistoryRepository.calculateNumberOfEslUpdatesAfter(cal);
        Integer dailyPriceUpdates    = backOfficeCommandHistoryRepository.calculateNumberOfPriceUpdatesAfter(cal);
        int eslInStatusOk       = backOfficeCommandHistoryRepository.calculateNumberOfEslInStateAfter(cal, ESLState.OK);
        int eslInStatusRoaming  = backOfficeCommandHistoryRepository.calculateNumberOfEslInStateAfter(cal, ESLState.ROAMING);

        if( dailyItemUpdates == null)     dailyItemUpdates = 0;
        if( dailyLabelUpdates == null)    dailyLabelUpdates = 0;
        if( dailyPriceUpdates == null)    dailyPriceUpdates = 0;

        return new BackOfficeDailyStatistics(null, from, to, dailyItemUpdates, dailyLabelUpdates, dailyPriceUpdates, eslInStatusOk, eslInStatusRoaming);
    }


    @Override
    @Transactional(readOnly = true)
    public void initialize() {
        Iterable<BackOfficeDailyStatistics> statistics = backOfficeDailyStatisticsRepository.findAll();
        for ( BackOfficeDailyStatistics entry : statistics) {
            itemUpdates.addAndGet(entry.getItemsUpdates());
            labelUpdates.addAndGet(entry.getLabelUpdates());
            priceUpdates.addAndGet(entry.getPriceUpdated());
            // Ends with latestSnapshot at the largest To of all stored rows.
            if (latestSnapshot.before(entry.getTo()))
                latestSnapshot = entry.getTo();
        }

        // History after the newest stored row is not yet in any row, so it is added to the totals
        // here but not saved; the next createDailySnapshot saves it.
        BackOfficeDailyStatistics backOfficeDailyStatistics = getBackOfficeDailyStatistics();
        if (backOfficeDailyStatistics.getTo().getTime() > 0) {
            itemUpdates.addAndGet(backOfficeDailyStatistics.getItemsUpdates());
            labelUpdates.addAndGet(backOfficeDailyStatistics.getLabelUpdates());
            priceUpdates.addAndGet(backOfficeDailyStatistics.getPriceUpdated());
        }

        updateBackOfficeStatus();

        updateJobStatistics();
    }

    /**
     * Adds the deltas to the totals and republishes all three values, not only the changed ones.
     */
    @Override
    public void incrementUpdateValues(int itemUpdates, int labelUpdates, int priceUpdates) {
        this.itemUpdates.addAndGet(itemUpdates);
        this.labelUpdates.addAndGet(labelUpdates);
        this.priceUpdates.addAndGet(priceUpdates);
        updateBackOfficeStatus();
    }

    @Override
    public void updateJobStatistics() {
        // Date and count pairs from the repository are published unchanged as COMMAND_STATISTICS.
        List<AbstractMap.SimpleEntry<Date, Long>> stat = backOfficeCommandHistoryRepository.getBackOfficeItemCommandStatistics();
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE,ServerStatusKey.COMMAND_STATISTICS,stat);
    }

    @Override
    public List<BackOfficeDailyStatistics> getBackOfficeDailyStatisticsSince(Calendar date) {
        // The repository query takes a Date, so the Calendar is converted.
        return backOfficeDailyStatisticsRepository.getBackOfficeDailyStatisticsSince(date.getTime());
    }

    private void updateBackOfficeStatus() {
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE,ServerStatusKey.ITEM_UPDATES,itemUpdates.get());
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE,ServerStatusKey.LABEL_UPDATES,labelUpdates.get());
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE,ServerStatusKey.PRICE_UPDATES,priceUpdates.get());
    }
}
