/*
 * Plugs into Ehcache's cache loader factory mechanism so a cache configuration can name it;
 * createCacheLoader returns null whatever cache or properties it is given.
 */
package com.wm.app.tn.cache;

import java.util.Properties;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.loader.CacheLoader;
import net.sf.ehcache.loader.CacheLoaderFactory;

public class TNCacheLoaderFactory extends CacheLoaderFactory {

	/* (non-Javadoc)
	 * @see net.sf.ehcache.loader.CacheLoaderFactory#createCacheLoader(net.sf.ehcache.Ehcache, java.util.Properties)
	 */
	
	
	public CacheLoader createCacheLoader(Ehcache ehcache, Properties properties) {
		
		return null;
	}

}
