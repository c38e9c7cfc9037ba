/*
 * Accepts BSE32FW-dddd.zip or HSBSFW-dddd.zip names and reads the digits between the dash and the
 * first dot as hex, so HSBSFW-0120.zip gives 288.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.util.regex.Pattern;

public class E32FWImageFileFilter extends AbsFWFileFilter {
    public E32FWImageFileFilter() {
        PATTERN = Pattern.compile("((BSE32)|(HSBS))FW-[0-9][0-9][0-9][0-9].zip");
    }


    @Override
    public int getSoftwareVersion(File file) {
        String fileName = file.getName();
        String version = fileName.substring(fileName.indexOf("-") + 1, fileName.indexOf("."));
        return Integer.parseInt(version, 16);
    }
}
