/*
 * Declares adding a label, given by its barcode, for submission to the cloud.
 */
package se.tortevio.esl.cloud;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface CloudLabelUpdateService {

	void addLabelForSubmission(ValidESLBarcode barcode);
}
