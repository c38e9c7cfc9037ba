/*
 * Holds one link of an ESL barcode to an item id, a model config id, a link order and a visibility
 * flag, all fixed at construction. Only the subcell id can change later, through its setter, and
 * it stays null until that setter runs.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.serverapi.ec.ConfigId;

public class Link {
	
	private final ValidItemId validItemId;
	private final ConfigId modelId;
	private final ValidESLBarcode barcode;
	private final int linkOrder;
	private final boolean visible;

	public Link(ValidESLBarcode barcode, ValidItemId itemId, ConfigId modelId, int linkOrder, boolean visible) {
		this.barcode = barcode;
		this.validItemId = itemId;
		this.modelId = modelId;
		this.linkOrder = linkOrder;
		this.visible = visible;
	}

	@Override
	public String toString() {
		// Prints neither the model id nor the subcell id, so links that differ only in those print
		// alike.
		return "Link(validItemId=" + this.getValidItemId() + ", barcode=" + this.getBarcode() + ", linkOrder=" + this.getLinkOrder() + ", visible=" + this.isVisible() + ")";
	}

	public ValidItemId getValidItemId() {
		return this.validItemId;
	}

	public ConfigId getModelId() {
		return this.modelId;
	}

	private String subcellId;

	public void setSubcellId(String subcellId) {
		this.subcellId = subcellId;
	}

	public String getSubcellId() {
		return this.subcellId;
	}

	public ValidESLBarcode getBarcode() {
		return this.barcode;
	}

	public int getLinkOrder() {
		return this.linkOrder;
	}

	public boolean isVisible() {
		return this.visible;
	}
}
