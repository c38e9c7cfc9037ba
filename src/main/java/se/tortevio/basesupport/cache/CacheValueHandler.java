/*
 * Reads values out of an Ehcache, cast to the handler's type parameter. getUnsafeValue does the
 * lookup and fails on a null cache or a missing element. The two getValue variants build on it and
 * differ only when the element holds a null value: one returns a default and the other throws.
 */
package se.tortevio.basesupport.cache;

import java.io.Serializable;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheValueHandler<T> {

    private static final Logger log = LogManager.getLogger(CacheValueHandler.class);

    public T getValue(Ehcache cch, Serializable key, T defaultValue) {
        // A missing element still throws IllegalArgumentException here; only a stored null value
        // yields the default.
        T val = getUnsafeValue(cch, key);
        if (val == null) {
            log.debug("D36496 : Null value, returning default.");
            return defaultValue;
        } else {
            return val;
        }
    }

    public T getValue(Ehcache cch, Serializable key) {
        T val = getUnsafeValue(cch, key);
        if (val == null) {
            log.error("E36497 : Getting non null-value from cache. Value is null. Cache: " + cch.getName() + " Key: " + key);
            throw new NullPointerException("Value returned from cache: " + cch.getName() + " for key: " + key + " was null");
        } else {
            return val;
        }
    }

    public T getUnsafeValue(Ehcache cch, Serializable key) {
        if (cch == null) {
            log.error("E36498 : Cache cannot be null.");
            throw new IllegalArgumentException("Cache cannot be null");
        }

        // Ehcache.get returns the Element wrapper, not the value, or null when the key is absent.
        Object obj = cch.get(key);
        if (obj == null) {
            log.error("E36499 : Unable to get request cache element. Cache element: " + key);
            throw new IllegalArgumentException("No such cache element: " + key);
        }

        Element el = (Element) obj;

        // The cast is unchecked, so a value of another type passes here and fails with
        // ClassCastException where the caller uses it as T.
        @SuppressWarnings("unchecked")
        T val = (T) el.getObjectValue();

        return val;
    }
}
