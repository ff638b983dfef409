/*
 * Returns the shared EHCacheManager singleton; callers must call init themselves.
 */
package com.wm.app.tn.cache;

public class EHCacheManagerFactory implements ICacheManagerFactory {

	public ICacheManager createCacheManager() {

		return EHCacheManager.getInstance();
	}

}
