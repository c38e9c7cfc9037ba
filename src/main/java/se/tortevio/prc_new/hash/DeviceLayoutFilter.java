/*
 * A ConfigurationFilter whose inherited folders array is set in the constructor to two FilterFile
 * entries; the filtering logic itself is inherited.
 */
package se.tortevio.prc_new.hash;

import se.tortevio.basesupport.hash.FilterFile;
import se.tortevio.basesupport.util.R3ServerFileUtil.R3Folder;

/**
 * Accepts the files below the device file and layout file folders: the part of an installation
 * that belongs to the ESL configuration.
 */
public class DeviceLayoutFilter extends ConfigurationFilter {

	public DeviceLayoutFilter() {
		folders = new FilterFile[] {
				new FilterFile(R3Folder.DEVICE_FILES),
				new FilterFile(R3Folder.LAYOUT_FILES)
		};
	}
}
