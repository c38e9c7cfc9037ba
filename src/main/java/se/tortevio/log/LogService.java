/*
 * Holds the application's current log settings and wires log4j2 up at start. initialize points
 * log4j at config/log4j2.xml, routes java.util.logging through it, detaches the root logger's
 * appenders and loads the settings through LogFileParser.
 */
package se.tortevio.log;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

import se.tortevio.server.LogSettings;

public class LogService  {

	private static LogService singleton; 
	
	
	private LogSettings logSettings;


	public LogService()
	{
		// Each new instance replaces the static singleton, so getSingleton returns the last one
		// constructed, or null before any is constructed.
		singleton = this;
	}
	
	
	public static LogService getSingleton()
	{
		return singleton;
	}
	
	public void initialize()
	{
		String log4j2Path =  "config" + File.separator + "log4j2.xml";

		System.setProperty("log4j.configurationFile", log4j2Path);
		System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");

		@SuppressWarnings("unused")
		org.apache.log4j.Logger log4jBridge = org.apache.log4j.Logger.getRootLogger();
		
		LoggerContext ctx = (LoggerContext)LogManager.getContext(true);
		Configuration config = ctx.getConfiguration();
		// The empty name selects the root logger configuration; after updateLoggers it has no
		// appender references of its own.
		LoggerConfig loggerConfig = config.getLoggerConfig("");
		loggerConfig.getAppenderRefs().forEach( appenderRef->  loggerConfig.removeAppender(appenderRef.getRef()));  
		ctx.updateLoggers();
		
		LogFileParser oFileParser = new LogFileParser();
		logSettings = oFileParser.getLogSettings();
	}
	
	public boolean setLogSettings(LogSettings logSettings)
	{
		LogFileParser logFileParser= new LogFileParser();
		// The cached settings are replaced even when writing the file fails, so getLogSettings
		// reflects the request, not the file.
		this.logSettings=logSettings;
		return logFileParser.setLogSettings(logSettings);
	}
	
	public LogSettings getLogSettings()
	{
		return this.logSettings;
	}
}
