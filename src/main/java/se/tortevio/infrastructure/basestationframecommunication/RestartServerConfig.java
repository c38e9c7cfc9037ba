/*
 * Keeps a restart counter for one base station in a properties file whose name is built from the
 * base station name. The constructor creates the file if needed and loads it once; after that,
 * getServerRestartCount reads from memory and storeServerRestartCount updates memory and rewrites
 * the file. I/O failures are logged and not thrown.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestartServerConfig
{
	private static final Logger log = LogManager.getLogger(RestartServerConfig.class);							

	private static final String serverRestartCount		 	    = "SERVER_RESTART_COUNT";
	Properties 		properties 								= new Properties();
	private	String 	path 									= null;						
	
	 //constructor
	public RestartServerConfig(String bsName) 
	{
		try 
		{
			// The path is relative, so the file is resolved against the process working directory,
			// one file per base station name.
			path = ("PricerServer_" + bsName + ".properties");
			// Creating an empty file first lets the first run load with no keys instead of
			// failing.
			if(! new File(path).exists())
				new File(path).createNewFile();

			properties.load(new FileInputStream(path));
		} 
		catch (FileNotFoundException e) 
		{
			log.error("E14232 : Exception: " + e.getMessage(), e);
		}
		catch (IOException e) 
		{
			log.error("E14233 : Exception: " + e.getMessage(), e);
		}
	}

	public int getServerRestartCount()
	{
		// A missing key counts as zero restarts; a non-numeric stored value makes parseInt throw
		// NumberFormatException to the caller.
		if(properties.getProperty(serverRestartCount) == null)
		{
			return 0;
		}
		else
		{
			return Integer.parseInt(properties.getProperty(serverRestartCount));
		}
	}

	/**
	 * The whole property set is written back, with the key name used as the file's header comment.
	 */
	public void storeServerRestartCount(int value)
	{
		try
		{
			//Add/update
			properties.put(serverRestartCount, Integer.toString(value));

			//Store property file.
			properties.store(new FileOutputStream(path), serverRestartCount);
		}
		catch (FileNotFoundException e)
		{
			log.error("E14234 : Exception: " + e.getMessage(), e);
		} 
		catch (IOException e)
		{
			log.error("E14235 : Exception: " + e.getMessage(), e);
		}
	}
}
