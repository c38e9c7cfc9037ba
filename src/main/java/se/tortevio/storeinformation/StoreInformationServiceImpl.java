/*
 * Keeps the single store configuration and checks whether the current time falls inside today's
 * business hours. Reads go through getStoreInformation, which always returns an object. When no
 * business hours are configured, a server alert is raised once and its id is kept in
 * noBusinessHoursAlertId. Saving, or a later check that finds hours, removes that alert again. The
 * synchronized save and check methods are the only code that reads or writes that id.
 */
package se.tortevio.storeinformation;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.storeinformation.StoreBusinessHours;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.jpa.repositories.StoreInformationRepository;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service
public class StoreInformationServiceImpl implements StoreInformationServiceInternal {

    private static final Logger log = LogManager.getLogger(StoreInformationServiceImpl.class);

    private final StoreInformationRepository storeInformationRepository;

    private final ServerAlertServiceInternal serverAlertService;

    /**
     * Id of the raised "no business hours" alert, or null when none is raised, so at most one such
     * alert exists at a time.
     */
    private Long noBusinessHoursAlertId;

    @Autowired
    public StoreInformationServiceImpl(StoreInformationRepository storeInformationRepository, ServerAlertServiceInternal serverAlertService) {
        this.storeInformationRepository = storeInformationRepository;
        this.serverAlertService = serverAlertService;
    }

    @Override
    public synchronized StoreInformation saveStoreInformation(StoreInformation storeInformation) {
        StoreInformation saved = storeInformationRepository.save(storeInformation);
        if (saved != null) {
            log.debug("L44371 : Saved store information");
        } else {
            log.warn("L44372 : Could not save store information");
        }

        // Copies the saved hours into a fresh ArrayList and sets it back on the returned entity.
        List<StoreBusinessHours> businessHours = new ArrayList<>(saved.getBusinessHours());
        saved.setBusinessHours(businessHours);

        // Any save clears the alert without checking whether the saved entity actually has
        // business hours; the next check raises it again if they are still missing.
        if (noBusinessHoursAlertId != null) {
            serverAlertService.removeAlert(noBusinessHoursAlertId);
            noBusinessHoursAlertId = null;
        }

        return saved;
    }

    @Override
    public StoreInformation getStoreInformation() {
        Iterator<StoreInformation> iterator = storeInformationRepository.findAll().iterator();
        if (!iterator.hasNext()) {
            log.debug("L44370 : No store information");
            // Placeholder with id -1 and an empty hours list, so isBusinessHoursConfigured treats
            // a missing configuration as "not configured" instead of failing on null.
            StoreInformation storeInformation = new StoreInformation();
            storeInformation.setId(-1);
            storeInformation.setBusinessHours(Collections.EMPTY_LIST);
            return storeInformation;
        }

        StoreInformation info = iterator.next();

        // Extra configurations are only logged; the first one the repository returns is used.
        if (iterator.hasNext()) {
            log.error("L44511 : It is not permitted to have more than one store configuration!");
        }

        info.setBusinessHours(info.getBusinessHours());

        return info;
    }

    @Override
    public boolean isWithinBusinessHours(int fromOffset, int toOffset) {
        // Each call reloads the configuration and may raise or clear the missing-hours alert as a
        // side effect.
        StoreInformation storeInformation = getStoreInformation();

        if (!isBusinessHoursConfigured(storeInformation)) {
            return false;
        }

        List<StoreBusinessHours> allBusinessHours = storeInformation.getBusinessHours();
        Calendar calendar = Calendar.getInstance();
        StoreBusinessHours.Day day = StoreBusinessHours.getDay(calendar.get(Calendar.DAY_OF_WEEK));

        StoreBusinessHours today = allBusinessHours.stream().filter(h -> h.getDay() == day).findFirst().orElse(null);

        if (today == null) {
            log.warn("L44384 : Could not find store business hours for today");
            return false;
        }

        // A day with exactly one of the two times set is treated as misconfigured, and both
        // missing means closed; both cases count as outside business hours.
        if ((today.getFromTime() == null && today.getToTime() != null) || (today.getFromTime() != null && today.getToTime() == null)) {
            log.warn("L45745 : Wrong business hours for today");
            return false;
        } else if (today.getFromTime() == null && today.getToTime() == null) {
            log.debug("L45746 : The store is closed today");
            return false;
        }

        LocalTime fromTime = getOffsetTime(today.getFromTime(), fromOffset);
        LocalTime toTime = getOffsetTime(today.getToTime(), toOffset);
        // Both comparisons are strict, so a time exactly equal to either bound counts as outside;
        // LocalTime.now() is read separately for each side.
        return fromTime.isBefore(LocalTime.now()) && toTime.isAfter(LocalTime.now());
    }

    @Override
    public boolean verifyBusinessHoursCreated() {
        StoreInformation storeInformation = getStoreInformation();

        return isBusinessHoursConfigured(storeInformation);
    }

    private synchronized boolean isBusinessHoursConfigured(StoreInformation storeInformation) {
        List<StoreBusinessHours> businessHours = storeInformation.getBusinessHours();
        if (businessHours != null && businessHours.size() > 0) {
            if (noBusinessHoursAlertId != null) {
                serverAlertService.removeAlert(noBusinessHoursAlertId);
                noBusinessHoursAlertId = null;
            }
            return true;
        } else if (noBusinessHoursAlertId == null) {
            noBusinessHoursAlertId = serverAlertService.addOnlyAlert(new ServerAlert(AlertSeverity.ERROR, AlertName.StoreConfiguration, false, new Date(), "alert.message.noStoreBusinessHours"));
        }

        log.warn("L44389 : No registered store business hours");

        return false;
    }

    // Applies the offset, clamped to the bounds of the same day.
    private LocalTime getOffsetTime(LocalTime time, int offset) {
        // Shifts the time by offset seconds but keeps it within the same day. For example, 23:30
        // (84600 s) plus 3600 gives 88200, which is at least 86400, so the result is 23:59:59.
        // 00:30 minus 3600 gives -1800, so the result is 00:00:00. Without clamping, plusSeconds
        // would wrap past midnight.
        int dayInSeconds = 24 * 60 * 60;
        int secondOfDay = time.toSecondOfDay() + offset;

        if (secondOfDay < 0) {
            return LocalTime.of(0, 0, 0);
        } else if (secondOfDay >= dayInSeconds) {
            return LocalTime.of(23, 59, 59);
        } else {
            return time.plusSeconds(offset);
        }
    }

}
