/*
 * getNof gives the count for a subset, and getSubset a Limit-bounded list of its barcodes, with a
 * flag for including IR keys.
 */
package se.tortevio.pricerlabel;

import java.util.List;

import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Counts and lists the labels of a subset.
 */
public interface ESLSubsetService {

	int getNof(ESLSubset subset);

	List<ValidESLBarcode> getSubset(Limit limit, ESLSubset subset, boolean includeIRKey);
}
