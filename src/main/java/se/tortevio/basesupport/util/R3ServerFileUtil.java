/*
 * Resolves the server's standard folders from the user.dir system property and lists or builds
 * files within them, optionally filtered by a file extension. R3Folder paths are fixed when the
 * enum is first loaded, so later changes to user.dir do not move them.
 */
package se.tortevio.basesupport.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class R3ServerFileUtil {
	
	/**
	 * Extensions are matched with endsWith, so PRC (".prc") does not match "a.prcc", while
	 * PRC_CONFIGURATION does.
	 */
	public enum R3FileExtension {
		PRC_CONFIGURATION(".prcc"),
		PRC(".prc");
		
		private final String ext;
		private R3FileExtension(final String ext){
			this.ext = ext;
		}
		
		public String getExt() {
			return ext;
		}
	}

	public enum R3Folder {
		R3SERVER(System.getProperty("user.dir", ".")),
		/**
		 * Enum constants are created in declaration order, so each path may only be built from
		 * constants above it. PRICER_HOME is the parent of the R3SERVER folder; for example, a
		 * user.dir of /opt/x/R3Server gives /opt/x.
		 */
		PRICER_HOME(R3SERVER.getFolder().getParentFile().getAbsolutePath()),
		FONTS(PRICER_HOME.getAbsolutePath() + File.separator + "Fonts"),
		ADAPTER(PRICER_HOME.getAbsolutePath() + File.separator + "Adapter"),
		BIN(R3SERVER.getAbsolutePath() + File.separator + "bin"),
		CONFIG(R3SERVER.getAbsolutePath() + File.separator + "config"),
		CONFIG_ADVANCED(CONFIG.getAbsolutePath() + File.separator + "advanced"),
		DATA(R3SERVER.getAbsolutePath() + File.separator + "data"),
		DEVICE_FILES(R3SERVER.getAbsolutePath() + File.separator + "DeviceFiles"),
		HEXFILES(R3SERVER.getAbsolutePath() + File.separator + "HexFiles"),
		IMAGES(R3SERVER.getAbsolutePath() + File.separator + "images"),
		DMTEMPLATES(R3SERVER.getAbsolutePath() + File.separator + "dmtemplates"),
		LAYOUT_FILES(R3SERVER.getAbsolutePath() + File.separator + "LayoutFiles"),
		LIB(R3SERVER.getAbsolutePath() + File.separator + "lib"),
		LOGS(R3SERVER.getAbsolutePath() + File.separator + "logs"),
		PRC(R3SERVER.getAbsolutePath() + File.separator + "prc"),
		PRC_CONFIG(PRC.getAbsolutePath() + File.separator + "config"),
		PRINT_LAYOUTS(R3SERVER.getAbsolutePath() + File.separator + "PrintLayouts"),
		REPORTS(R3SERVER.getAbsolutePath() + File.separator + "Reports"),
		JASPER_REPORTS(REPORTS.getAbsolutePath() + File.separator + "JasperReport"),
		SERVICE(R3SERVER.getAbsolutePath() + File.separator + "Service"),
		WAR_FILES(PRICER_HOME.getAbsolutePath() + File.separator + "webapps"),
		POSTER_CONF(PRICER_HOME.getAbsolutePath() + File.separator + "poster"),
		POSTER_FONTS(POSTER_CONF.getAbsolutePath() + File.separator + "fonts"),
		APLOGS(LOGS.getAbsolutePath() + File.separator + "APlogs"),
		/**
		 * Resolves to the same DeviceFiles directory as DEVICE_FILES.
		 */
		ESL_DRIVERS(R3SERVER.getAbsolutePath() + File.separator + "DeviceFiles"),
		PFIFILES(PRICER_HOME.getAbsolutePath() + File.separator + "PFIFiles"),
		STATISTICS(DATA.getAbsolutePath() + File.separator + "statistics"),
		TEMP(R3SERVER.getAbsolutePath() + File.separator + "temp");
		
		private final File folder;
		R3Folder(final String foldername){
			folder = new File(foldername);
		}
		
		public String getAbsolutePath() {
			return folder.getAbsolutePath();
		}

		public File getFolder() {
			return folder;
		}
	}
	
	public static File getFile(final R3Folder parent, final String childname) {
		if(childname == null) throw new IllegalArgumentException("filename may not be null!");
		return new File(parent.getFolder(), childname);
	}

	public static List<File> getChildren(final R3Folder parent, final R3FileExtension ext) {
		if(parent == null) throw new IllegalArgumentException("parent may not be null!");
		// A null ext accepts every entry, directories included.
		final FilenameFilter fnf = (dir, name) -> ext == null || name.endsWith(ext.getExt());
		
		final File foldr = parent.getFolder();
		if(!foldr.exists()) return new ArrayList<>();
		final File[] foldrs = foldr.listFiles(fnf);
		// listFiles returns null when the path is not a directory or cannot be read; like a
		// missing folder, that yields an empty list. Otherwise the result is a fixed-size list
		// backed by the array.
		if(foldrs == null) return new ArrayList<>();
		return Arrays.asList(foldrs);
	}
}
