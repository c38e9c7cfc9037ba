package se.tortevio.pricerlabel.service;

import java.awt.image.BufferedImage;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 *
 * Any thread that has a lock on ESL is at any time allowed to call this service.
 *
 * The meaning of read lock on label is marked (PL1).
 *
 */
public interface PricerLabelImageServiceInternal extends PricerLabelImageService {


	/**
	 * Queues the image as UnderProcessing and deletes any stored row for this register. It becomes
	 * readable through readLatestOKImage only after moveImageFromProcessingToLatest.
	 */
	void writeImage(ValidESLBarcode barcode, int register, BufferedImage image);


	/**
	 * Remove all images for this PL.
	 * Blocks until no write OP is in progress and no new one can start.
	 */
	void removeAllImages(ValidESLBarcode barcode);

	/**
	 * Only used internal when an image update is OK.
	 */
	void moveImageFromProcessingToLatest(ValidESLBarcode barcode, int register);

	/**
	 * This should be used to possible read real latest image  (PL1).
	 *
	 * Return a stored last displayed image in DB or null if non exist.
	 */
	BufferedImage readLatestOKImage(ValidESLBarcode barcode, int register);



	/**
	 * Persiste images in cache to db.
	 */
	void saveCache();



}
