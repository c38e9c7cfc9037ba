/*
 * Collects several items linked to one ESL barcode and model, each under an integer link order,
 * with per-order link properties in a parallel map. Both maps share keys because add writes the
 * same key to each, and the item read methods hand out immutable snapshots. The subcell is set
 * separately after construction.
 */
package se.tortevio.pricerlabel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.serverapi.ec.ConfigId;

public class MultiLink {
	private final Map<Integer, ValidItemId> itemIds = new HashMap<>();
	private final ValidESLBarcode barcode;
	private final ConfigId modelId;
	private final Map<Integer, LinkProperties> linkProperties = new HashMap<>();

	public MultiLink(ValidESLBarcode barcode, ConfigId modelId) {
		this.barcode = barcode;
		this.modelId = modelId;
	}

	public MultiLink(ValidESLBarcode barcode, ConfigId modelId, Map<Integer, ValidItemId> itemIds, Map<Integer, LinkProperties> linkProperties) {
		this.barcode = barcode;
		// putAll copies the entries, so later changes to the caller's maps don't reach this
		// object.
		this.itemIds.putAll(itemIds);
		this.modelId = modelId;
		this.linkProperties.putAll(linkProperties);
	}

	public void add(Integer linkOrder, ValidItemId itemId, LinkProperties linkProperties) {
		// A repeated link order replaces the earlier item and properties instead of adding a link.
		this.itemIds.put(linkOrder, itemId);
		this.linkProperties.put(linkOrder, linkProperties);
	}

	public Map<Integer, ValidItemId> getLinkOrder() {
		return new ImmutableMap.Builder<Integer, ValidItemId>().putAll(this.itemIds).build();
	}

	public Set<ValidItemId> getUniqueItemLinks() {
		// Items linked under several orders appear once: {1:A, 2:A, 3:B} gives {A, B}, while
		// numberOfLinks gives 3.
		return new ImmutableSet.Builder<ValidItemId>().addAll(this.itemIds.values()).build();
	}

	public int numberOfLinks() {
		return this.itemIds.size();
	}

	public Map<Integer, LinkProperties> getLinkProperties() {
		// Returns the live map, so changes made by callers alter this MultiLink.
		return this.linkProperties;
	}

	public String toString() {
		return "MultiLink(itemIds=" + this.itemIds + ", barcode=" + this.getBarcode() + ", linkProperties=" + this.getLinkProperties() + ")";
	}

	public ConfigId getModelId() {
		return this.modelId;
	}

	private Subcell subcell;

	public Subcell getSubcell() {
		return this.subcell;
	}

	public void setSubcell(Subcell subcell) {
		this.subcell = subcell;
	}

	public ValidESLBarcode getBarcode() {
		return this.barcode;
	}
}
