/*
 * A segment row with no text, no item property, no flashing and no rule aggregations; only the
 * field, the scroll step and the driver field are set.
 */
package se.tortevio.serverapi.ec;

/**
 * A segment presentation that shows nothing at its step of the scroll sequence.
 */
public class ECEslFieldPresEmptySegmentEntry extends ECEslFieldPresSegmentEntry
{
	private static final long	serialVersionUID	= 1L;

	public ECEslFieldPresEmptySegmentEntry(ConfigId fieldId, int scrollSequence, String driverFieldName)
	{
		super(fieldId, scrollSequence, null, null, driverFieldName, false, null, null);
	}
}
