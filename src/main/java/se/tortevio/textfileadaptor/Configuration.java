/*
 * Keeps a static registry of ConfigData keyed by tab id and chooses which tab is scanned next.
 * setCurrentConfigDataToNext picks the most overdue entry, stamps its lastScanDate and publishes a
 * shallow clone. getCurrentConfigData returns that clone until the next call. Every method that
 * changes or reads the map is synchronized on the class.
 */
package se.tortevio.textfileadaptor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class Configuration {
	public static final byte DATAFILE = 0;
	public static final byte FLAGFILE = 1;
	public static final byte VARIABLELENGTHFORMAT = 0;
	public static final byte FIXEDLENGTHFORMAT = 1;
	public static final byte SCANMETHODLOCALDIRECTORY = 0;
	public static final byte SCANMETHODFTPSERVER = 1;
	
	private static Map<Integer, ConfigData> configDataMap = new HashMap<Integer, ConfigData>();
	private static ConfigData currentConfigData = null;
	
	public static ConfigData getCurrentConfigData(){
		return currentConfigData;
	}
	
	public static synchronized void setCurrentConfigDataToNext(){
		// Cleared first, so that when nothing is due or the map is empty, callers see null.
		currentConfigData = null;
		
		// Find the most urgent config data
		ConfigData bestCandidate = null;
		Long bestScanPriority = null;
		Date now = new Date(); 	
		for (Map.Entry<Integer, ConfigData> configDataEntry : configDataMap.entrySet()) {
			// An entry that has never been scanned wins at once with priority 0, whichever one the
			// HashMap iteration reaches first.
			if(configDataEntry.getValue().getLastScanDate() == null){
				// If Config Data has never been scanned
				bestCandidate = configDataEntry.getValue();
				bestScanPriority = 0L;
				break;
			}
			// Milliseconds until the tab is due: last scan plus scanInterval seconds, minus now. A
			// last scan at 100000, an interval of 10 and now at 115000 give -5000, so the tab is
			// five seconds overdue.
			long scanPriority = (configDataEntry.getValue().getLastScanDate().getTime()+(configDataEntry.getValue().getScanInterval()*1000)) - now.getTime();			
			if(bestScanPriority == null || scanPriority < bestScanPriority){
				bestScanPriority = scanPriority;
				bestCandidate = configDataEntry.getValue();
			}
		}
		
		// Only pick a config data whose scan is due
		if(bestCandidate != null && bestScanPriority <= 0){
			// Stamping the stored instance, not the clone, is what moves this tab back in the
			// queue on the next call.
			bestCandidate.setLastScanDate(now);
			currentConfigData = (ConfigData)bestCandidate.clone();
		}
	}
	
	public static synchronized void saveConfigData(ConfigData configData){
		configDataMap.put(configData.getTabId(), configData);
	}
	
	public static synchronized void removeConfigData(int tabId){
		configDataMap.remove(tabId);
	}
	
	public static synchronized void setConfigDataMap(Map<Integer, ConfigData> configDataMap){
		Configuration.configDataMap.clear();
		Configuration.configDataMap.putAll(configDataMap);
	}
	
	public static synchronized ConfigData getConfigData(int tabId){
		return configDataMap.get(tabId);
	}
	
	public static synchronized Map<Integer, String> getAllTextAdapters(){
		Map<Integer, String> textAdapters = new TreeMap<Integer, String>();
		for (Map.Entry<Integer, ConfigData> entry : configDataMap.entrySet()) {
			textAdapters.put(entry.getKey(), entry.getValue().getTabAlias());
		}
		return textAdapters;
	}
	
	private Configuration(){
		
	}
}
