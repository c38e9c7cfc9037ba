/*
 * A single method that gets the QueryExecutor, the request and a PLRequestWaiterer, and returns a
 * PLRequestTaskResult; any SQLException passes to the caller.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

/**
 * A task run in the database transaction before a request is processed.
 */
public interface InitalTaskPLRequest {
    PLRequestTaskResult execute (QueryExecutor qe, PLRequest plRequest, PLRequestWaiterer plRequestWaiterer) throws SQLException;
}
