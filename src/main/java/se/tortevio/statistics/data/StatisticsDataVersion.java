/*
 * Holds version strings for platform components plus per-browser counts; Lombok's @Data generates
 * accessors, equals, hashCode and toString for both classes.
 */
package se.tortevio.statistics.data;

import java.util.List;

import lombok.Data;

@Data
public class StatisticsDataVersion {

	
	private String os;
	private String java;
	private String database;
	private String eslConfig;
	private String eslR3server;
	private String eslType;
	private String eslServerApi;	
	private List<BrowserStatistics> browsers;
	
	/**
	 * Statistics on each browser.
	 */
	@Data
	public static class BrowserStatistics {
		
		private String browser;
		private int count;
	}
}
