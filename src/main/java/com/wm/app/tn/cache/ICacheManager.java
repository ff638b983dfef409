package com.wm.app.tn.cache;

/**
 * init must be called before any other method.
 */
public interface ICacheManager {

	

	/**
	 * Initializes the Cache Manager helper.
	 */
	public void init();

	public void shutdown();

	public IGenericCache getCache (String cacheName);

	public boolean cacheExists(String cacheName);

}
