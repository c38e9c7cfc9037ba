package se.tortevio.prc_new.installer;

import java.io.File;

/**
 * Holding paths to data within the PRC file.
 *
 */
public class PrcPaths {

	/**
	 * Serialized TextAdapter configuration.
	 *
	 */
	public static final String TEXTADAPTER_DATA = "TableData" + File.separator + "TextAdapter.json";

	/**
	 * Serialized WebUIConfig data.
	 *
	 */
	public static final String WEBUICONFIG_DATA = "TableData" + File.separator + "WebUIConfig.json";

}
