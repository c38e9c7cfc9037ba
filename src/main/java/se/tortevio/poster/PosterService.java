/*
 * Declares poster handling. Templates are read by name or loaded by id, and deleting a template
 * reports its result as a boolean. PLFT requests are queued for transmission and responses are
 * sent back. Posters are registered and unregistered by barcode, and a poster's items are listed
 * from a plain ESLBarcode.
 */
package se.tortevio.poster;

import java.util.List;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public interface PosterService {

	PosterTemplate getPosterTemplateConfiguration(String templateName);

	PosterTemplateBase loadPosterTemplate(int templateId);

	boolean deletePosterTemplate(int templateId);

	/**
	 * Declares TransmissionRequestAddException for a request that cannot be added.
	 */
	void addForTransmission(PLFTRequest plftRequest) throws TransmissionRequestAddException;

	void sendResponse(PLFTResponse response);

	void registerPoster(ValidESLBarcode barcode);

	void unregisterPoster(ValidESLBarcode barcode);

	List<PosterItem> getPosterItems(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException;
}
