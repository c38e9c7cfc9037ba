package se.tortevio.esl.item;

import lombok.Data;

/**
 * The explicit accessors below take the place of the ones Lombok would generate. That keeps the
 * price-implies-item rule in setPriceChanged.
 */
@Data
public class ItemUpdateInfo {
    private boolean isPriceChanged;
    private boolean isItemChanged;

    /**
     * Description : Method to set price is changed; a changed price also marks the item as changed
     *
     * @param isPriceChanged The isPriceChanged parameter
     */
    public void setPriceChanged(boolean isPriceChanged) {
        // A price change always marks the item as changed. Passing false leaves isItemChanged as
        // it was.
        if (isPriceChanged) {
            this.isItemChanged = true;
        }
        this.isPriceChanged = isPriceChanged;
    }

    /**
     * Description : Method to get priceChanged as true or false
     *
     * @return The isPriceChanged parameter
     */
    public boolean isPriceChanged() {
        return isPriceChanged;
    }

    /**
     * Description : Method to get whether item is changed
     *
     * @return The ItemChanged parameter
     */
    public boolean isItemChanged() {
        return isItemChanged;
    }

    /**
     * This can clear isItemChanged even while isPriceChanged stays true.
     */
    public void setItemChanged(boolean isItemChanged) {
        this.isItemChanged = isItemChanged;
    }
}
