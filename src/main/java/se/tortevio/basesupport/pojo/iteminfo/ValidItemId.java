/*
 * Carries the master item id and, when given, the SIC it was resolved from. Equality and hashing
 * use only the master id.
 */
package se.tortevio.basesupport.pojo.iteminfo;

/**
 * An item id resolved against the SICs: the master id is the id of the item in the item table,
 * the SIC is the store item code it was given by, or null when it was given by its item id.
 */
public class ValidItemId extends ItemId {

	private static final long serialVersionUID = 1L;

	private final String masterId;
	private final String sic;

	public ValidItemId(String itemId) {
		this(itemId, null);
	}

	public ValidItemId(String masterId, String sic) {
		// The inherited item id is the SIC when there is one, so getItemId and toString return
		// what the client used. Example: masterId M1 with sic S1 gives S1.
		super(sic == null ? masterId : sic);
		this.masterId = masterId;
		this.sic = sic;
	}

	public ValidItemId(ItemId itemId) {
		// A plain ItemId becomes its own master id with no SIC; a ValidItemId has its two fields
		// copied.
		this(itemId instanceof ValidItemId ? ((ValidItemId) itemId).getMasterId() : itemId.getItemId(),
				itemId instanceof ValidItemId ? ((ValidItemId) itemId).getSic() : null);
	}

	public String getMasterId() {
		return masterId;
	}

	public String getSic() {
		return sic;
	}

	@Override
	public int hashCode() {
		return masterId == null ? 0 : masterId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ValidItemId)) {
			return false;
		}
		String other = ((ValidItemId) obj).masterId;
		return masterId == null ? other == null : masterId.equals(other);
	}
}
