/*
 * Checked, so callers must catch or declare it; it carries only a message.
 */
package se.tortevio.serverapi.exception;

/**
 * Thrown when the rules and conversions of an ESL configuration do not fit together.
 */
public class RuleConversionSetupViolation extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public RuleConversionSetupViolation(String szMessage)
	{
		super(szMessage);
	}
}
