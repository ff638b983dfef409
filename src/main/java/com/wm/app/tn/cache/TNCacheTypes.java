/*
 * Maps each constant to a configured cache name. getCache and cacheExists go through the
 * TNCacheService singleton, and getCache's cast relies on EHCacheManager handing out IEHCache
 * wrappers.
 */
package com.wm.app.tn.cache;

public enum TNCacheTypes {
	
	TPAcache("TNTPA"),
	TPAidMap("TNTPAId"),
	BizDocType("TNDocType"),
	BizDocAttribute("TNDocAttribute"),
	ProfileSummaries("TNProfileSummary"),
	ProfileidMap("TNProfileId"),
	Profile("TNProfile");

	
	final String cacheName;
	
	private TNCacheTypes(String name){
		cacheName = name;
	}
	
	public String getName(){
		return cacheName;
	}

	public IEHCache getCache(){
		return (IEHCache)TNCacheService.getInstance().getCache(getName());		
	}
	
	public boolean cacheExists(){
		return TNCacheService.getInstance().getCacheManager(true).cacheExists(getName());
	}
}
