/*
 * Adds a paged, sorted search, which takes the sort column and direction, a page number and a page
 * size. It also adds a lookup of ESL barcodes by item property value.
 */
package se.tortevio.search;

import java.util.Collection;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.serverapi.search.SearchResult;
import se.tortevio.serverapi.search.SearchType;
import se.tortevio.serverapi.search.SortDirection;

public interface SearchServiceInternal extends SearchService {

	SearchResult search(SearchType searchType,String searchWord,String sortColumn,SortDirection sortDirection,int page,int pageSize);

	Collection<ESLBarcode> getEslBarcodesByItemProperty(ItemPropertyValue itemPropertyValue);
}
