/*
 * Replaces the stored business hours with one entry for today around the current time. It then
 * calls isWithinBusinessHours with second offsets that shift the opening time. Entries with no
 * times, and with only an opening time, must both read as closed. save reuses one StoreInformation
 * object across saves by copying back the saved id. The finally block restores the original name
 * and hours.
 */
package se.tortevio.storeinformation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assume.assumeTrue;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.jpa.entity.storeinformation.StoreBusinessHours;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;

/** Store information and business hours, as the LED keep-alive and other timed jobs read them. */
public class StoreInformationServiceTest {

  private final StoreInformationServiceInternal service = RunningServer.bean(StoreInformationServiceInternal.class);

  @Test
  public void businessHoursOfTodayDecideWhetherTheStoreIsOpen() {
    StoreInformation original = service.getStoreInformation();
    List<StoreBusinessHours> originalHours = new ArrayList<>(original.getBusinessHours());
    String originalName = original.getStoreName();
    // getDay turns the Calendar day-of-week number into a StoreBusinessHours day, so the entry
    // lands on today.
    StoreBusinessHours.Day today = StoreBusinessHours.getDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    LocalTime now = LocalTime.now();
    // Hours of one day cannot wrap past midnight.
    assumeTrue(now.isAfter(LocalTime.of(0, 15)) && now.isBefore(LocalTime.of(23, 45)));
    try {
      save(original, new StoreBusinessHours(null, today, now.minusMinutes(10), now.plusMinutes(10)));
      assertThat(service.getStoreInformation().getStoreName()).isEqualTo("Test store");
      assertThat(service.verifyBusinessHoursCreated()).isTrue();
      assertThat(service.isWithinBusinessHours(0, 0)).isTrue();
      // The LED keep-alive checks from 30 minutes before opening: a later start shuts the store.
      assertThat(service.isWithinBusinessHours(-30 * 60, 0)).isTrue();
      // Opening is now minus 10 minutes, so shifting it 20 minutes later puts it at now plus 10,
      // and now falls outside.
      assertThat(service.isWithinBusinessHours(20 * 60, 0)).isFalse();

      // An entry for today with no times, and one with only the opening time, both count as
      // closed.
      save(original, new StoreBusinessHours(null, today, null, null));
      assertThat(service.isWithinBusinessHours(0, 0)).isFalse();
      save(original, new StoreBusinessHours(null, today, now.minusMinutes(10), null));
      assertThat(service.isWithinBusinessHours(0, 0)).isFalse();
    } finally {
      original.setStoreName(originalName);
      original.getBusinessHours().clear();
      // The copies still carry ids from before the test's saves, which replaced those entries.
      // Clearing the ids lets saveStoreInformation take the copies as new entries.
      originalHours.forEach(h -> h.setId(null));
      original.getBusinessHours().addAll(originalHours);
      service.saveStoreInformation(original);
    }
  }

  private void save(StoreInformation info, StoreBusinessHours hours) {
    // A negative id is cleared before saving. The saved entity's id is copied back so the next
    // save updates the same store information.
    if (info.getId() != null && info.getId() < 0) {
      info.setId(null);
    }
    info.setStoreName("Test store");
    info.setBusinessHours(new ArrayList<>(List.of(hours)));
    StoreInformation saved = service.saveStoreInformation(info);
    info.setId(saved.getId());
  }
}
