/*
 * Binds SearchResult to RemoteItem rows, giving item searches a concrete serializable result type;
 * the constructor passes every value unchanged to the parent.
 */
package se.tortevio.serverapi.search;

import java.util.List;

import se.tortevio.Remote.RemoteItem;

/**
 * A page of a search for items.
 */
public class ItemSearchResult extends SearchResult<RemoteItem>
{
	private static final long	serialVersionUID	= 1L;

	public ItemSearchResult(SearchType searchType, String searchWord, int hits, int page, int pageSize, List<RemoteItem> result)
	{
		super(searchType, searchWord, hits, page, pageSize, result);
	}
}
