/*
 * A firmware file filter for TRX50 transceivers; the constructor sets the inherited PATTERN and
 * getSoftwareVersion reads the version from the file name.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Selects TRX50 transceiver firmware hex files such as TRX50FW-0123.hex; the four hex digits after the dash are the version.
 */
public class TRX50FWFileFilter extends AbsFWFileFilter {
    public TRX50FWFileFilter() {
        PATTERN = Pattern.compile("TRX50FW-[0-9A-Fa-f]{4}\\.hex");
    }

    @Override
    public int getSoftwareVersion(File file) {
        String fileName = file.getName();
        // Takes the text between the first dash and the first dot; for example TRX50FW-00FF.hex
        // gives "00FF", which parses as hex to 255.
        String version = fileName.substring(fileName.indexOf("-") + 1, fileName.indexOf("."));
        return Integer.parseInt(version, 16);
    }
}
