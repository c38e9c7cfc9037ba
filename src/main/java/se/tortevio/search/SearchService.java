/*
 * Two void commands: forceUpdateBySearch with a search type and word, and
 * unlinkAllWithoutResponse.
 */
package se.tortevio.search;

import se.tortevio.serverapi.search.SearchType;

public interface SearchService {

	void forceUpdateBySearch(SearchType searchType, String searchWord);

	void unlinkAllWithoutResponse();
}
