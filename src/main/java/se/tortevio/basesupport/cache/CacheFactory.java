/*
 * Declares how named Ehcache caches are built, each filling itself on a miss through the given
 * CacheEntryFactory, and how they are fetched by CacheName or all cleared.
 */
package se.tortevio.basesupport.cache;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

/**
 * Creates the named self-populating caches and hands them out.
 */
public interface CacheFactory {

	void createCache(CacheName cacheName, CacheEntryFactory factory, int timeToLive);

	/**
	 * Takes a full CacheConfiguration where the other form takes only a time to live.
	 */
	void createCache(CacheName cacheName, CacheConfiguration config, CacheEntryFactory factory);

	void replaceCache(CacheName cacheName, CacheEntryFactory factory, int timeToLive);

	Ehcache getCache(CacheName cacheName);

	void clearAllCaches();
}
