package se.tortevio.basesupport.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Static file helpers only; the private constructor blocks instantiation.
 */
public final class FileDirUtils {
	
	private FileDirUtils() { /* Prevent instantiation */ }
	
	/**
	 * Verifies that a directory exists, creates if not;
	 * @param dirname
	 * @return true if the directory already existed or was created, false if it could not be created.
	 */
	public static boolean verifyOrCreateDir(String dirname) {
		File folder = new File(dirname);
		// Only existence is checked, so an existing regular file at this path also returns true.
		if(!folder.exists()) {
			// mkdirs also creates missing parents and returns false if any level could not be
			// created.
			return folder.mkdirs();
		}
		
		return true;
	}
	
	/**
	 * Copies the contents of src to dst.
	 * If dst does not exist, it will be created.
	 * If dst exists, it will be overwritten.
	 * @param src
	 * @param dst
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// An existing dst is truncated before writing.
			out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed in finally, so file handles are released even when the copy
			// throws.
			if(in != null) in.close();
			if(out != null) out.close();
		}
	}

	/**
	 * Copies a file, and creates a directory if necessary.
	 * If the destination file exists it will be replaced.
	 * @param src
	 * @param dest
	 * @param isCreateDir
	 */
	public static void copyFile (String src, String dest, boolean isCreateDir) throws IOException{
		if (isCreateDir) {
			// Separators are normalised so lastIndexOf finds the last one, e.g. "a/b/c.txt" on
			// Windows gives the folder "a\b". A dest with no separator makes substring throw
			// StringIndexOutOfBoundsException.
			String dir = FilenameUtils.separatorsToSystem(dest);
			dir = dir.substring(0, dir.lastIndexOf(getFileSep()));
			// The result is ignored; if the folder is still missing, the copy below fails with an
			// IOException.
			FileDirUtils.verifyOrCreateDir(dir);
		}
		FileDirUtils.copyFile(new File(src), new File(dest));
	}
	
	
	/**
	 * Copy a directory including subdirectories. If the destination directory
	 * does not exist, it will be created. If the destination directory exists,
	 * the files will be overwritten.
	 * 
	 * @param srcDir
	 * @param dstDir
	 * @throws IOException
	 */
	public static void copyDirectory(File srcDir, File dstDir) throws IOException {
		// Recursion stops at non-directories, so a single file as srcDir is copied as a plain
		// file.
		if (srcDir.isDirectory()) {
			if (!dstDir.exists()) {
				dstDir.mkdirs();
			}

			String[] children = srcDir.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]));
			}
		} else {
			copyFile(srcDir, dstDir);
		}
	}

	/**
	 * Recursively delete content below a directory
	 */
	private static void recursiveDelete(File dirPath) {
		// list() returns null for a non-directory or an unreadable one, which ends the recursion.
		String[] ls = dirPath.list();
		if (ls == null) {
			return;
		}
		
		for (int idx = 0; idx < ls.length; idx++) {
			File file = new File(dirPath, ls[idx]);
			// Children are emptied first because File.delete fails on a non-empty directory;
			// delete results are ignored here.
			if (file.isDirectory()) {
				recursiveDelete(file);
			}
			file.delete();
		}
	}

	/**
	 * Delete the indicated directory hierarchy.
	 */
	public static void deleteDirectory(String dirName) throws IOException {
		File dir = new File(dirName);
		recursiveDelete(dir);
		dir.delete();

		// Failure is detected only by existence afterwards, so a directory that never existed
		// passes without an exception.
		if (dir.exists()) {
			throw new IOException("Unable to delete directory hierarchy \"" + dir.getAbsolutePath() + "\"");
		}
	}
	
	/**
	 * appended the files given to a zip file.
	 * @param outputFileName, filename of the output file.
	 * @param filesToZip, File[] with files to be appended.
	 * @throws IOException 
	 */
	public static void createZipFile(String outputFileName, File[] filesToZip) throws IOException {
		
		// The archive is built in a ".tmp" sibling and only replaces outputFileName once complete.
		File tmpFile = new File(outputFileName + ".tmp");
		File finalOutputFile = new File(outputFileName);
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(filesToZip));

		// Add the old file if it already exist
		if (finalOutputFile.exists()) {
			// The previous archive becomes one nested entry named after itself, e.g. "out.zip"
			// inside the new "out.zip"; its entries are not merged.
			files.add(finalOutputFile);
		}

		byte[] buf = new byte[1024];
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmpFile));
		for (File file : files) {
			// Missing paths and directories are skipped. Entries use base names only, so two files
			// with the same name make putNextEntry throw a ZipException for the duplicate.
			if (file.exists() && !file.isDirectory()) {
				FileInputStream in = new FileInputStream(file);
				String name = file.getName();
				out.putNextEntry(new ZipEntry(name));

				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.closeEntry();
				in.close();
			}
		}

		out.close();

		// Remove the original finalOutputFile to make space for the tempfile
		if (finalOutputFile.exists()) {
			finalOutputFile.delete();
		}
		tmpFile.renameTo(finalOutputFile);
	}
	
	
	/**
	 * Extracts the contents of a zipfile to an output folder
	 * 
	 * @param outputFolder, full path to the output folder
	 * @param zipFileName, full path to the zipfile
	 * @throws IOException 
	 */
	public static void extractZipFile(String outputFolder, String zipFileName) throws IOException {
		ZipFile zipFile = new ZipFile(zipFileName);
		String canonicalOutputFolder = new File(outputFolder).getCanonicalPath();
		
		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
	    byte[] buf = new byte[1024];
	    while (zipEntries.hasMoreElements()) {
	      ZipEntry zipEntry = zipEntries.nextElement();
	      ZipInputStream zipInputStream = new ZipInputStream(zipFile.getInputStream(zipEntry));
	      String entryName = zipEntry.getName();
	      // Reject entries that would be written outside the output folder
	      String entryPath = new File(outputFolder + getFileSep() + entryName).getCanonicalPath();
	      if (!entryPath.equals(canonicalOutputFolder) && !entryPath.startsWith(canonicalOutputFolder + File.separator)) {
	        zipFile.close();
	        throw new IOException("Zip entry outside of output folder: " + entryName);
	      }
	      if (zipEntry.isDirectory()) {
	        String folder = outputFolder + getFileSep() + entryName;
	        // mkdir creates only the last level, so nested folders need their parent entries to
	        // come earlier in the archive.
	        new File(folder).mkdir();
	        continue;
	      }
	      BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
	      // A file entry is written to the joined path; its parent folder must already exist.
	      BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFolder + FileDirUtils.getFileSep() + entryName));
	      int n = 0;
	      while ((n = bufferedInputStream.read(buf, 0, 1024)) > -1) {
	        bufferedOutputStream.write(buf, 0, n);
	      }
	      
	      bufferedOutputStream.flush();
	      bufferedOutputStream.close();
	      bufferedInputStream.close();
	      zipInputStream.closeEntry();
	      zipInputStream.close();
	    }
	    zipFile.close();
	}
	
	
	
	/**
	 * dir is the parent path ending in a separator, and baseDir is the root that entry names are
	 * made relative to.
	 */
	private static void zip(File file, String dir, ZipOutputStream zipOut, String baseDir) throws IOException {

		if (!file.exists())
			throw new IOException("File " + file.getAbsolutePath() + " does not exist");

		if (!file.isDirectory()) {
			ZipEntry zipEntry = getZipEntry(file, dir, baseDir, false);
			zipOut.putNextEntry(zipEntry);
			FileInputStream fileInput = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = fileInput.read(buf)) > -1) {
				zipOut.write(buf, 0, len);
			}
			zipOut.flush();
			zipOut.closeEntry();
			fileInput.close();
			file = null;
		} else {
			String subDir = dir + file.getName() + FileDirUtils.getFileSep();
			String[] dirlist = new File(subDir).list();
			for (int i = 0; i < dirlist.length; i++) {
				zip(new File(subDir + dirlist[i]), subDir, zipOut, baseDir);
			}

			// Empty directories get an explicit "name/" entry so that they are kept in the
			// archive.
			if (dirlist.length == 0) {
				// nothing in dir => create a dir
				ZipEntry zipEntry = getZipEntry(file, dir, baseDir, true);
				zipOut.putNextEntry(zipEntry);
				zipOut.flush();
				zipOut.closeEntry();
			}
		}
	}
	
	/**
	 * Builds the entry name relative to baseDir: baseDir "/d", dir "/d/sub/", file "a.txt" gives
	 * "sub/a.txt". getAbsolutePath drops the trailing separator, so dir "/d/" gives "a.txt".
	 */
	private static ZipEntry getZipEntry(File file, String dir, String baseDir, boolean isDir){
		String zipEntryString = new File(dir).getAbsolutePath();
		
		if (zipEntryString.length() > baseDir.length())
			zipEntryString = zipEntryString.substring(baseDir.length() + 1) + java.io.File.separator + file.getName();
		else
			zipEntryString = file.getName();
		
		if (isDir)
			zipEntryString = zipEntryString + "/";
		
			// ZIP entry names always use '/', whatever the platform separator is.
			zipEntryString = zipEntryString.replace('\\', '/');
			return new ZipEntry(zipEntryString);
	}

	/**
	 * 
	 * @param dir
	 *            source file (directory or datafile)
	 * @param name
	 *            name of zipfile
	 * @throws IOException
	 */
	public static void zipAll(String dir, String name) throws IOException {
		// dir must be an existing directory, because list() returns null otherwise. Its children
		// become the archive roots, not dir itself.
		File here = new File(dir);
		String[] dirlist = here.list();

		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(name));

		for (int i = 0; i < dirlist.length; i++) {
			String baseDir = here.getAbsolutePath();
			zip(new File(dir + File.separator + dirlist[i]), dir + File.separator, z, baseDir);
		}
		z.close();
	}
	
	/**
	 * @return String for ensuring unique file names. 
	 * yyyy-MM-ddHHmmss
	 */
	public static String getFileDateSuffix() {
		// Resolution is one second, so two calls within the same second return the same suffix.
		return new SimpleDateFormat("yyyy-MM-ddHHmmss").format(new Date());
	}
	
	public static final DateComparator dateComparator = new DateComparator();
	public static class  DateComparator implements Comparator<File>{
		@Override
		public int compare(File o1, File o2) {
			// The sign of the long difference is returned instead of casting it to int, which
			// could overflow and flip the order. Older files sort first.
			long tmp = o1.lastModified() - o2.lastModified();
			if (tmp < 0) {
				return -1;
			}
			else if (tmp > 0) {
				return 1;
			}
			else {
				return 0;
			}
		}
	};

	
	/**
	 * Deletes a number of files which exceeds a specified limit, removes the files sorted first by the comparator.
	 * 
	 * @param dir			Directory which should be scanned for files.
	 * @param limit			Maximum number of files allowed.
	 * @param filter		Filter specifying which files should be included.
	 * @param c     Compares its two arguments for order.  Returns a negative integer,
	 *         zero, or a positive integer as the first argument is less than, equal
	 *         to, or greater than the second.
	 * 
	 * @throws IOException
	 */
	public static void limitFiles(String dir, int limit, FilenameFilter filter, Comparator<? super File> c) throws IOException {
		// listFiles returns null when dir is not a readable directory, which makes the next line
		// throw NullPointerException.
		File[] files = new File(dir).listFiles(filter);
		
		int removeNum = files.length - limit;
		
		if (removeNum <= 0) { //No need to remove anything
			return;
		}
		
		// The first removeNum files in comparator order are deleted, e.g. 12 files with limit 10
		// delete the first two. With dateComparator these are the oldest. The loop stops at the
		// first failure and keeps deletions already made.
		Arrays.sort(files, c);
		
		for (int i = 0; i < removeNum; i++) {
			if (!files[i].delete()) {
				throw new IOException("Unable to delete file sceduled for limit removal, file: " + files[i].getName());
			}
		}
	}
	
	public static String getUserDir() {
		// Falls back to "." when the property is absent.
		return System.getProperty("user.dir",".");
	}
	
	public static String getFileSep() {
		return File.separator;
	}

}
