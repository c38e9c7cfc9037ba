/*
 * File filter for poster firmware archives that reads a version number either from a software id
 * or from the archive name.
 */
package se.tortevio.poster;

import java.io.File;
import java.util.regex.Pattern;

import se.tortevio.infrastructure.basestationframecommunication.AbsFWFileFilter;

public class PricePosterFileFilter extends AbsFWFileFilter{

	public PricePosterFileFilter(){
		PATTERN = Pattern.compile("PricePoster_9501[0-9][0-9][0-9][0-9][0-9][0-9].tar.gz");
	}
    @Override
    public int getSoftwareVersion(String softwareId) {
        try {
            // Fractions are truncated, so 3.7 gives 3; unparseable input gives -1.
            return (int)Float.parseFloat(softwareId);
        } catch(NumberFormatException e) {
            return -1;
        }
    }
    
    @Override
    public int getSoftwareVersion(File file) {
    	String fileName = file.getName();
    	// For PricePoster_9501123456.tar.gz, the length less 10 is 19 and the first dot is at 22,
    	// so the characters 45 are read as hex, giving 69.
    	String version = fileName.substring(fileName.length()-10, fileName.indexOf(".")-1);
    	return Integer.parseInt(version, 16);
    }
}
