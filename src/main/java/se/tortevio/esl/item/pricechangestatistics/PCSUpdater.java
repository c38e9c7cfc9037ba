/*
 * A BackgroundJob whose SQL adds one to the price-change count of a single day.
 */
package se.tortevio.esl.item.pricechangestatistics;

import java.time.LocalDate;

import se.tortevio.basesupport.concurrent.BackgroundJob;

/**
 * Counts one price change in ESLHISTORY for the day of the update. The day is read as an ISO
 * date (yyyy-MM-dd), so only a real date reaches the SQL text; any other value throws
 * DateTimeParseException.
 */
public class PCSUpdater implements BackgroundJob {

    private final LocalDate date;

    public PCSUpdater(String date) {
        this.date = LocalDate.parse(date);
    }

    @Override
    public String getSimpleSQL() {
        // A first update of the day inserts a row with count 1 and the other counts 0; later ones
        // hit the duplicate key and only increment PRICE_CHANGE_COUNT.
        return "INSERT INTO ESLHISTORY (DATE_ACTIVITY, PRICE_CHANGE_COUNT, LINKS_COUNT, UNLINKS_COUNT, PRICE_DISP_PROB_COUNT) VALUES('"
                + date + "',1,0,0,0) ON DUPLICATE KEY UPDATE PRICE_CHANGE_COUNT=PRICE_CHANGE_COUNT+1";
    }
}
