package se.tortevio.eslconfig.configpojo;

/**
 * Marks a presentation whose text comes from a data source (an item property or a fixed value),
 * so that it is shown blank when that source is null.
 */
public interface HasDataSource {

}
