/*
 * Implements ICache over one fixed cache of the manager the server registers under
 * EHCACHE_MANAGER. The constructor resolves the manager and the cache once. Any failure, including
 * a missing manager, is rethrown as a new Exception with a formatted message, and it is logged
 * only when query debugging is on. Later operations use the stored cache directly.
 */
package com.wm.app.tn.cache;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.err.SystemLog2;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class EhCacheImpl implements ICache {
	private Cache cache = null;
	private CacheManager cacheManager = null;
	/**
	 * Read once, when the class loads.
	 */
	static boolean DEBUG = QueryResult.getDebug();
	public static String EHCACHE_MANAGER = "ZallaDor.IS.TN";
	public static String EHCACHE_CONFIG_FILE_NAME = "ZallaDor-IS-TN.xml";
	public String EHCACHE_CACHE_NAME = "TNQueryResults";

	public EhCacheImpl() throws Exception {
		try {
			cacheManager = CacheManagerUtil.getCacheManager(EHCACHE_MANAGER);
			if (DEBUG)
				log("EhCacheImpl constructor", SystemLog2.clientFormat(2,
						9005, EHCACHE_MANAGER));
			if (cacheManager == null)
				throw new Exception(SystemLog2.clientFormat(2, 9008));
			cache = cacheManager.getCache(EHCACHE_CACHE_NAME);
			if (DEBUG)
				log("EhCacheImpl constructor", SystemLog2.clientFormat(2,
						9006, EHCACHE_CACHE_NAME));
		} catch (Exception e) {
			if (DEBUG)
				log("EhCacheImpl constructor", SystemLog2.clientFormat(2,
						9007, e.getLocalizedMessage()));
			if (DEBUG)
				log("EhCacheImpl constructor", SystemLog2.getStackTrace(e));
			throw new Exception(SystemLog2.clientFormat(2, 9007,
					e.getLocalizedMessage()));
		}
	}

	public Object get(Object key) {
		Element ele = cache.get(key);
		if (ele != null)
			return ele.getObjectValue();
		else
			return null;
	}

	public void put(Object key, Object value) {

		Element e = new Element(key, value);
		cache.put(e);

	}

	public Object remove(Object name) {

		cache.remove(name);
		// Always returns null; the removed value is not reported.
		return null;

	}

	public void shutdown() {
		// Shuts down the whole manager, not only this cache. That manager is looked up under the
		// same name EHCacheManager.init uses without export mode, and this instance is unusable
		// afterwards.
		cacheManager.shutdown();
		cacheManager = null;
		cache = null;

	}

	public void clear() {
		cache.removeAll();
	}

	public int size() {
		return cache.getSize();
	}

	private static void log(String context, String msg) {
		SystemLog2.logCritical(" : [This message for=" + context + "] " + msg);
	}

}
