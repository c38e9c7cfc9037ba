/*
 * Declares the database operations for label images keyed by PricerlabelImageEntityPK, which
 * carries a raw barcode and a register. It can delete one key or all of a barcode, set a key's
 * type to Latest, read, check the type, and save a queue of images.
 */
package se.tortevio.pricerlabel.service;

import java.util.Map;
import java.util.Optional;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;

public interface PricerLabelImageDbService {

	void deleteImage(PricerlabelImageEntityPK id);

	void removeAllImages(ValidESLBarcode barcode);

	void moveImageFromProcessingToLatest(PricerlabelImageEntityPK id);

	Optional<byte[]> readLatestOKImage(PricerlabelImageEntityPK id);

	boolean imageExists(PricerlabelImageEntityPK id, DmImageType type);

	void writeImages(Map<PricerlabelImageEntityPK, PricerLabelImageServiceImpl.ImageInfo> queue);

}
