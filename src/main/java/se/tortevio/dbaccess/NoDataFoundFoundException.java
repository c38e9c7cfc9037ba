package se.tortevio.dbaccess;

import java.sql.SQLException;

/**
 * A NoDataFoundFoundException is thrown when an expected row is not returned.
 */
public class NoDataFoundFoundException extends SQLException
{
	/**
	 * Kept fixed so serialized instances stay compatible while the class fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new instance with the specified detail string.
	 * 
	 * @param reason
	 *            Describes the reason for the exception.
	 */
	public NoDataFoundFoundException(final String reason)
	{
		super(reason);
	}

	/**
	 * Constructs a new instance with the specified detail string and cause.
	 * 
	 * @param reason
	 *            Describes the reason for the exception.
	 * @param e
	 *            The cause. (A <code>null</code> value is allowed, and indicates that the cause is nonexistent or unknown.)
	 */
	public NoDataFoundFoundException(final String reason, final Throwable e)
	{
		super(reason, e);
	}

}
