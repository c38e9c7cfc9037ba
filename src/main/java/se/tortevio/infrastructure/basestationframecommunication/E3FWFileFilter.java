/*
 * A firmware file filter for E3 basestations; the constructor sets the inherited PATTERN and
 * getSoftwareVersion reads the version from the file name.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Selects E3 basestation firmware hex files such as BSE3FW-0123.hex; the four hex digits after the dash are the version.
 */
public class E3FWFileFilter extends AbsFWFileFilter {
    public E3FWFileFilter() {
        PATTERN = Pattern.compile("BSE3FW-[0-9A-Fa-f]{4}\\.hex");
    }

    @Override
    public int getSoftwareVersion(File file) {
        String fileName = file.getName();
        // Takes the text between the first dash and the first dot; for example BSE3FW-0123.hex
        // gives "0123", which parses as hex to 291.
        String version = fileName.substring(fileName.indexOf("-") + 1, fileName.indexOf("."));
        return Integer.parseInt(version, 16);
    }
}
