/*
 * Carries what one data line yields: item property values keyed by id, an optional SIC list and a
 * status flag that starts true. DataFileParser forwards the record only while the flag is true.
 */
package se.tortevio.textfileadaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * The data present in one line of the data file
 *
 */
public class DataRecord {

	private Map<ItemPropertyId, String> itemPropertyValueMap = new HashMap<ItemPropertyId, String>();

	private List<String> sics;

	private boolean statusOK = true;

	public void createSicList() {
		if (sics == null) {
			sics = new ArrayList<String>();
		}
	}

	/**
	 * createSicList must be called first. Until then sics is null, and getSics returns null.
	 */
	public void addSic(String sic) {
		sics.add(sic);
	}

	public void addItemPropertyValue(ItemPropertyId itemPropertyId, String value) {
		// A repeated id overwrites the earlier value.
		itemPropertyValueMap.put(itemPropertyId, value);
	}

	public Map<ItemPropertyId, String> getItemPropertyValueMap() {
		return itemPropertyValueMap;
	}

	public List<String> getSics() {
		return sics;
	}

	public boolean isStatusOK() {
		return statusOK;
	}

	public void setStatusOK(boolean statusOK) {
		this.statusOK = statusOK;
	}

}
