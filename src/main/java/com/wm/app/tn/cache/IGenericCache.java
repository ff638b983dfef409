/*
 * Minimal key-value cache contract that EHCacheManager's wrappers satisfy; IEHCache extends it
 * with Ehcache-specific locking, sizing and search calls.
 */
package com.wm.app.tn.cache;

import java.util.List;

public interface IGenericCache {

	public Object get(Object key);

	public void put(Object key,Object data);

	public void remove(Object key);

	public int size();

	public boolean isKeyInCache(Object key);

	public boolean isValueInCache(Object searchValue);

	public List  getKeys();

	public void removeAll();
}
