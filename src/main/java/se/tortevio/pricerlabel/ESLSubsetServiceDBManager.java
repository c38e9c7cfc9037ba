package se.tortevio.pricerlabel;

import java.sql.SQLException;
import java.util.List;

import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Raw database queries for ESL subsets. SQLException is passed on to the caller unwrapped.
 */
public interface ESLSubsetServiceDBManager {
    /**
     * Get number of ESLs in the database filtered by the ESLSubset.
     */
    int getNof(ESLSubset subset, boolean includeIRKey) throws SQLException;

    /**
     * Gets the barcodes of the ESLs in the subset, within the limit if one is given.
     */
    List<ValidESLBarcode> getSubset(Limit limit, ESLSubset subset, boolean includeIRKey) throws SQLException;
}
