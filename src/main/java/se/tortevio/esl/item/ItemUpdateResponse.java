package se.tortevio.esl.item;

import lombok.Data;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;

/**
 * Only the ItemId constructor exists, so there is no no-argument constructor. The flags start
 * false and resultCode starts null until set.
 */
@Data
public class ItemUpdateResponse {

    /**
     * The itemId parameter
     *
     * @return The itemId parameter
     */
    public ItemId getItemId() {
        return itemId;
    }

    /**
     * This method is used to get update item
     *
     * @return The itemUpdated parameter
     */
    public boolean isItemUpdated() {
        return itemUpdated;
    }

    /**
     * This method is used to get Price update
     *
     * @return The priceUpdated parameter
     */
    public boolean isPriceUpdated() {
        return priceUpdated;
    }

    /**
     * The resultCode parameter
     *
     * @return The resultCode parameter
     */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Description : Method to set ItemId
     *
     * @param itemId The itemId parameter
     */
    public void setItemId(ItemId itemId) {
        this.itemId = itemId;
    }

    /**
     * Description : Method to set item update
     *
     * @param itemUpdated The itemUpdated parameter
     */
    public void setItemUpdated(boolean itemUpdated) {
        this.itemUpdated = itemUpdated;
    }

    /**
     * Description : Method to set Price update
     *
     * @param priceUpdated The priceUpdated parameter
     */
    public void setPriceUpdated(boolean priceUpdated) {
        this.priceUpdated = priceUpdated;
    }

    /**
     * Description : Method to set resultCode
     *
     * @param resultCode The resultCode parameter
     */
    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    private ItemId itemId;
    private boolean itemUpdated;
    private boolean priceUpdated;
    private ResultCode resultCode;

    /**
     * Constructor to set the itemId
     *
     * @param itemId The itemId parameter
     */
    public ItemUpdateResponse(ItemId itemId) {
        this.itemId = itemId;
    }

}
