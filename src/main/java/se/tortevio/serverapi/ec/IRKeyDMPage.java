/*
 * Eight pages whose page number and stored id are both the ordinal, so PricePage is 0, BarcodePage
 * 1 and Page7 is 7.
 */
package se.tortevio.serverapi.ec;

/**
 * The page of a DM label that an IR key button shows. Page numbers and stored ids are the
 * ordinals.
 */
public enum IRKeyDMPage
{
	PricePage,
	BarcodePage,
	Page2,
	Page3,
	Page4,
	Page5,
	Page6,
	Page7;

	public int getPage()
	{
		return ordinal();
	}

	public int getDbId()
	{
		return ordinal();
	}

	public static IRKeyDMPage resolve(int dbId)
	{
		return values()[dbId];
	}
}
