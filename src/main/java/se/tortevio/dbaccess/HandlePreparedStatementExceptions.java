package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recovers a prepared statement after a lost link. It gets a fresh pooled connection, prepares the
 * same SQL again, rebinds the cached parameters and runs the statement again.
 */
public class HandlePreparedStatementExceptions {

	private static final Logger log = LogManager.getLogger(HandlePreparedStatementExceptions.class);

	// Various constants used to differentiate the kind of exceptions
	private static int SQL_FAILURE = -1; // Other than communication link
	// failure, another SQL failure

	private static int CONNECTION_CHANGED = -2; // Connection has been changed

	private static int COMM_FAILURE = -3; // Communication link fails

	private PreparedStatement stmt = null; //Prepared Statement which can be used to print sql
	private IConnection connection; //Connection wrapper of SQL connection.
	private String sql; //Query string of prepared statement
	/**
	 * -1 means not given; re-preparing then uses the plain prepareStatement(sql).
	 */
	private int resultSetType = -1; //Result set type
	private int resultSetConcurrency = -1; //Concurrency for result set
	/**
	 * With zero or less, a link failure runs no attempts and goes straight to shutdown.
	 */
	private int numRetryConnLost = 3; //number of connection establish retries
	private Vector<PreparedStatementData> queryParameters; //Query parameters vector

	public HandlePreparedStatementExceptions(PreparedStatement stmt, IConnection connection, String sql) {

		this.sql = sql;
		this.connection = connection;
		this.stmt = stmt;

	}

	/**
	 * Constructor to initialize prepared statement parameters
	 * @param stmt The prepared statement
	 * @param connection The connection wrapper
	 * @param sql Query string of prepared statement
	 * @param resultSetType Result set type.
	 * @param resultSetConcurrency Result set concurrency
	 */
	public HandlePreparedStatementExceptions(PreparedStatement stmt, IConnection connection, String sql, int resultSetType,
			int resultSetConcurrency) {

		this.stmt = stmt;
		this.connection = connection;
		this.sql = sql;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetType = resultSetType;

	}

	/**
	 * This method is used to handle the SQLException in PricerPreparedStatement execute method.
	 * If SQLException is due to Broken connection, it tries to reestablish the connection.
	 * The function returns when the statement has been successfully executed or 
	 * shuts down the server if it can't be executed after several retries.
	 *  <p>
	 * @param e The SQLException to be handled
	 * @return The execution status of the statement.
	 * @exception SQLException : If the exception, or one raised on retry, is not due to bad communication link.
	 */
	boolean handleExceptionInExecute(SQLException e) throws SQLException {
		boolean executionStatus = false;
		boolean statementExecuted = false;

		// Determines the type of error
		int errorType = determineCommunicationLinkFailure(e);

		// If link failure is due to other than Communication
		// link does not exist exception, it is thrown to original caller to handle it.

		if (errorType == SQL_FAILURE) {
			// Ordinary SQL errors go back to the caller unchanged and without retry.
			throw e;
		}

		log.error("E16074 : Exception has occured in execute of Prepared Statement" + stmt.toString());

		// In the event that prepreared statement encounters full communication link failure,
		// try to renew the complete link
		SQLException raisedException = null;

		// COMM_FAILURE replaces the connection first. CONNECTION_CHANGED keeps the current
		// connection and only prepares the statement again. errorType is updated after each failed
		// try, so the next try may switch mode.
		for (int j = 0; j < numRetryConnLost; j++) {
			log.error("E16075 : Trying to recreate connection, attempt number " + j + " " + stmt.toString());

			if (errorType == COMM_FAILURE) {
				Connection sqlConn = makeNewConnection();

				if (sqlConn == null) {
					// A failed reconnect still uses up one attempt.
					continue;
				}

				// Set the new connection
				connection.setConnection(sqlConn);
				connection.setAlive(true);
			}

			// Get an executable statement
			try {
				// stmt is replaced, so later log lines and retries use the new statement.
				stmt = getExecutableStatement();
				executionStatus = stmt.execute();

				log.debug("D16076 : Statement successfully executed for prepared statement after connection failure" + stmt.toString());
				statementExecuted = true;
				break;
			} catch (SQLException sqlException) {
				raisedException = sqlException;

				// check whether exception is reocurring due to lost link again
				if ((errorType = determineCommunicationLinkFailure(raisedException)) == SQL_FAILURE) {
					// A non-link error during a retry goes to the caller, and the remaining
					// attempts are skipped.
					throw raisedException;
				}

				raisedException = null;
			}
		}

		if (!statementExecuted) {
			log.error("E16077 : Fatal Error occured in database connection in execution of Prepared Statement " + stmt.toString() + " ");
			log.error("E16078 : Pricer Server is going to be shutdown");
			// Once every attempt has failed, the whole process exits with a failure status.
			System.exit(1);
		}

		return executionStatus;
	}

	/**
	 * This method determines the type of error occured
	 * based on error message and the exception stack trace elements
	 * @param e SQLException that needs to be analyzed.
	 * @return Error type
	 */
	private int determineCommunicationLinkFailure(SQLException e) {

		String errorMessage = e.getMessage();

		//First check for the communication link failure based on error message
		if (errorMessage != null &&
				(errorMessage.toUpperCase().indexOf("COMMUNICATION LINK FAILURE") >= 0 || errorMessage.toUpperCase().indexOf(
						"CONNECTION.CLOSE") >= 0)) {
			// The match ignores case and is checked before the exception type. A
			// ConnectionChangedException whose message mentions a link failure therefore counts as
			// COMM_FAILURE.
			return COMM_FAILURE;
		}

		if (e instanceof ConnectionChangedException) {
			return CONNECTION_CHANGED;
		}

		//If it fails, analyze the exception trace elements 
		StackTraceElement[] error = e.getStackTrace();
		for (int i = 0; i < error.length; i++) {
			// The fallback looks for frames from the driver's socket setup or IO creation.
			if (error[i] != null && (error[i].toString().indexOf("socketConnect") >= 0 || error[i].toString().indexOf("createNewIO") >= 0)) {
				return COMM_FAILURE;
			}
		}

		return SQL_FAILURE;
	}

	/**
	 * Gets an executable PreparedStatement for the current query with the re-added parameters
	 * @return An instance of PreparedStatement
	 * @exception SQLException : If any error occurs when preparing the prepared statement.
	 */
	private PreparedStatement getExecutableStatement() throws SQLException {
		PreparedStatement statement = null;

		// If result set info has been provided
		// add it to re-created PreparedStatement
		if (resultSetType >= 0 && resultSetConcurrency >= 0) {
			statement = connection.getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
		} else {
			statement = connection.getConnection().prepareStatement(sql);
		}

		// If parameter info has been provided,
		// add it to the re-created PreparedStatement
		if (queryParameters != null) {
			// Without cached parameters, the statement runs as prepared, with nothing bound.
			statement = addParameterValues(statement);
		}

		log.debug("D16079 : Statement after making new connection in Prepared Statement  " + statement.toString());

		return statement;

	}

	/**
	 * Add the parameters that have been cached previously to the PreparedStatement.
	 * Parameter index is important
	 * @param statement PreparedStatement for which the parameters are to be added
	 * @return A PreparedStatement with the parameters set
	 * @exception SQLException If any error occurs when adding the parameters
	 */
	private PreparedStatement addParameterValues(PreparedStatement statement) throws NumberFormatException, SQLException {
		// For each of the cached parameters, add it to the
		// PreparedStatement

		for (int i = 0; i < queryParameters.size(); i++) {
			PreparedStatementData preparedStatementData = queryParameters.get(i);

			// Each type code must match the stored value's class, or the cast throws
			// ClassCastException. Code 10 binds SQL NULL whatever the value. Code 11 and unknown
			// codes are skipped, leaving that position unset.
			switch (preparedStatementData.getType()) {
			case 1:
				statement.setInt(preparedStatementData.getPosition(), ((Integer) preparedStatementData.getValue()).intValue());
				break;
			case 2:
				statement.setString(preparedStatementData.getPosition(), (String) preparedStatementData.getValue());
				break;
			case 3:
				statement.setByte(preparedStatementData.getPosition(), ((Byte) preparedStatementData.getValue()).byteValue());
				break;
			case 4:
				statement.setDate(preparedStatementData.getPosition(), (Date) preparedStatementData.getValue());
				break;
			case 5:
				statement.setLong(preparedStatementData.getPosition(), ((Long) preparedStatementData.getValue()).longValue());
				break;
			case 6:
				statement.setShort(preparedStatementData.getPosition(), ((Short) preparedStatementData.getValue()).shortValue());
				break;
			case 7:
				statement.setFloat(preparedStatementData.getPosition(), ((Float) preparedStatementData.getValue()).floatValue());
				break;
			case 8:
				statement.setBoolean(preparedStatementData.getPosition(), ((Boolean) preparedStatementData.getValue()).booleanValue());
				break;
			case 9:
				statement.setTimestamp(preparedStatementData.getPosition(), (Timestamp) preparedStatementData.getValue());
				break;
			case 10:
				statement.setNull(preparedStatementData.getPosition(), Types.NULL);
				break;
			case 12:
				statement.setBytes(preparedStatementData.getPosition(), (byte[]) preparedStatementData.getValue());
				break;
			case 13:
				statement.setObject(preparedStatementData.getPosition(), preparedStatementData.getValue());
				break;
			default:
				break;
			}
		}
		return statement;
	}

	/**
	 * This method is used to handle the SQLException in PricerPreparedStatement executeQuery method.
	 * If SQLException is due to Broken connection, it tries to reestablish the connection.
	 * The function returns when the statement has been successfully executed or 
	 * shuts down the server if it can't be executed after several retries.
	 *  <p>
	 * @param e The SQLException to be handled
	 * @return The ResultSet of the statement.
	 * @exception SQLException : If the exception, or one raised on retry, is not due to bad communication link.
	 */
	ResultSet handleExceptionInExecuteQuery(SQLException e) throws SQLException {
		// This follows the same recovery rules as handleExceptionInExecute, but returns the new
		// ResultSet.
		ResultSet resultSet = null;
		boolean statementExecuted = false;

		// Determines the type of error
		int errorType = determineCommunicationLinkFailure(e);

		// If link failure is due to other than Communication
		// link does not exist exception, it is thrown to original caller to handle it.

		if (errorType == SQL_FAILURE) {
			throw e;
		}

		log.error("E16080 : Exception has occured in execute query of Prepared Statement" + stmt.toString());

		// In the event that prepreared statement encounters full communication link failure,
		// try to renew the complete link
		SQLException raisedException = null;
		for (int j = 0; j < numRetryConnLost; j++) {
			log.error("E16081 : Trying to recreate connection, attempt number " + j + " " + stmt.toString());
			if (errorType == COMM_FAILURE) {
				Connection sqlConn = makeNewConnection();

				if (sqlConn == null) {
					continue;
				}

				// Set the new connection
				connection.setConnection(sqlConn);
				connection.setAlive(true);
			}

			// Get an executable statement
			try {
				stmt = getExecutableStatement();
				resultSet = stmt.executeQuery();

				log.debug("D16082 : Statement successfully executed for prepared statement after connection failure" + stmt.toString());
				statementExecuted = true;
				break;
			} catch (SQLException sqlException) {
				raisedException = sqlException;
				log.error("E16734 : Exception: " + sqlException.getMessage(), sqlException);
				// check whether exception is reocurring due to lost link again
				if ((errorType = determineCommunicationLinkFailure(raisedException)) == SQL_FAILURE) {
					throw raisedException;
				}
				raisedException = null;
			}
		}

		if (!statementExecuted) {
			log.error("E16083 : Fatal Error occured in database connection in execution of Prepared Statement " + stmt.toString() + " ");
			log.error("E16084 : Pricer Server is going to be shutdown");
			System.exit(1);
		}

		return resultSet;
	}

	/**
	 * This method is used to handle the SQLException in PricerPreparedStatement executeUpdate method.
	 * If SQLException is due to Broken connection, it tries to reestablish the connection.
	 * The function returns when the statement has been successfully executed or 
	 * shuts down the server if it can't be executed after several retries.
	 * <p>
	 * @param e The SQLException to be handled
	 * @return The update count of the statement.
	 * @exception SQLException : If the exception, or one raised on retry, is not due to bad communication link.
	 */
	int handleExceptionInExecuteUpdate(SQLException e) throws SQLException {

		// This follows the same recovery rules as handleExceptionInExecute, but returns the update
		// count.
		int executionStatus = 0;

		boolean statementExecuted = false;

		// Determines the type of error
		int errorType = determineCommunicationLinkFailure(e);

		// If link failure is due to other than Communication
		// link does not exist exception, it is thrown to original caller to handle it.

		if (errorType == SQL_FAILURE) {
			throw e;
		}

		log.error("E16085 : Exception has occured in execute update of Prepared Statement" + stmt.toString());

		// In the event that prepreared statement encounters full communication link failure,
		// try to renew the complete link

		SQLException raisedException = null;

		for (int j = 0; j < numRetryConnLost; j++) {

			log.error("E16086 : Trying to recreate connection, attempt number " + j + " " + stmt.toString());
			if (errorType == COMM_FAILURE) {

				Connection sqlConn = makeNewConnection();

				if (sqlConn == null) {
					continue;
				}

				// Set the new connection

				connection.setConnection(sqlConn);
				connection.setAlive(true);

			}
			// Get an executable statement

			try {
				stmt = getExecutableStatement();
				executionStatus = stmt.executeUpdate();

				log.debug("D16087 : Statement successfully executed for prepared statement after connection failure" + stmt.toString());
				statementExecuted = true;

				break;
			} catch (SQLException sqlException) {
				raisedException = sqlException;
				// check whether exception is reocurring due to lost link again
				if ((errorType = determineCommunicationLinkFailure(raisedException)) == SQL_FAILURE) {
					throw raisedException;
				}

				raisedException = null;
			}
		}

		if (!statementExecuted) {
			log.error("E16088 : Fatal Error occured in database connection in execution of Prepared Statement " + stmt.toString() + " ");
			log.error("E16089 : Pricer Server is going to be shutdown");
			System.exit(1);
		}

		return executionStatus;
	}

	/**
	 * This method makes a new sql connection in the event of communication link failure
	 * @return A valid SQL connection, or null if it could not be created.
	 */
	private Connection makeNewConnection() {
		Connection conn = null;
		try {
			// There is a 500 ms pause before each reconnect. Any failure, including an interrupt,
			// yields null.
			Thread.sleep(500);
			// The old connection goes back to the pool first, so its slot can serve the new
			// request.
			connection.freeConnection(); // close and return current connection to pool
			conn = DBConnectionManager.getSingleton().getConnection();
			log.debug("D16090 : New Connection is made in prepared statement");
		} catch (Exception e) {
			conn = null;
		}
		return conn;
	}

	/**
	 * Sets the number of reconnection attempts when the connection is lost.
	 */
	void setNumRetryConnLost(int numRetryConnLost) {
		this.numRetryConnLost = numRetryConnLost;
	}

	/*
	 * Method to set the vector which contains the parameters values in Prepared Statement.
	 */
	public void setQueryParameters(Vector<PreparedStatementData> queryParameters) {
		// The vector is kept by reference, so later changes by the caller show up in a retry.
		this.queryParameters = queryParameters;
	}

}
