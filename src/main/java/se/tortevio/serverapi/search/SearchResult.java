/*
 * Abstract generic page holder. Lombok generates the all-fields constructor in declaration order,
 * which both subclasses call, and a getter and setter for each field.
 */
package se.tortevio.serverapi.search;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One page of a search: what was searched for, the total number of hits and the rows of the page.
 */
@Data
@AllArgsConstructor
public abstract class SearchResult<T> implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private SearchType			searchType;
	private String				searchWord;
	/**
	 * hits counts all matches, while result holds only the rows of this page.
	 */
	private int					hits;
	private int					page;
	private int					pageSize;
	private List<T>				result;
}
