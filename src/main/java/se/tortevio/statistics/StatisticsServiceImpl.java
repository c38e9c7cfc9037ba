/*
 * Collects usage statistics and submits them as JSON through the injected submitter, keeping
 * per-user-agent browser counts in memory and in a browsers.dat file in the statistics folder.
 * Item changes flow in through trackItemChanges and are persisted by saveTrackedItemChanges.
 * sendStatistics combines the tracker's complete statistics with the browser list, then resets
 * that shared state only when the server answers "OK". sendStatisticsIfNeeded decides when a send
 * is due from system parameters. The browser list is shared by logBrowserInfo, which grows it, and
 * sendStatistics, which clears it.
 */
package se.tortevio.statistics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.statistics.data.StatisticsData;
import se.tortevio.statistics.data.StatisticsDataVersion.BrowserStatistics;
import se.tortevio.storeinformation.StoreInformationServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;

@Service("StatisticsService")
public class StatisticsServiceImpl implements StatisticsServiceInternal {

    private static final Logger log = LogManager.getLogger(StatisticsServiceImpl.class);

    private final SystemParameterInternal systemParameter;
    private final StatisticsGatherer statisticsGatherer;
    private final StatisticsItemTracker statisticsItemUpdateTracker;
    private final StatisticsSubmitter statisticsSubmitter;
    private final ServerAlertServiceInternal serverAlertService;

    /**
     * Counts per exact user-agent string, loaded from browsersFile at construction, rewritten to
     * that file on every logBrowserInfo call and emptied after an accepted submission.
     */
    private List<BrowserStatistics> browsers;
    private File browsersFile;
    private ObjectMapper objectMapper;
    private IDBFactory dbFactory;

    @Autowired
    public StatisticsServiceImpl(final SystemParameterInternal systemParameter, final InfrastructureServiceInternal infrastructureService,
            final PricerLabelServiceInternal plSubsystem, final ESLConfigurationServiceInternal configurationService,
            final @Qualifier("PLDBManager") PLDBManager pldbManager, final ItemServiceInternal itemService,
            final StatisticsSubmitter statisticsSubmitter, final ServerAlertServiceInternal serverAlertService,
            final StoreInformationServiceInternal storeInformationService, final LicenseServiceInternal licenseService,
            final PickListServiceInternal pickListService, final TaskToLightServiceInternal taskToLightService,
            final IDBFactory dbFactory, final ItemPropertyServiceInternal itemPropertyService) {

        this.systemParameter = systemParameter;
        this.statisticsSubmitter = statisticsSubmitter;
        // The gatherer and tracker are built here from the injected services rather than injected
        // themselves; both are given the same pldbManager.
        statisticsGatherer =
                new StatisticsGatherer(infrastructureService, plSubsystem, configurationService, pldbManager, storeInformationService,
                        licenseService, pickListService, taskToLightService, itemPropertyService, systemParameter);
        statisticsItemUpdateTracker = new StatisticsItemTracker(itemService, pldbManager);

        browsersFile = new File(R3ServerFileUtil.R3Folder.STATISTICS.getFolder(), "browsers.dat");
        objectMapper = new ObjectMapper();
        try {
            // The anonymous TypeReference subclass keeps the generic element type, so Jackson
            // builds BrowserStatistics elements rather than plain maps.
            browsers = objectMapper.readValue(browsersFile, new TypeReference<List<BrowserStatistics>>() {
            });
        } catch (IOException e) {
            // Any IOException, including a missing file on first start or unreadable content,
            // gives an empty list, so counting starts again from zero.
            browsers = new ArrayList<>();
        }
        this.serverAlertService = serverAlertService;
        this.dbFactory = dbFactory;
    }

    public boolean sendStatistics() {
        try {
            log.info("L70227 : Statistics gathering started");
            // Complete statistics must be collected before getStatistics is read; the finally
            // block below removes them again whatever the outcome.
            statisticsItemUpdateTracker.collectCompleteStatistics(dbFactory);
            StatisticsData sd = statisticsGatherer.gatherStatistics(statisticsItemUpdateTracker.getStatistics(), browsers);
            log.info("L70228 : Statistics gathering complete");

            ObjectMapper mapper = new ObjectMapper();
            // With FAIL_ON_EMPTY_BEANS disabled, an object without serializable properties is
            // written as {} instead of aborting the whole write with an exception.
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            String json = mapper.writeValueAsString(sd);
            String host = systemParameter.getString(SystemParameters.STATISTICS_MAILBOX_SERVER);
            String result = statisticsSubmitter.submit(host, json);

            log.info("L52248 : Statistics sent with status: " + result);

            // Only the exact body "OK" counts as accepted; the success timestamp is stored,
            // complete statistics are marked synced, deltas and browser counts are dropped so the
            // next report starts fresh, and both statistics alerts are cleared.
            if ("OK".equals(result)) {
                systemParameter.update(SystemParameters.STATISTICS_LAST_SUCCESSFUL_SUBMIT, Long.toString(System.currentTimeMillis()));
                statisticsItemUpdateTracker.markCompleteStatisticsAsSynced();
                statisticsItemUpdateTracker.removeDeltaStatistics();
                browsers.clear();
                browsersFile.delete();

                serverAlertService.removeAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.Statistics, true,
                        "alert.message.statistics.not.accepted"));
                serverAlertService.removeAlert(new ServerAlert(AlertSeverity.ERROR, AlertName.Statistics, true,
                        "alert.message.statistics.send.failed"));

                return true;
            } else {
                // Any other body raises only the warning alert; deltas and browser counts are
                // kept, so they are included in the next attempt.
                serverAlertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.Statistics, true,
                        "alert.message.statistics.not.accepted"));
                return false;
            }
        } catch (IOException | GeneralSecurityException | URISyntaxException | ParseException ex) {
            // Failures in gathering, serializing or submitting raise the error alert, and the
            // method falls through to return false.
            log.error("L52247 : Failed to send statistics.", ex);
            serverAlertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.ERROR, AlertName.Statistics, true,
                    "alert.message.statistics.send.failed"));
        } finally {
            // Runs after acceptance, rejection and exception alike, so complete statistics never
            // outlive a single send attempt.
            statisticsItemUpdateTracker.removeCompleteStatistics();
        }

        return false;
    }

    /**
     * Sends only when enabled and the interval in days has elapsed since the last attempt; for
     * example, a last submit on day 10 with an interval of 7 gives day 17, and a send happens once
     * the current time is past that moment.
     */
    public void sendStatisticsIfNeeded() {
        boolean statisticsEnabled = systemParameter.getBoolean(SystemParameters.STATISTICS_ENABLED);

        if (statisticsEnabled) {
            long lastSubmit = systemParameter.getLong(SystemParameters.STATISTICS_LAST_SUBMIT);
            int interval = systemParameter.getInt(SystemParameters.STATISTICS_INTERVAL);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastSubmit);
            cal.add(Calendar.DATE, interval);

            if (cal.before(Calendar.getInstance())) {
                sendStatistics();
                // The attempt time is stored whatever sendStatistics returned, so a rejected or
                // failed send waits a full interval, while STATISTICS_LAST_SUCCESSFUL_SUBMIT is
                // set only on acceptance.
                systemParameter.update(SystemParameters.STATISTICS_LAST_SUBMIT, Long.toString(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Both this method and saveTrackedItemChanges check the enabled flag, so changes made while
     * statistics are disabled are never recorded.
     */
    public void trackItemChanges(final Item oldItem, final Item newItem) {
        boolean statisticsEnabled = systemParameter.getBoolean(SystemParameters.STATISTICS_ENABLED);

        if (statisticsEnabled) {
            statisticsItemUpdateTracker.trackItemChanges(oldItem, newItem);
        }
    }

    public void saveTrackedItemChanges() {
        boolean statisticsEnabled = systemParameter.getBoolean(SystemParameters.STATISTICS_ENABLED);

        if (statisticsEnabled) {
            statisticsItemUpdateTracker.saveDeltaStatistics();
        }
    }

    /**
     * Searches linearly by exact string equality and increments the first match; an unseen agent
     * gets a new entry with count 1. For example, two calls with the same agent leave one entry
     * with count 2.
     */
    public void logBrowserInfo(String userAgent) {
        boolean browserFound = false;

        for (BrowserStatistics browser : browsers) {
            if (browser.getBrowser().equals(userAgent)) {
                browser.setCount(browser.getCount() + 1);
                browserFound = true;
                break;
            }
        }

        if (!browserFound) {
            BrowserStatistics browserStatistics = new BrowserStatistics();
            browserStatistics.setBrowser(userAgent);
            browserStatistics.setCount(1);
            browsers.add(browserStatistics);
        }

        try {
            // Creates the statistics folder if absent so the first write can succeed; a failed
            // write is only logged and the counts stay in memory.
            browsersFile.getParentFile().mkdirs();
            objectMapper.writeValue(browsersFile, browsers);
        } catch (IOException e) {
            log.warn("L70236 : Failed to save browser data to file: " + e);
        }
    }
}
