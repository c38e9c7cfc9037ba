/*
 * Decides which files and folders under the R3 server root the hash filter accepts: the root
 * itself, plus anything at or below one of the listed folders. accept tries each listed folder
 * through isValid, which climbs from the file toward the root until it meets that folder. On a
 * match, a plain file in a folder with a filename filter is judged by that filter alone; anything
 * else passes unless it is exactly one of the folder's denied files.
 */
package se.tortevio.prc_new.hash;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.hash.FilterFile;
import se.tortevio.basesupport.hash.HashFilter;
import se.tortevio.basesupport.util.R3ServerFileUtil.R3Folder;

public class ConfigurationFilter implements HashFilter {

	protected FilenameFilter java = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".java");
		}
	};

	protected FilenameFilter xml = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".xml");
		}
	};

	/**
	 * Accepts by suffix only, so a CONFIG file with any other extension is rejected, at whatever
	 * depth it sits below that folder.
	 */
	protected FilenameFilter config = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			return (name.endsWith(".xml") || name.endsWith(".txt") || name.endsWith(".prop") || name.endsWith(".properties"));
		}
	};

	protected File r3server = R3Folder.R3SERVER.getFolder();

	protected FilterFile[] folders = {
			new FilterFile(R3Folder.IMAGES),
			new FilterFile(R3Folder.ADAPTER),
			new FilterFile(R3Folder.FONTS),
			new FilterFile(R3Folder.CONFIG, config),
			new FilterFile(R3Folder.REPORTS),
			new FilterFile(R3Folder.PRC_CONFIG),
			new FilterFile(R3Folder.POSTER_CONF)
	};

	@Override
	public boolean accept(File file) {

		// File.equals compares abstract pathnames, so the root and the listed folders match only
		// when given in the same path form.
		if (file.equals(r3server))
			return true;

		for (FilterFile filter: folders) {
			if (isValid(file, filter))
				return true;
		}

		return false;

	}

	private boolean isValid(File file, FilterFile filter) {

		File parent = file;
		File parentparent = file.getParentFile();
		// The climb stops at the server root or at a file with no parent. A file two levels below
		// a listed folder matches on the third pass: the file itself, then its directory, then the
		// folder.
		while(parentparent != null && !parent.equals(r3server)) {

			if (filter.getFile().equals(parent)) {

				if (file.isFile() && filter.getFilenameFilter() != null)
					return filter.getFilenameFilter().accept(parentparent, file.getName());

				// Only exact matches are denied, and only for directories or for folders without a
				// filename filter.
				for (File denied : filter.getDenied()) {
					if (denied.equals(file)) {
						return false;
					}
				}

				return true;
			}

			parent = parent.getParentFile();
			// Stops the walk when the climb has run past the top of the path.
			if (parent == null)
				break;

			parentparent = parent.getParentFile();
		}

		return false;
	}

	@Override
	public List<File> getFolders() {
		// Builds a new list on each call, in the order of folders.
		List<File> files = new ArrayList<File>();
		for (FilterFile f : folders)
			files.add(f.getFile());
		return files;
	}


}
