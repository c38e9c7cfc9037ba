package se.tortevio.item;

import se.tortevio.esl.item.exception.ItemException;

/**
 * 
 * Class is The exception class for exception invalid item barcode
 * 
 */
public class InvalidItemBarcodeException extends ItemException {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible while the class shape stays
     * the same.
     */
    private static final long serialVersionUID = 1L;

    public InvalidItemBarcodeException(String szMessage) {
        super(szMessage);
    }
}
