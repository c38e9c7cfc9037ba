/*
 * Owns one Ehcache CacheManager and builds named caches that fill themselves. Each created cache
 * is wrapped in a SelfPopulatingCache, so a get for a missing key calls the supplied
 * CacheEntryFactory to make the value. A read-write lock lets getCache calls run concurrently,
 * while create and replace calls run one at a time and exclude readers. The manager is shut down
 * when the Spring bean is destroyed, and no method may be called after that.
 */
package se.tortevio.basesupport.cache;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PreDestroy;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("CacheFactory")
public class CacheFactoryImpl implements CacheFactory {

    private static final Logger log = LogManager.getLogger(CacheFactoryImpl.class);
    /**
     * This is set to null on shutdown, so any later call fails with a NullPointerException.
     */
    private CacheManager cacheManager;

    /**
     * The lock guards cache creation, replacement and lookup, but clearAllCaches does not take it.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public CacheFactoryImpl() {

        // The relative path config/advanced/ehcache.xml, built with the platform separator, is
        // resolved against the process working directory.
        cacheManager = new CacheManager("config" + File.separator + "advanced" + File.separator + "ehcache.xml");
    }

    public CacheFactoryImpl(String path) {
        cacheManager = new CacheManager(path);
    }

    /**
     * Runs at bean destruction: it shuts the manager down and drops the reference.
     */
    @PreDestroy
    public void init() {
        cacheManager.shutdown();
        cacheManager = null;
    }

    /**
     * {@inheritDoc}
     *
     * @see
     * se.tortevio.basesupport.cache.CacheFactory#createCache(se.tortevio.basesupport.cache.CacheName,
     * net.sf.ehcache.constructs.blocking.CacheEntryFactory, int)
     */
    @Override
    public void createCache(CacheName cacheName, CacheEntryFactory factory, int timeToLive) {

        // Holding the write lock makes the add-then-decorate sequence atomic with respect to
        // getCache, so a reader using getCache never sees the undecorated cache.
        Lock writeLock = lock.writeLock();

        try {
            writeLock.lock();
            String name = cacheName.toString();
            // Ehcache rejects a name that is already registered, so calling this twice for one
            // CacheName throws; replaceCache is the way to recreate a cache.
            createCache(name, timeToLive, factory);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see
     * se.tortevio.basesupport.cache.CacheFactory#createCache(se.tortevio.basesupport.cache.CacheName,
     * net.sf.ehcache.config.CacheConfiguration,
     * net.sf.ehcache.constructs.blocking.CacheEntryFactory)
     */
    @Override
    public void createCache(CacheName cacheName, CacheConfiguration config, CacheEntryFactory factory) {

        Lock writeLock = lock.writeLock();

        try {
            writeLock.lock();
            String name = cacheName.toString();
            // The caller's configuration object is renamed in place to the CacheName, overriding
            // any name it carried.
            config.setName(name);
            createCache(config, factory);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see
     * se.tortevio.basesupport.cache.CacheFactory#replaceCache(se.tortevio.basesupport.cache.CacheName,
     * net.sf.ehcache.constructs.blocking.CacheEntryFactory, int)
     */
    @Override
    public void replaceCache(CacheName cacheName, CacheEntryFactory factory, int timeToLive) {

        Lock writeLock = lock.writeLock();

        try {
            writeLock.lock();
            String name = cacheName.toString();
            // Removing first frees the name for the new cache and drops the old entries, which the
            // new cache then rebuilds on demand. removeCache does nothing for an unregistered
            // name, so this also works the first time a cache is created.
            cacheManager.removeCache(name);
            createCache(name, timeToLive, factory);
        } finally {
            writeLock.unlock();
        }
    }

    private void createCache(String name, int timeToLive, CacheEntryFactory factory) throws CacheException {
        // The arguments mean: at most 100000 elements in memory, no disk overflow, not eternal,
        // and timeToLive seconds used as both time-to-live and time-to-idle. With equal values the
        // creation time governs, e.g. with 60 an entry made at t=0 and read at t=50 still expires
        // at t=60.
        cacheManager.addCache(new Cache(name, 100000, false, false, timeToLive, timeToLive));

        Ehcache ehcache = cacheManager.getEhcache(name);
        SelfPopulatingCache self = new SelfPopulatingCache(ehcache, factory);

        // This swaps the plain cache for the decorator under the same name, so getEhcache
        // afterwards returns the SelfPopulatingCache.
        cacheManager.replaceCacheWithDecoratedCache(ehcache, self);
    }

    private void createCache(CacheConfiguration config, CacheEntryFactory factory) throws CacheException {
        // Same steps as above, but size and expiry come from the given configuration.
        cacheManager.addCache(new Cache(config));

        Ehcache ehcache = cacheManager.getEhcache(config.getName());
        SelfPopulatingCache self = new SelfPopulatingCache(ehcache, factory);

        cacheManager.replaceCacheWithDecoratedCache(ehcache, self);
    }

    /**
     * {@inheritDoc}
     *
     * @see
     * se.tortevio.basesupport.cache.CacheFactory#getCache(se.tortevio.basesupport.cache.CacheName)
     */
    @Override
    public Ehcache getCache(CacheName cacheName) {
        Lock readLock = lock.readLock();
        try {
            readLock.lock();
            String name = cacheName.toString();
            // Returns null for a name that was never created.
            return cacheManager.getEhcache(name);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see se.tortevio.basesupport.cache.CacheFactory#clearAllCaches()
     */
    @Override
    public void clearAllCaches() {
        // Empties every cache the manager holds, including those loaded from the XML file. The
        // caches stay registered and refill through their factories on the next get.
        cacheManager.clearAll();
    }

}
