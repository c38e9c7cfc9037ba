/*
 * Recovers plain JDBC statement execution after a connection-related SQLException. Each of the
 * three handle methods classifies the exception and rethrows it unchanged when it is an ordinary
 * SQL error. Otherwise it retries the same query up to iNumRetryConnLost times, reconnecting
 * through DBConnectionManager when the link itself failed and building a fresh Statement on the
 * IConnection before each attempt. The IConnection and the oStatement field are shared state: a
 * reconnect swaps the IConnection's underlying Connection, and each attempt replaces oStatement.
 * If no attempt succeeds, the process exits with status 1 instead of returning.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HandleStatementExceptions {
	
	private static final Logger log = LogManager.getLogger(HandleStatementExceptions.class);

	/**
	 * Classification codes returned by determineCommunicationLinkFailure; they are only compared
	 * for equality, so their negative values carry no further meaning.
	 */
	private static int SQL_FAILURE = -1;
	private static int CONNECTION_CHANGED = -2;
	private static int COMM_FAILURE = -3;
	
	IConnection oConnection;
	Statement oStatement;
	/**
	 * A value of -1 in either result set field, as the two-argument constructor leaves it, makes
	 * getExecutableStatement call createStatement() without type or concurrency.
	 */
	int resultSetType = -1;
	int resultSetConcurrency = -1;
	/**
	 * Attempts per failure; setNumRetryConnectionLost overrides it, and a value of zero or less
	 * skips the loop entirely, so the method goes straight to the exit path.
	 */
	int iNumRetryConnLost = 3; //default	

	public HandleStatementExceptions(Statement in_oStatement, IConnection in_oConnection) {

		oConnection = in_oConnection;
		oStatement = in_oStatement;

	}

	public HandleStatementExceptions(Statement in_oStatement, IConnection in_oConnection, int in_resultSetType, int in_resultSetConcurrency) {

		oStatement = in_oStatement;
		oConnection = in_oConnection;
		resultSetType = in_resultSetType;
		resultSetConcurrency = in_resultSetConcurrency;
	}
	
	/**
	 * Returns the value Statement.execute gave on the retry that succeeded, which is true when its
	 * first result is a ResultSet.
	 */
	boolean handleExceptionInExecute(SQLException oSQLException,String sQuery) throws SQLException {
		boolean bExecutionFailed = false;
		boolean bStatementExecuted = false;

		int iErrType = determineCommunicationLinkFailure(oSQLException);

		// Ordinary SQL errors, such as a syntax error, go back to the caller untouched; only
		// COMM_FAILURE and CONNECTION_CHANGED enter the retry loop.
		if (iErrType == SQL_FAILURE) {

			throw oSQLException;
		}
		
		log.error("E16091 : Exception has occured in execute of Statement" +    oStatement.toString());
		SQLException exceptionWhileRetrying = null;

		for (int idx = 0; idx < iNumRetryConnLost; idx++) {
			log.error("E16092 : Trying to recreate connection, attempt number " +idx + " "   + oStatement.toString());

			// A CONNECTION_CHANGED error keeps the current connection and only rebuilds the
			// statement, while a link failure replaces the connection first. With three retries,
			// if makeNewConnection returns null on attempts 0 and 1, attempt 2 is the last chance
			// to obtain a connection and run the query.
			if (iErrType == COMM_FAILURE) {
				
				Connection oConn = makeNewConnection();
				
				// Skipping here still uses up one of the attempts.
				if (oConn == null)
					continue;
				oConnection.setConnection(oConn);
				oConnection.setAlive(true);
			}

			try {
				// The statement from before the failure is not reused; the new one is stored in
				// the field, so later log lines and later calls use it.
				oStatement = getExecutableStatement();

				bExecutionFailed = oStatement.execute(sQuery);
				log.debug("D16093 : Statement successfully executed for statement after connection failure"	+ oStatement.toString());
				bStatementExecuted = true;
				break;
			} catch (SQLException ex) {
				exceptionWhileRetrying = ex;

				// Reclassifying lets the next attempt react to the newest error: a
				// CONNECTION_CHANGED retry that hits a link failure reconnects on the following
				// pass, while a plain SQL error ends the retries by being thrown.
				iErrType = determineCommunicationLinkFailure(exceptionWhileRetrying);

				if (iErrType == SQL_FAILURE) {
					throw exceptionWhileRetrying;
				}
				exceptionWhileRetrying = null;
				continue;
			} 
		} 								

		if (!bStatementExecuted) {
			// Once every attempt has failed, the JVM exits with a failure status, so this method never
			// returns normally on that path.
			log.error("E16094 : Fatal Error occured in database connection in execution of Statement " +  oStatement.toString() + " ");
			log.error("E16095 : Pricer Server is going to be shutdown");
			System.exit(1);			
		}
		
		return bExecutionFailed;
	}
	
	/**
	 * Same retry scheme as handleExceptionInExecute, returning the ResultSet that executeQuery
	 * produced on the rebuilt statement.
	 */
	ResultSet handleExceptionInExecuteQuery(SQLException oSQLException,String sQuery) throws SQLException {
		ResultSet oResultSet = null;
		boolean bStatementExecuted = false;

		int iErrType = determineCommunicationLinkFailure(oSQLException);

		if (iErrType == SQL_FAILURE) {

			throw oSQLException;
		}
		
		log.error("E16096 : Exception has occured in execute query of Statement" +  oStatement.toString());
		SQLException exceptionWhileRetrying = null;

		for (int idx = 0; idx < iNumRetryConnLost; idx++) {
			log.error("E16097 : Trying to recreate connection, attempt number " +idx + " "   +  oStatement.toString());

			if (iErrType == COMM_FAILURE) {
				
				Connection oConn = makeNewConnection();
				
				if (oConn == null)
					continue;
				oConnection.setConnection(oConn);
				oConnection.setAlive(true);
			}

			try {
				oStatement = getExecutableStatement();

				oResultSet = oStatement.executeQuery(sQuery);
				
				log.debug("D16098 : Statement successfully executed for statement after connection failure"	+  oStatement.toString());
				bStatementExecuted = true;
				break;
			} catch (SQLException ex) {
				exceptionWhileRetrying = ex;

				iErrType = determineCommunicationLinkFailure(exceptionWhileRetrying);

				if (iErrType == SQL_FAILURE) {
					throw exceptionWhileRetrying;
				}
				exceptionWhileRetrying = null;
				continue;
			} 
		} 								

		if (!bStatementExecuted) {
			log.error("E16099 : Fatal Error occured in database Connection in execution of Statement" +   oStatement.toString() + " ");
			log.error("E16100 : Pricer Server is going to be shutdown");
			System.exit(1);			
		}
		
		return oResultSet;
	}
	
	/**
	 * The checks run in a fixed order, so the message text wins over the exception type: a
	 * ConnectionChangedException whose message contains "Connection.close" counts as COMM_FAILURE.
	 * The message test ignores case, so "communication link failure" matches after toUpperCase.
	 */
	private int determineCommunicationLinkFailure(SQLException oSQLException) {
		
		String sErrorMessage = oSQLException.getMessage();

		if (sErrorMessage != null) {
			if ((sErrorMessage.toUpperCase().indexOf("COMMUNICATION LINK FAILURE") >= 0) || (sErrorMessage.toUpperCase().indexOf("CONNECTION.CLOSE") >=0)){
				return COMM_FAILURE;			
			}
		}
		
		if (oSQLException instanceof ConnectionChangedException) {			
			return CONNECTION_CHANGED;
		}

		boolean isCommFailure = false;
		// When the message tells nothing, the stack frames are searched for socketConnect or
		// createNewIO, and one matching frame is enough to count as a link failure.
		StackTraceElement[] oSTE = oSQLException.getStackTrace();

		for (int idx = 0; idx < oSTE.length; idx++) {

			if (oSTE[idx] == null)
				continue;

			String strSTE = oSTE[idx].toString();

			if ((strSTE.indexOf("socketConnect") >= 0) || ((strSTE.indexOf("createNewIO") >= 0))) {
										
				isCommFailure = true;
				break;
			}
		}

		if (isCommFailure) {
			return COMM_FAILURE;			
		}
		
		return SQL_FAILURE;
	}
	
	/**
	 * Same retry scheme again, returning the row count from the executeUpdate call that succeeded.
	 */
	int handleExceptionInExecuteUpdate(SQLException oSQLException,String sQuery) throws SQLException {
		
		int iExecuteUpdateStatus = 0;
		
		boolean bStatementExecuted = false;
		
		int iErrType = determineCommunicationLinkFailure(oSQLException);
		
		if (iErrType == SQL_FAILURE) {
			
			throw oSQLException;
		}
		
		log.error("E16101 : Exception has occured in execute update of Statement" +  oStatement.toString());
		SQLException exceptionWhileRetrying = null;
		
		for (int idx = 0; idx < iNumRetryConnLost ; idx++) {
			
			log.error("E16102 : Trying to recreate connection, attempt number " +idx + " "  + oStatement.toString());

			if (iErrType == COMM_FAILURE) {
								
				Connection oConn = makeNewConnection();

				if (oConn == null)
					continue; //retry in connection failed

				oConnection.setConnection(oConn);
				oConnection.setAlive(true);
			}
			
			try {
				
				oStatement = getExecutableStatement();

				iExecuteUpdateStatus = oStatement.executeUpdate(sQuery);
				
				log.debug("D16103 : Statement successfully executed for statement after connection failure"	+  oStatement.toString());
				bStatementExecuted = true;
				break;
				
			} catch (SQLException ex) {
				
				exceptionWhileRetrying = ex;
							
				iErrType = determineCommunicationLinkFailure(exceptionWhileRetrying);
				
				if (iErrType == SQL_FAILURE) {
					throw exceptionWhileRetrying;
				}
				
				exceptionWhileRetrying = null;
				continue;
			} 
		
                } 
                    								
		if (!bStatementExecuted) {
			
			log.error("E16104 : Fatal Error occured in database connection in execution of Statement" +  oStatement.toString());
			log.error("E16105 : Pricer Server is going to be shutdown");
			
			System.exit(1);			
			
		}
		
		return iExecuteUpdateStatus;
		
	}
	
	/**
	 * Waits 500 ms, hands the old connection back through freeConnection and takes another from
	 * the DBConnectionManager singleton. Any exception, including an interrupted sleep or a failed
	 * free, yields null, which the callers treat as a lost attempt.
	 */
	private Connection makeNewConnection() throws SQLException {
				
		Connection oConn = null;
		try {
			Thread.sleep(500);

			oConnection.freeConnection();
			oConn = DBConnectionManager.getSingleton().getConnection();
			log.debug("D16106 : New Connection is made in  statement");
		} catch (Exception e) { //ignore the exception

			oConn = null;
		}

		return oConn;
	}
	
	/**
	 * Builds the statement from whatever Connection the IConnection holds at this moment, so it
	 * has to run after any setConnection made in the caller's loop.
	 */
	private Statement getExecutableStatement() throws SQLException {
		
		Statement oStatement = null;

		if ((resultSetType >= 0) && (resultSetConcurrency >= 0)) {
			
			oStatement = this.oConnection.getConnection().createStatement(resultSetType, resultSetConcurrency);
			
		} else {
			oStatement = this.oConnection.getConnection().createStatement();
		}

		log.debug("D16107 : Statement after making new connection in Statement  " +oStatement.toString());
		return oStatement;
	}
	
	/**
	 * Changes the attempt count used by all three handle methods from their next call on.
	 */
	void setNumRetryConnectionLost(int numRetryConnectionLost) {
		this.iNumRetryConnLost = numRetryConnectionLost;
	}
}
