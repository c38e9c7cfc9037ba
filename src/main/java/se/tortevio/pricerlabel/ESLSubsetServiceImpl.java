/*
 * Service layer over the subset database manager. It forwards counts and barcode lookups, and it
 * turns checked SQLExceptions into logged PricerRuntimeExceptions so that callers need no SQL
 * handling.
 */
package se.tortevio.pricerlabel;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Service("ESLSubsetService")
public class ESLSubsetServiceImpl implements ESLSubsetServiceInternal {

    private static final Logger log = LogManager.getLogger(ESLSubsetServiceImpl.class);

    private final ESLSubsetServiceDBManager dbMgr;

    @Autowired
    public ESLSubsetServiceImpl(ESLSubsetServiceDBManager dbMgr) {
        this.dbMgr = dbMgr;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getNof(ESLSubset subset) {
        try {
            // IR keys are always excluded from this count, because false is passed and this method
            // has no parameter to change that.
            return dbMgr.getNof(subset, false);
        } catch (SQLException e) {
            log.error("E44013 : SQL error: " + e.getMessage(), e);
            // The SQLException is kept as the cause, and its message is repeated in the new
            // exception.
            throw new PricerRuntimeException("SQL error: " + e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<ValidESLBarcode> getSubset(Limit limit, ESLSubset subset, boolean includeIRKey) {
        // A null subset is rejected before the database manager is called, since building the
        // query reads fragments from the subset.
        if (subset == null) {
            log.error("L66022 : Subset must be specified");
            throw new IllegalArgumentException("Subset must be specified");
        }

        try {
            return dbMgr.getSubset(limit, subset, includeIRKey);
        } catch (SQLException e) {
            log.error("E44015 : SQL error: " + e.getMessage(), e);
            throw new PricerRuntimeException("SQL error: " + e.getMessage(), e);
        }
    }

}
