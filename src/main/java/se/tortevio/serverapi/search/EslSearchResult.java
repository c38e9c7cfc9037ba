/*
 * Binds SearchResult to RemoteSearchInfo rows, giving label searches a concrete serializable
 * result type; the constructor passes every value unchanged to the parent.
 */
package se.tortevio.serverapi.search;

import java.util.List;

import se.tortevio.Remote.RemoteSearchInfo;

/**
 * A page of a search for labels.
 */
public class EslSearchResult extends SearchResult<RemoteSearchInfo>
{
	private static final long	serialVersionUID	= 1L;

	public EslSearchResult(SearchType searchType, String searchWord, int hits, int page, int pageSize, List<RemoteSearchInfo> result)
	{
		super(searchType, searchWord, hits, page, pageSize, result);
	}
}
