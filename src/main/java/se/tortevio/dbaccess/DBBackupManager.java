/*
 * Acts as a file filter that rejects names ending in .tld in any letter case, and purges print
 * overlay batches using a cutoff date taken from the database configuration.
 */
package se.tortevio.dbaccess;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import se.tortevio.printstickers.OverlayDBManager;

/**
 * Filters out .tld files and deletes old print overlay batches from the database.
 *
 */
@Component("DBBackupManager")
public class DBBackupManager implements FilenameFilter {

    private static final Logger log = LogManager.getLogger(DBBackupManager.class);

    @Override
    public boolean accept(File dir, String file) {
        return !file.toLowerCase().endsWith(".tld");
    }

    /**
     * Subtracts the configured purge days from now, so 30 gives a cutoff 30 days back; needs
     * DBConfigController to be constructed first, since its singleton is null until then.
     */
    public void purgeDatabase(){
        int nPrintOverlayPurgeDays = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getPrintOverlayPurgeDays();
        GregorianCalendar dddCalendar = new GregorianCalendar();
        dddCalendar.add(Calendar.DAY_OF_MONTH, -1*nPrintOverlayPurgeDays);

        OverlayDBManager.getSingleton().deleteOldBatches(dddCalendar.getTime());
    }
}
