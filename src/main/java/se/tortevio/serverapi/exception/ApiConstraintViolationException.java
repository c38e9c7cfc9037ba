/*
 * Checked exception that carries a ViolationType beside its message, so callers can react by type
 * without parsing text.
 */
package se.tortevio.serverapi.exception;

import se.tortevio.serverapi.enums.ViolationType;

/**
 * Thrown when a change through an API breaks a constraint; the violation type tells which.
 */
public class ApiConstraintViolationException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	private final ViolationType	violationType;

	public ApiConstraintViolationException(String szMessage, ViolationType violationType)
	{
		super(szMessage);
		// Stored as given and never changed afterwards; it may be null.
		this.violationType = violationType;
	}

	public ViolationType getViolationType()
	{
		return violationType;
	}
}
