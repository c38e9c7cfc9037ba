/*
 * Keys that select one cache in every CacheFactory call.
 */
package se.tortevio.basesupport.cache;

/**
 * Names of the caches created through the CacheFactory.
 */
public enum CacheName {
	FILE_SOURCE, ITEMS, SYSTEM_PARAMETERS;
}
