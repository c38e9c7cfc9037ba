package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class used to unzip the base station firmware file, go through all the entities in the zip file and read
 * their names and sizes and identify their types, also read their contents
 */
public final class FirmwareDistributionPackage
{
	/**
	 * Stays open for the whole life of the object, because the image streams are read from it.
	 * close must come only after they are consumed.
	 */
	private ZipFile inputFile;
	private ZipEntry kernalMemoryImage;
	private ZipEntry ramMemoryImage;

	public FirmwareDistributionPackage(final File f)
	{
		try
		{
			// OPen the ZIP file
			inputFile = new ZipFile(f, ZipFile.OPEN_READ);
			// Initialize the container with the package contents.
			init();
		}
		catch (final IOException e)
		{
			// Open and read failures reach callers as an unchecked IllegalArgumentException, not
			// IOException.
			throw new IllegalArgumentException("Unable to initialize firmware package.");
		}
	}

	private void init() throws IOException
	{
		final ZipFile f = inputFile;
		final Enumeration enteries = f.entries();
		while (enteries.hasMoreElements())
		{
			final ZipEntry entry = (ZipEntry) enteries.nextElement();
			// is this a kernel entry?
			final String entryName = entry.getName();
			// A name ending in "K" or "K.dat" is the kernal image, and one ending in "R" or
			// "R.dat" is the RAM image. All other entries are ignored.
			if (entryName.endsWith("K.dat") || entryName.endsWith("K"))
			{
				// Only one kernel image file allowed...
				if (kernalMemoryImage != null)
					throw new IllegalArgumentException("Multiple kernal-image files found in firmware package.");
				kernalMemoryImage = entry;
				continue;
			}
			if (entryName.endsWith("R.dat") || entryName.endsWith("R"))
			{
				// Only one ram image file allowed...
				if (ramMemoryImage != null)
					throw new IllegalArgumentException("Multiple ram-image files found in firmware package.");
				ramMemoryImage = entry;
				continue;
			}
		}

		// Verify if both the kernel image and ram image are present in the file
		// Report error if not present
		if (kernalMemoryImage == null)
			throw new IllegalArgumentException("Kernel image file not found in firmware package.");
		// Both images are required, so a package missing either one cannot be constructed.
		if (ramMemoryImage == null)
			throw new IllegalArgumentException("Ram image file not found in firmware package.");
	}

	/**
	 * ZipEntry.getSize returns -1 when the archive does not record the size.
	 */
	public long getRamMemoryImageSize()
	{
		return ramMemoryImage.getSize();
	}

	public long getKernalMemoryImageSize()
	{
		return kernalMemoryImage.getSize();
	}

	/**
	 * Each call opens a new stream on the entry, and the caller must close it.
	 */
	public InputStream getKernalMemoryImage() throws IOException
	{
		return inputFile.getInputStream(kernalMemoryImage);
	}

	public InputStream getRamMemoryImage() throws IOException
	{
		return inputFile.getInputStream(ramMemoryImage);
	}

	public void close()
	{
		try
		{
			inputFile.close();
		}
		catch (final IOException e)
		{
			throw new RuntimeException("Unable to close the distribution package.", e);
		}
	}

	/**
	 * Counts the length by reading one byte at a time, which leaves the stream at its end.
	 */
	long getActualSize(final InputStream in) throws IOException
	{
		long count = 0;
		while (in.read() != -1)
		{
			count++;
		}
		return count;
	}
	
	/**
	 * Builds a package from a path string. Construction errors propagate as
	 * IllegalArgumentException.
	 */
	public static FirmwareDistributionPackage getDistributionPackage(String filePath) {
		FirmwareDistributionPackage pack = null;
		File zipFile = new File(filePath);
		if (zipFile != null) {
			pack = new FirmwareDistributionPackage(zipFile);
		}
		return pack;
	}
}
