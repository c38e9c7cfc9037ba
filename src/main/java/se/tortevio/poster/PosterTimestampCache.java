/*
 * Process-wide static store of per-poster config, item and last-contact times and per-template
 * change times. The maps are concurrent, so different threads can update and read them without
 * extra locking.
 */
package se.tortevio.poster;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public class PosterTimestampCache {

	private static final Map<ValidESLBarcode,Long> timestampConfigChange = new ConcurrentHashMap<>();
	private static final Map<ValidESLBarcode,Long> timestampItemChange = new ConcurrentHashMap<>();
	private static final Map<Integer,Long> timestampTemplateChange = new ConcurrentHashMap<>();
	/**
	 * Read by PosterStatusThread; ConcurrentHashMap rejects null keys and values, so a null date
	 * or barcode here throws.
	 */
	private static final Map<ValidESLBarcode,Date> timestampLastContact = new ConcurrentHashMap<>();
	
	static public void updateConfigChangeTimestamp(ValidESLBarcode posterId){
		timestampConfigChange.put(posterId, (new Date()).getTime());
	}
	
	static public void updateLastContact(ValidESLBarcode posterId, Date lastContact){
		timestampLastContact.put(posterId,lastContact);
	}
	
	static public void updateItemChangeTimestamp(ValidESLBarcode posterId){
		timestampItemChange.put(posterId, (new Date()).getTime());
	}
	
	static public void updateTemplateChangeTimestamp(Integer templateId) {
		timestampTemplateChange.put(templateId, (new Date()).getTime());
	}
	
	/**
	 * An unknown barcode gives the epoch, which PosterStatusThread treats as contact too long ago.
	 */
	static public Date getLastContact(ValidESLBarcode barcode){
		Date lastContact = timestampLastContact.get(barcode);
		if(lastContact==null){
			return new Date(0);
		}
		return lastContact;
	}

	/**
	 * No recorded change means false; otherwise the change must be strictly later, so a change at
	 * 1000 checked since 1000 gives false.
	 */
	static public boolean isConfigChanged(ValidESLBarcode posterId, long sinceTime){
		Long lastChange= timestampConfigChange.get(posterId);
		if(lastChange==null){
			return false;
		}
		return lastChange>sinceTime;
	}
	
	/**
	 * Same rule as isConfigChanged, for item changes recorded when a transmission is added.
	 */
	static public boolean isItemsChanged(ValidESLBarcode posterId, long sinceTime){
		Long lastChange= timestampItemChange.get(posterId);
		if(lastChange==null){
			return false;
		}
		return lastChange>sinceTime;
	}
	
	static public boolean isTemplateChanged(Integer templateId, long sinceTime) {
		Long lastChange = timestampTemplateChange.get(templateId);
		if (lastChange == null) {
			return false;
		}
		return lastChange > sinceTime;
	}
}
