package se.tortevio.item;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

/**
 * This class implements a timer thread which updates the ESL history.
 * 
 */
public class ESLHistoryTask extends TimerTask {

    /**
     * Catches everything so that an exception never escapes run; an uncaught exception would end
     * the Timer thread and cancel every task scheduled on it.
     */
    private static final Logger log = LogManager.getLogger(ESLHistoryTask.class);

    /*
     * (non-Javadoc)
     * 
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {

        try {
            // Get an instance of the pricer label database class
            PricerLabelServiceInternal oPLDB = PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class);
            // Call the PL DB manager and tell it to update the count attribute of Price Display
            // history rows
            oPLDB.updatePriceDisplayProbCount();
        } catch (Exception ex) {
            // The failure is only logged; the next scheduled run tries again.
            log.warn("L67173 : Unhandled runtime exception: " + ex.getMessage(), ex);
        }
    }
}
