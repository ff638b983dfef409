package com.wm.app.tn.cache;

/**
 * Simple key/value cache contract. Callers cannot tell a stored null from a missing key.
 */
public interface ICache {

	/**
	 * Returns the instance data stored in the cache for the key provided.
	 * @param key - key of the stored instance data.
	 * @return Instance data stored in the cache.
	 */
	public Object get(Object key);

	/**
	 * Puts a key,data pair into the cache. If a entry for the given key exists it is replaced, 
	 * otherwise a new entry is created.    
	 * @param key - key that is used to store the instance data.
	 * @param data - Instance data that is stored in cache.
	 */

	public void put(Object key,Object data);
	/**
	 * Removes instance data identified by the key from cache.
	 * @param key - Key to identify the instance data.
	 */

	public Object remove(Object key);

	/**
	 * Clears all instance data from the cache
	 */

	public void clear();

	/**
	 * Returns the size of the cache.
	 * @return Size of the cache. 
	 */
	public int size();
	/**
	 * Shutdown the cache 
	 */
	public void shutdown();
}
