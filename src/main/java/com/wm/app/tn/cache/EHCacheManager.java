/*
 * Adapts an Ehcache CacheManager to the ICacheManager contract as a lazily created singleton. init
 * picks the manager: the server's registry under a fixed name, or, once enableExportUtil has
 * switched export mode on, a manager built from a config file. getCache hands out one IEHCache
 * wrapper per cache name, pooled in a static map; each wrapper keeps only the name and looks the
 * cache up in the current manager on every call. init must run before getCache, cacheExists,
 * shutdown, the transaction calls or any wrapper method, since all of them read the manager field.
 */
package com.wm.app.tn.cache;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.tn.cache.cacheExtensions.CustomPropertiesExtension;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.extension.CacheExtension;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Query;

public class EHCacheManager implements ICacheManager {


	/**
	 * Null until init runs and replaced by each later init call; wrappers pick up the new manager
	 * because they read this field on every call.
	 */
	private CacheManager cacheManager  = null;
	private final String EHCACHE_MANAGER = "ZallaDor.IS.TN";
	/**
	 * Keyed by cache name; entries are only ever added, never removed.
	 */
	private static Map<String, IGenericCache> poolICache = new ConcurrentHashMap<String, IGenericCache>();
	private static EHCacheManager instance = null;





	private static boolean enableExportUtil = false;
	private static String srvDir = "";
	public static final String EHCACHE_MANAGER_CONFIG_FILE_NAME = "ZallaDor-IS-TN.xml";

	private EHCacheManager(){

	}

	/**
	 * Only affects the next init call; a manager that is already set is kept.
	 */
	public static void enableExportUtil(boolean exportUtil, String serverDir) {
		enableExportUtil = exportUtil;
		srvDir = serverDir;
	}

	/**
	 * Without export mode the server's registered manager is used. With it, a manager is built
	 * from the config file under the server directory, e.g.
	 * srvDir/packages/WmTN/config/ZallaDor-IS-TN.xml.
	 */
	public void init() {

		if(!enableExportUtil)
			cacheManager = CacheManagerUtil.getCacheManager(EHCACHE_MANAGER);
		else
			cacheManager = CacheManager.create(srvDir + File.separator  + "packages" + 
					File.separator + "WmTN" + File.separator + "config"  + File.separator + 
					EHCACHE_MANAGER_CONFIG_FILE_NAME);
	}

	/**
	 * Does not call init; callers must do that before using the returned instance.
	 */
	public static synchronized EHCacheManager getInstance(){
		if(instance == null)
			instance = new EHCacheManager();
		return instance;		
	}

	public void shutdown() {

		cacheManager.shutdown();
	}


	/**
	 * The three transaction methods delegate to the current manager's transaction controller, so
	 * begin must come before commit or rollback.
	 */
	public void beginTransaction(){
		cacheManager.getTransactionController().begin();
	}

	public void commitTransaction(){
		cacheManager.getTransactionController().commit();
	}

	public void rollbackTransaction(){
		cacheManager.getTransactionController().rollback();
	}


	/**
	 * Bypasses the pool and returns the raw Ehcache cache, or null when the manager has no cache
	 * by that name.
	 */
	public Cache getNativeCache(String cacheName){
		return cacheManager.getCache(cacheName);
	}

	/**
	 * Synchronized so that two threads asking for a new name get the same pooled wrapper; the name
	 * is not checked against the manager here.
	 */
	public synchronized IGenericCache getCache (final String cacheName) {

		if(poolICache.containsKey(cacheName))
			return poolICache.get(cacheName);

		IGenericCache iCache =
				new IEHCache(){

			public int size() {
				return cacheManager.getCache(cacheName).getSize();
			}

			/* (non-Javadoc)
			 * @see com.wm.app.tn.cache.IGenericCache#remove(java.lang.Object)
			 */
			public void remove(Object key) {
				cacheManager.getCache(cacheName).remove(key);
			}

			/* (non-Javadoc)
			 * @see com.wm.app.tn.cache.IGenericCache#put(java.lang.Object, java.lang.Object)
			 */

			public void put(Object key, Object value) {
				cacheManager.getCache(cacheName).put(new Element(key, value));
			}



			/* (non-Javadoc)
			 * @see com.wm.app.tn.cache.IGenericCache#get(java.lang.Object)
			 */
			public Object get(Object key) {
				if(cacheManager.getCache(cacheName).isKeyInCache(key)) {
					// the key may still be present for an already expired element
					Element element = cacheManager.getCache(cacheName).get(key);
					// Ehcache's get returns null for an element that has expired, so that case
					// yields null like an absent key; a stored null value also yields null.
					if(element != null)
						return element.getObjectValue();
				}
				return null;
			}



			public boolean isKeyInCache(Object key) {
				return cacheManager.getCache(cacheName).isKeyInCache(key);
			}

			public boolean isValueInCache(Object value) {
				return cacheManager.getCache(cacheName).isValueInCache(value);
			}

			public boolean isTerracottaClustered() {
				return cacheManager.getCache(cacheName).isTerracottaClustered();
			}

			public void acquireReadLockOnKey(Object key) {
				cacheManager.getCache(cacheName).acquireReadLockOnKey(key);
			}

			public void acquireWriteLockOnKey(Object key){
				cacheManager.getCache(cacheName).acquireWriteLockOnKey(key);
			}

			public void releaseReadLockOnKey(Object key) {
				cacheManager.getCache(cacheName).releaseReadLockOnKey(key);    		
			}

			public void releaseWriteLockOnKey(Object key){
				cacheManager.getCache(cacheName).releaseWriteLockOnKey(key);    		
			}

			public boolean tryReadLockOnKey(Object key, long timeout) throws InterruptedException {
				return cacheManager.getCache(cacheName).tryReadLockOnKey(key, timeout);    		
			}


			public boolean tryWriteLockOnKey(Object key, long timeout) throws InterruptedException {
				return cacheManager.getCache(cacheName).tryWriteLockOnKey(key, timeout);    		
			}

			public void setDisabled(boolean disabled) {
				cacheManager.getCache(cacheName).setDisabled(disabled);    		
			}

			public boolean isDisabled() {
				return cacheManager.getCache(cacheName).isDisabled();    		
			}


			public void setBootstrapCacheLoader(
					BootstrapCacheLoader bootstrapCacheLoader)
							throws CacheException {
				cacheManager.getCache(cacheName).setBootstrapCacheLoader(bootstrapCacheLoader);    		
			}

			public Query createQuery() {
				return cacheManager.getCache(cacheName).createQuery()	; 	
			}

			public long[] getSize() {
				// Element counts in a fixed order: index 0 is on-heap memory, 1 is off-heap, 2 is
				// disk.
				long[] sizes = new long[3]; 
				sizes[0] = cacheManager.getCache(cacheName).getMemoryStoreSize(); 
				sizes[1] = cacheManager.getCache(cacheName).getOffHeapStoreSize();
				sizes[2] = cacheManager.getCache(cacheName).getDiskStoreSize(); 
				return sizes;

			}

			public Properties getCustomConfigurationProperties() {

				List<CacheExtension> list = cacheManager.getCache(cacheName).getRegisteredCacheExtensions();
				// The first registered CustomPropertiesExtension wins; without one an empty
				// Properties is returned, never null.
				for (CacheExtension  cacheExtension: list) {
					if(cacheExtension instanceof CustomPropertiesExtension)
						return ((CustomPropertiesExtension)cacheExtension).getCustomConfigurationProperties();
				}
				return new Properties();
			}

			public List getKeys() {

				return  cacheManager.getCache(cacheName).getKeys(); 
			}

			public void removeAll() {
				cacheManager.getCache(cacheName).removeAll();     		
			}

			public Attribute getSearchAttribute(String fieldName) {
				return cacheManager.getCache(cacheName).getSearchAttribute(fieldName);
			}

			public CacheConfiguration getCacheConfiguration() {
				return cacheManager.getCache(cacheName).getCacheConfiguration();
			}

			// Byte sizes in the same index order as getSize: memory, off-heap, disk.
			public long[] getSizeBytes() {
				return new long []{cacheManager.getCache(cacheName).calculateInMemorySize(),
						cacheManager.getCache(cacheName).calculateOffHeapSize(),
						cacheManager.getCache(cacheName).calculateOnDiskSize()};
			}

		};

		// Later calls for this name return this same wrapper from the pool.
		poolICache.put(cacheName, iCache);
		return iCache;
	}




	/**
	 * Asks the manager, not the pool, so a pooled wrapper can exist for a name that returns false
	 * here.
	 */
	public boolean cacheExists(String cacheName) {
		return cacheManager.cacheExists(cacheName);
	}

	

}
