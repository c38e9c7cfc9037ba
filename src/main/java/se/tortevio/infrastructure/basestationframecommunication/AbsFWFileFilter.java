/*
 * Base for firmware file filters. accept matches a file name against the PATTERN each subclass
 * compiles, and compare orders files by the version the subclass parses, so an ascending sort puts
 * the newest last.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.regex.Pattern;

public abstract class AbsFWFileFilter implements FileFilter, Comparator<File> {

    protected Pattern PATTERN = null;

    @Override
    public boolean accept(File pathname) {
        String fileName = pathname.getName();
        return PATTERN.matcher(fileName).matches();
    }

    public abstract int getSoftwareVersion(File f);

    public int getSoftwareVersion(String softwareId) {
        // Reads characters 12 to 15 as hex, so an id with 01A3 in those positions gives 419.
        return Integer.parseInt(softwareId.substring(12, 16), 16);
    }

    @Override
    public int compare(File obj1, File obj2) {
        int version1 = getSoftwareVersion(obj1);
        int version2 = getSoftwareVersion(obj2);
        return version1 - version2;
    }
}
