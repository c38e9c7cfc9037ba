/*
 * Extends the poster configuration service with reads. One configuration can be read by a
 * ValidESLBarcode, or by a plain ESLBarcode, which declares the barcode and device type
 * exceptions. All of them can also be read as a list.
 */
package se.tortevio.poster;

import java.util.List;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.esl.type.UnknownDeviceTypeException;

public interface PosterConfigurationServiceInternal extends PosterConfigurationService {

	PosterConfiguration getPosterConfiguration(ValidESLBarcode hwid);

	PosterConfiguration getPosterConfiguration(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException;

	List<PosterConfiguration> getAllPosterConfigurations();
}
