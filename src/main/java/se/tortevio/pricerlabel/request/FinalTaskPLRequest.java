package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;

/**
 * Interface for running tasks at ack/open for a specific pl command
 */
public interface FinalTaskPLRequest {
    /**
     * Runs with the label's response. The status is the command state at that moment.
     */
    PLRequestTaskResult execute (QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException;
}
