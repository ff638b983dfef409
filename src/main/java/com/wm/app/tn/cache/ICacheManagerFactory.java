package com.wm.app.tn.cache;

/**
 * Supplies the ICacheManager used by TNCacheService.
 */
public interface ICacheManagerFactory {
	
	
	/**
	 * Return the cache manager
	 */
	public ICacheManager  createCacheManager();
	

}
