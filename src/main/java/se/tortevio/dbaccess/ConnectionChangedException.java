package se.tortevio.dbaccess;

import java.sql.SQLException;

/**
 * Special class for informing when connection has changed (database)
 */
public class ConnectionChangedException extends SQLException {

	/**
	 * Fixed serial version; change it only to break compatibility of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public ConnectionChangedException() {
		super();
	}
	
	public ConnectionChangedException(String msg) {
		super(msg);
	}
}
