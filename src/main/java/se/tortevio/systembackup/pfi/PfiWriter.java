package se.tortevio.systembackup.pfi;

import java.io.OutputStream;
import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ESL;

/**
 * Writers of PFI records to a caller-owned stream. The sign is the start-of-record value.
 */
public interface PfiWriter {

    /**
     * Writes the given ESLs as update records.
     */
    void eslUpdate(List<ESL> items, OutputStream outputStream, int sign);

    /**
     * Creates PFI file output stream with all the ESL.
     */
    public void allItemsUpdate(OutputStream os, int sign);

    /**
     * Creates PFI file output stream with all the links.
     */
    public void allLinks(OutputStream fileoutputstream, int sign);
}
