/*
 * setPattern and setReplaceWith configure it, and modifyItemId then rewrites a given item id.
 */
package se.tortevio.search.util;

/**
 * Turns a scanned item id into the stored one, following a pattern from the web UI's item id
 * filters.
 */
public interface ItemIdFilter {

    String modifyItemId(String itemId);

    void setPattern(String pattern);

    void setReplaceWith(String replaceWith);
}
