/*
 * Finds the path of a firmware file in the HEXFILES folder whose version is newer than a station's
 * current software id. The given filter both selects candidate file names and parses and orders
 * their versions.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.R3ServerFileUtil;

public class FindNewFirmwareVersion {

    private final static Logger log = LogManager.getLogger(FindNewFirmwareVersion.class);
    private AbsFWFileFilter fileFilter = null;

    public FindNewFirmwareVersion(AbsFWFileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public String searchDistributionPackage(final String swId) {
        File file = null;
        File root = new File(R3ServerFileUtil.R3Folder.HEXFILES.getAbsolutePath());
        try {
            int currentVersion = this.fileFilter.getSoftwareVersion(swId);
            if (currentVersion == -1)
                return null;

            File[] files = root.listFiles(this.fileFilter);
            if (files != null && files.length > 0) {
                // The ascending sort puts the highest version last, and it is returned only when
                // strictly greater than the current one. For example, current 0x120 with files
                // 0x110 and 0x125 gives the 0x125 file, while a highest file of 0x120 gives null.
                Arrays.sort(files, this.fileFilter);
                file = files[files.length - 1]; // start with the highest version
                int version = this.fileFilter.getSoftwareVersion(file);
                if (version <= currentVersion)
                    file = null; // current version is highest
            }

            if (file == null)
                return null;

            return file.getAbsolutePath();

        } catch (StringIndexOutOfBoundsException e) {
            log.error("E90188 : software id format is wrong: {} {}", swId, e.getMessage());
        }
        return null;
    }

}
