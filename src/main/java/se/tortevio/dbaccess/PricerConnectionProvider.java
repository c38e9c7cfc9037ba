/*
 * Adapts the DBConnectionManager singleton pool to Hibernate's ConnectionProvider contract, so
 * Hibernate borrows and returns pooled JDBC connections through the same manager as this package.
 * Unwrapping succeeds only for ConnectionProvider itself or for this class and its subclasses.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;

public class PricerConnectionProvider implements ConnectionProvider {

	DBConnectionManager dbcm = DBConnectionManager.getSingleton();
	
	@Override
	public Connection getConnection() throws SQLException {
		return dbcm.getConnection();
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		dbcm.freeConnection(conn);
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@Override
	public boolean isUnwrappableAs(Class type) {
		return ConnectionProvider.class.equals(type)
				|| PricerConnectionProvider.class.isAssignableFrom(type);

	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> type) {
		if (ConnectionProvider.class.equals(type)
				|| PricerConnectionProvider.class.isAssignableFrom(type)) {
			return (T) this;
		} else {
			throw new UnknownUnwrapTypeException(type);
		}
	}

}
