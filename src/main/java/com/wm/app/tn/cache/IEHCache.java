package com.wm.app.tn.cache;

import java.util.Properties;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Query;

/**
 * Ehcache-specific operations. Each lock acquired on a key must be released with the matching
 * release method.
 */
public interface IEHCache extends IGenericCache {

	/**
	 * Checks the Cache Configuration to see if the Cache is in Terracotta distributed mode.
	 * @return is the Cache in Terracotta distributed mode
	 */
	public boolean isTerracottaClustered();


	/**
	 * Acquires a Read lock on a Key
	 * @param key
	 */
	public void acquireReadLockOnKey(Object key);

	/**
	 * Releases a Read lock on a Key
	 * @param key
	 */
	public void releaseReadLockOnKey(Object key);

	/**
	 * Acquires a Write lock on a Key
	 * @param key
	 */
	public void acquireWriteLockOnKey(Object key);

	/**
	 * Releases a Write lock on a Key. Because this method is neutral to thread, it just makes
	 * sure that the current Lock is write lock.
	 * @param key
	 */
	public void releaseWriteLockOnKey(Object key);

	/**
	 * Tries to acquire a Read lock on a Key
	 * @param key
	 * @param timeoutMillis
	 * @return
	 * @throws InterruptedException
	 */
	public boolean tryReadLockOnKey(Object key, long timeoutMillis) throws InterruptedException;

	/**
	 * Tries to acquire a Write lock on a Key, not blocking if the write lock is held by another thread.
	 * @param key
	 * @param timeoutMillis
	 * @return
	 * @throws InterruptedException
	 */
	public boolean tryWriteLockOnKey(Object key, long timeoutMillis) throws InterruptedException;

	/**
	 * Set whether the Cache is disabled. When disabled, elements will not be added to the cache, nor will be fetched if present.
	 * Also, all operations will return empty or false as appropriate.
	 *
	 * @param disabled
	 */
	public void setDisabled(boolean disabled);

	/**
	 * Returns whether the cache is disabled. When disabled, elements will not be added to the cache, nor will be fetched if present.
	 * Also, all operations will return empty or false as appropriate.
	 *
	 * @return true if the cache is disabled.
	 */
	public boolean isDisabled();

	/**
	 * Sets a BootstrapCacheLoader on a cache. Normally this is done in configuration but this is provided
	 * as a convenience for when distributed caching is used. That mechanism does not allow easy configuration
	 * of the BootstrapCacheLoader.
	 *
	 * @param bootstrapCacheLoader
	 * @throws CacheException all underlying Exceptions are wrapped in CacheException
	 */
	public void setBootstrapCacheLoader(BootstrapCacheLoader bootstrapCacheLoader) throws CacheException;

	/**
	 * Provides a Query instance that can be used to search for elements in this cache.
	 *
	 * @return a new Query instance, even if the cache has no Searchable defined in config
	 */
	public Query createQuery();

	/**
	 * Gets the size of the cache for local cache segments only. See {@link #getSizeBytes} for more information.
	 *
	 * @return An array: <ul><li>onheap memory store size: {@link net.sf.ehcache.store.Store#getSize()}</li><li>offheap memory store size: {@link net.sf.ehcache.store.Store#getOffHeapSize()}</li><li>disk store size: {@link net.sf.ehcache.store.Store#getDiskStoreSize()}</li></ul>
	 */
	public long[] getSize();
	
	/**
	 * Gets the size of the cache using sizing. Elements are measured for sizing using an instrumented deep size measurement.
	 *
	 * @return An array: <ul><li>onheap memory store size: {@link net.sf.ehcache.store.Store#getInMemorySizeInBytes()}</li><li>offheap memory store size: {@link net.sf.ehcache.store.Store#getOffHeapSizeInBytes()}</li><li>disk store size often returns 0: {@link net.sf.ehcache.store.Store#getOnDiskSizeInBytes()}</li></ul>
	 */
	public long[] getSizeBytes();

	/**
	 * Return custom configuration properties from the cache extension
	 */
	public Properties getCustomConfigurationProperties();

	public Attribute getSearchAttribute(String fieldName);

	public CacheConfiguration getCacheConfiguration();

}
