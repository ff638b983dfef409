/*
 * Process-wide entry point to the caches: the static manager is created and initialized when the
 * class loads, before any getInstance call, and every caller shares it. Export mode must be set on
 * EHCacheManager before this class loads to take effect.
 */
package com.wm.app.tn.cache;

public class TNCacheService {

	private static TNCacheService instance = null;
	private static ICacheManager cacheManager =  createCacheManager();
	
	private TNCacheService(){
		
	}

	public static synchronized TNCacheService getInstance() {
		if(instance == null)
			instance = new TNCacheService();
		return instance;
	}
	
	private static ICacheManager createCacheManager(){
		ICacheManager x = new EHCacheManagerFactory().createCacheManager();
		x.init();
		return x;
	}
	
	public  IGenericCache getCache(String  cacheName){
		return cacheManager.getCache(cacheName);	
	}
	
	public ICacheManager getCacheManager(boolean isNative){
		// Both branches return the same object; the cast only checks that the manager is an
		// EHCacheManager.
		return isNative ? (EHCacheManager)cacheManager :
			cacheManager;
	}
	
	public void cacheManagerShutdown(){
		cacheManager.shutdown();
	}

}
