/*
 * Names the two orders, ascending or descending, in which search results are sorted.
 */
package se.tortevio.serverapi.search;

/**
 * Sort order of a search result.
 */
public enum SortDirection
{
	ASCENDING,
	DESCENDING
}
