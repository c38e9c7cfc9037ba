/*
 * Wraps a JDBC PreparedStatement behind IPreparedStatement and records most parameter values set
 * on it, so that a HandlePreparedStatementExceptions helper can take over after a failed execute,
 * executeQuery or executeUpdate. Each recording setter forwards to the wrapped statement and then
 * appends a PreparedStatementData entry holding the parameter index, a numeric type code and the
 * value. The three parameterless execute methods give the recorded list to the helper before
 * passing it the exception. The other methods go straight to the wrapped statement. The retry
 * count is read from DBConfigController at construction.
 */
package se.tortevio.dbaccess;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

public class PricerPreparedStatement implements IPreparedStatement {
    PreparedStatement  stmt = null;
	IConnection connection;
	int resultSetType = -1;
	int resultSetConcurrency = -1;
	
	HandlePreparedStatementExceptions oHNSE;
	
	//Vector which stores all parameters set to this Prepared Statement
	Vector< PreparedStatementData > oVector = new Vector<PreparedStatementData>();

	public PricerPreparedStatement(PreparedStatement stmt, IConnection conn, String sQuery) {
		this.stmt = stmt;
		this.connection = conn;
		
		oHNSE = new HandlePreparedStatementExceptions(stmt, connection, sQuery);
		int iRetry = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseParameters().getNumRetryConnLost();
		oHNSE.setNumRetryConnLost(iRetry);
	}

	public PricerPreparedStatement(PreparedStatement stmt, IConnection conn, String sQuery,int resultSetType, int resultSetConcurrency) {
		
		this.stmt = stmt;		this.connection = conn;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetType = resultSetType;
		
        oHNSE = new HandlePreparedStatementExceptions(stmt, connection, sQuery, resultSetType, resultSetConcurrency);
		int iRetry = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseParameters().getNumRetryConnLost();
		oHNSE.setNumRetryConnLost(iRetry);		
		// Only this constructor passes the Vector right away; the execute methods pass it again
		// before every delegation, so with either constructor the handler has it when a failure is
		// handled.
		oHNSE.setQueryParameters(oVector);

	}
	
	public boolean execute() throws SQLException {
		boolean res = false;
		try {
			// When the IConnection reports isAlive() as true, the wrapped statement is not run:
			// the ConnectionChangedException thrown here lands in the catch below and is handled
			// by oHNSE like any other failure.
			if(connection.isAlive())
				throw new ConnectionChangedException(); 
			
			res = stmt.execute();
		} catch(SQLException ex) {
			
			oHNSE.setQueryParameters(oVector);
			res = oHNSE.handleExceptionInExecute(ex);

		}
		return res;
	}

	/**
	 * The SQL-string variants, here and further down, bypass the alive check and the handler, so
	 * their exceptions reach the caller directly.
	 */
	public boolean execute(String sql) throws SQLException {
		return stmt.execute(sql);
	}

	public ResultSet executeQuery() throws SQLException {
		ResultSet res = null;
		try {
			if(connection.isAlive())
				throw new ConnectionChangedException(); 
			
			res = stmt.executeQuery();
		} catch(SQLException ex) {
			
			oHNSE.setQueryParameters(oVector);
			res = oHNSE.handleExceptionInExecuteQuery(ex);
		}
		return res;
	}

	public int executeUpdate() throws SQLException {
		int res = 0;
		try {
			if(connection.isAlive())
				throw new ConnectionChangedException(); 
			
			res = stmt.executeUpdate(); 
		} catch(SQLException ex) {
			
			oHNSE.setQueryParameters(oVector);
			res = oHNSE.handleExceptionInExecuteUpdate(ex);
		}
		return res;
	}
	

	public ResultSet getGeneratedKeys() throws SQLException {

		return stmt.getGeneratedKeys();
	}
	
	public void setByte(int parameterIndex, byte x) throws SQLException {
		stmt.setByte(parameterIndex, x);
		
		// Type codes used in the recorded entries: 1 int, 2 String, 3 byte, 4 Date, 5 long, 6
		// short, 7 float, 8 boolean, 9 Timestamp, 10 null with its SQL type, 11 binary stream
		// length, 12 byte array, 13 object.
		oVector.add(new PreparedStatementData(parameterIndex, 3, new Byte(x)));
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		stmt.setShort(parameterIndex, x);
		
		oVector.add(new PreparedStatementData(parameterIndex, 6, new Short(x)));
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		stmt.setInt(parameterIndex, x);
		
		oVector.add(new PreparedStatementData(parameterIndex, 1, new Integer(x)));
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		stmt.setLong(parameterIndex, x);
		
		oVector.add(new PreparedStatementData(parameterIndex, 5, new Long(x)));
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		stmt.setFloat(parameterIndex, x);
		
		oVector.add(new PreparedStatementData(parameterIndex, 7, new Float(x)));
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		stmt.setString(parameterIndex, x);
		
		oVector.add(new PreparedStatementData(parameterIndex, 2, x));
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
			
		stmt.setDate(parameterIndex, x);
		
		oVector.add(new PreparedStatementData(parameterIndex, 4, x));
	}

	public void addBatch() throws SQLException {
		stmt.addBatch();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return stmt.getMetaData();
	}
	
	/**
	 * The Calendar variants and the three-argument setNull only forward their values and add
	 * nothing to oVector.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		stmt.setDate(parameterIndex, x, cal);
	}
	
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		stmt.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		stmt.setTimestamp(parameterIndex, x, cal);
	} 

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		stmt.setNull(paramIndex, sqlType, typeName);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return stmt.executeQuery(sql);
	}

	public int executeUpdate(String sql) throws SQLException {
		return stmt.executeUpdate(sql);
	}

	/**
	 * Calling close again is harmless because stmt is checked, but every other method dereferences
	 * stmt and so must not be called after close.
	 */
	public void close() throws SQLException {
		if(stmt != null) {
			stmt.close();
		}
		stmt = null;
		connection = null;
	}

	public void cancel() throws SQLException {
		stmt.cancel();
	}

	public void setCursorName(String name) throws SQLException {
		stmt.setCursorName(name);
	}

	public ResultSet getResultSet() throws SQLException {
		return stmt.getResultSet();
	}

	public int getUpdateCount() throws SQLException {
		return stmt.getUpdateCount();
	}

	public int getFetchSize() throws SQLException {
		return stmt.getFetchSize();
	}

	public void addBatch(String sql) throws SQLException {
		stmt.addBatch(sql);		
	}

	public void clearBatch() throws SQLException {
		stmt.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		return stmt.executeBatch();
	}

	/**
	 * Returns the driver Connection that the wrapped statement belongs to, not the IConnection
	 * held by this wrapper.
	 */
	public Connection getConnection() throws SQLException {
		return this.stmt.getConnection();
	}

	/**
	 * Changing these two values after construction does not reach oHNSE, which received them as
	 * ints in the constructor.
	 */
	public int getResultSetConcurrency() {
		return resultSetConcurrency;
	}

	public void setResultSetConcurrency(int resultSetConcurrency) {
		this.resultSetConcurrency = resultSetConcurrency;
	}

	public int getResultSetType() {
		return resultSetType;
	}

	public void setResultSetType(int resultSetType) {
		this.resultSetType = resultSetType;
	}

	public void setBoolean(int parameterIndex, boolean b) throws SQLException {
		stmt.setBoolean(parameterIndex, b);
		oVector.add(new PreparedStatementData(parameterIndex, 8, new Boolean(b)));
	}

	public void setTimestamp(int parameterIndex, Timestamp t) throws SQLException {
		stmt.setTimestamp(parameterIndex, t);
		oVector.add(new PreparedStatementData(parameterIndex, 9, t));
	}
	

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		stmt.setNull(parameterIndex, sqlType);
		oVector.add(new PreparedStatementData(parameterIndex, 10, new Integer(sqlType)));
	}
	
	public void setBinaryStream(int parameterIndex, ByteArrayInputStream bais, int length)  throws SQLException 
	{
		stmt.setBinaryStream(parameterIndex, bais, length); 
		// Only the stream length is recorded, not the stream's bytes.
		oVector.add(new PreparedStatementData(parameterIndex, 11, new Integer(length)));
	}

	@Override
	public void setBytes(int parameterIndex, byte[] byteArray) throws SQLException {
		stmt.setBytes(parameterIndex, byteArray); 
		oVector.add(new PreparedStatementData(parameterIndex, 12, byteArray));
	}

	@Override
	public void setObject(int parameterIndex, Object object) throws SQLException {
		stmt.setObject(parameterIndex, object);
		oVector.add(new PreparedStatementData(parameterIndex, 13, object));
	}
}
