package se.tortevio.serverapi.search;

/**
 * Searches available through network api
 * 
 */
public enum SearchType
{
	// First item is search result type
	// Second item is search category

	ITEM_BY_ITEMID_MATCH			(SearchResultType.ITEM, SearchCategory.ITEM, 0),
	ITEM_BY_ITEMID_FULLTEXT			(SearchResultType.ITEM, SearchCategory.ITEM, 1),
	ITEM_BY_ITEMNAME				(SearchResultType.ITEM, SearchCategory.ITEM, 2),
	ITEM_BY_ESLMODEL				(SearchResultType.ITEM, SearchCategory.ITEM, 3),
	ITEM_BY_LINKED					(SearchResultType.ITEM, SearchCategory.ITEM, 4),

	ITEM_BY_UPDATEDDATE				(SearchResultType.ITEM, SearchCategory.ITEM, 6),
	ITEM_BY_ALLITEMS				(SearchResultType.ITEM, SearchCategory.ITEM, 7),
	ITEM_BY_IPF						(SearchResultType.ITEM, SearchCategory.ITEM, 8),

	ITEM_WITH_TIMEDUPDATES			(SearchResultType.ITEM, SearchCategory.ITEM, 22),
	ITEM_BY_ITEMID_OR_ITEMNAME		(SearchResultType.ITEM, SearchCategory.ITEM, 24),
	ITEM_BY_ESL_ROAMING				(SearchResultType.ITEM, SearchCategory.ITEM, 27),
	ITEM_BY_ESL_WAITING				(SearchResultType.ITEM, SearchCategory.ITEM, 28),
	ITEM_BY_ESL_OK					(SearchResultType.ITEM, SearchCategory.ITEM, 29),
	ITEM_BY_LINKED_WITH_POSITION	(SearchResultType.ITEM, SearchCategory.ITEM, 30),

	/**
	 * In every constant the result type and the category have the same value.
	 */
	ESL_BY_PLBARCODE				(SearchResultType.ESL, SearchCategory.ESL, 11),
	ESL_BY_ITEMID					(SearchResultType.ESL, SearchCategory.ESL, 12),
	ESL_SHORT_BY_ESLMODEL			(SearchResultType.ESL, SearchCategory.ESL, 13),
	ESL_BY_STATE_WFU				(SearchResultType.ESL, SearchCategory.ESL, 14),
	ESL_BY_STATE_ROAMING			(SearchResultType.ESL, SearchCategory.ESL, 15),
	ESL_BY_STATE_ROAMING_LVL_3		(SearchResultType.ESL, SearchCategory.ESL, 16),
	ESL_BY_BATTERY_LOW				(SearchResultType.ESL, SearchCategory.ESL, 17),
	ESL_BY_SUBCELL					(SearchResultType.ESL, SearchCategory.ESL, 18),
	ESL_BY_STATE_UNLINKED_NOT_FOUND	(SearchResultType.ESL, SearchCategory.ESL, 19),
	ESL_BY_STATE_FAILED				(SearchResultType.ESL, SearchCategory.ESL, 20),
	ESL_BY_STATE_WAITING_FOR_PRICE	(SearchResultType.ESL, SearchCategory.ESL, 21),
	ESL_BY_PRICEUPDATE				(SearchResultType.ESL, SearchCategory.ESL, 23),
	ESL_BY_ITEMID_MATCH				(SearchResultType.ESL, SearchCategory.ESL, 25),
	ESL_BY_ALL_POSTERS				(SearchResultType.ESL, SearchCategory.ESL, 26);

	/**
	 * bySearchNumber returns the first constant with a matching number, so numbers must stay
	 * unique. Declaration order is not numeric order, and 5, 9 and 10 are not used.
	 */
	private final int			searchNumber;
	private final SearchResultType	resultType;
	private final SearchCategory			category;

	/**
	 * Create new instance of <code>SearchType</code> by supplying result type, search category, and the specific search number
	 * 
	 * @param resultType
	 *            result type of the supplied search
	 * @param category
	 *            category of the supplied search
	 * @param searchNumber
	 *            search number for the supplied search
	 */
	SearchType(SearchResultType resultType, SearchCategory category, int searchNumber)
	{
		this.searchNumber = searchNumber;
		this.resultType = resultType;
		this.category = category;
	}

	/**
	 * Get SearchType instance by supplying a search number
	 * 
	 * @param searchNumber
	 *            search number to get SearchType instance for
	 * @return SearchType corresponding to the provided search number
	 * @throws IllegalArgumentException
	 *             if invalid search number is supplied
	 */
	public static SearchType bySearchNumber(int searchNumber)
	{
		// Linear scan over a fresh copy of the constants. An unknown number throws and never
		// returns null.
		for (SearchType t : values())
		{
			if (t.getSearchNumber() == searchNumber)
			{
				return t;
			}
		}

		throw new IllegalArgumentException("Invalid search number supplied: " + searchNumber);
	}

	/**
	 * Get the search type name
	 * 
	 * @return string representation of the search type name
	 */
	public String getName()
	{
		// Same as name(), so renaming a constant changes this value.
		return this.name();
	}

	/**
	 * Get the search number
	 * 
	 * @return search number
	 */
	public int getSearchNumber()
	{
		return searchNumber;
	}

	/**
	 * Get the result type for the search
	 * 
	 * @return ESL or ITEM result type
	 */
	public SearchResultType getResultType()
	{
		return resultType;
	}

	/**
	 * Kept apart from the result type, although every constant currently sets both to the same
	 * value.
	 */
	public SearchCategory getCategory()
	{
		return category;
	}

	/**
	 * Represent the result set that can be returned from the search
	 * 
	 */
	public static enum SearchResultType
	{
		ESL,
		ITEM
	}

	/**
	 * Represents the search category. This can be seen as what object type the user typically searches.
	 *
	 */
	public static enum SearchCategory
	{
		ESL,
		ITEM
	}
}
