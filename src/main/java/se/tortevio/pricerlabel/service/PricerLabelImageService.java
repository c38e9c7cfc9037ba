/*
 * One check: whether an image of a given DmImageType exists for a barcode at a given register.
 */
package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * The images last sent to dot matrix labels.
 */
public interface PricerLabelImageService {

	boolean imageExists(ValidESLBarcode barcode, int register, DmImageType type);
}
