/*
 * Page1 to Page7 map to registers 1 to 7, each being its ordinal plus one.
 */
package se.tortevio.serverapi.ec;

/**
 * The register (page) 1 to 7 a segment label scrolls to; register 0 cannot be scrolled to.
 */
public enum IRKeySegmentPage
{
	Page1,
	Page2,
	Page3,
	Page4,
	Page5,
	Page6,
	Page7;

	public byte getRegister()
	{
		return (byte) (ordinal() + 1);
	}

	/**
	 * Looks the page up by its register number.
	 */
	public static IRKeySegmentPage resolve(int register)
	{
		// resolve(1) gives Page1; register 0 gives index -1 and throws
		// ArrayIndexOutOfBoundsException.
		return values()[register - 1];
	}
}
