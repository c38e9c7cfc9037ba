/*
 * Holds an image with its image information and two flags, compressed and
 * minimalImageWithNoActualChanges; Lombok @Value makes the fields private and final with getters,
 * while @NonFinal leaves the class open to subclasses.
 */
package se.tortevio.plframetransmission;

import java.beans.ConstructorProperties;

import lombok.Value;
import lombok.experimental.NonFinal;

import se.tortevio.framecodec.dmdata.factories.ImageInformation;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;

@Value
@NonFinal
public class ImageTransmissionInfo {
	ImageInformation info;
	BitArrayImage image;
	boolean compressed;
	boolean minimalImageWithNoActualChanges;
	/**
	 * Names the constructor arguments so bean tools can map properties onto them.
	 */
	@ConstructorProperties({"info", "image", "compressed", "minimalImageWithNoActualChanges"})
	public ImageTransmissionInfo(final ImageInformation info, final BitArrayImage image, final boolean compressed,
			final boolean minimalImageWithNoActualChanges) {
		super();
		this.info = info;
		this.image = image;
		this.compressed = compressed;
		this.minimalImageWithNoActualChanges = minimalImageWithNoActualChanges;
	}
}
