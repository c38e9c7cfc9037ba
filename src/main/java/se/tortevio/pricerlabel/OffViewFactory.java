package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.ESLView;

/**
 * Generates ESLView off view for a specified ESL.
 */
public interface OffViewFactory {
	/**
	 * Builds the view shown when the given label is switched off.
	 */
	ESLView generateOffView(ValidESLBarcode validBarcode);
}
