/*
 * Loads a properties file and builds a PosterTemplate from it, filling in defaults for missing
 * keys.
 */
package se.tortevio.basesupport.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import se.tortevio.basesupport.pojo.poster.PosterTemplate;

/**
 * Reads the configuration of a poster template from its file in the poster templates folder. The
 * file is a properties file: "name" (the file name when missing) and "numberOfItems" (0 when
 * missing).
 */
public class PosterTemplateUtil {

	public PosterTemplate readPosterTemplateConfiguration(File templateFile) throws IOException {
		Properties properties = new Properties();
		// try-with-resources closes the stream even when load throws.
		try (InputStream is = new FileInputStream(templateFile)) {
			properties.load(is);
		}
		// A file without a name key is named after its full file name, extension included, for
		// example "shelf.properties".
		String name = properties.getProperty("name", templateFile.getName());
		// The value is trimmed before parsing, so "12 " gives 12. A value that is not a number
		// throws NumberFormatException.
		int numberOfItems = Integer.parseInt(properties.getProperty("numberOfItems", "0").trim());
		return new PosterTemplate(name, numberOfItems);
	}
}
