/*
 * Caches TPA objects by TPA ID, each wrapped in a SoftReference, in one cache, while a second
 * cache maps the concatenated sender, receiver and agreement IDs to that TPA ID. Lookup by triple
 * therefore goes through the ID map and then the TPA cache. When a soft reference has been
 * cleared, the lookup returns null and drops the stale entries. Writers lock the TPA cache key
 * before the ID map key. If either cache is not configured, every method does nothing or returns
 * null.
 */
package com.wm.app.tn.tpa;

import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.cache.TNCacheTypes;

import java.lang.ref.SoftReference;

public class TempCache
{


	/**
	 * Maximum number of heap entries, used when the tn.tpa.cacheSize property is unset or cannot
	 * be parsed.
	 */
	private static final int CAPACITY = 1000;
	
   private IEHCache cache = null;
   private IEHCache idMap = null;
   /**
    * Set only when both caches exist; every public method checks it first.
    */
   private boolean cachesAreOK = false;

	protected TempCache()
	{
		// Caches are only configured and used when both of them exist.
		if ( TNCacheTypes.TPAcache.cacheExists() && TNCacheTypes.TPAidMap.cacheExists() )
		{
			cache = TNCacheTypes.TPAcache.getCache();
			idMap = TNCacheTypes.TPAidMap.getCache();
			String s = System.getProperty("tn.tpa.cacheSize");
	
			if ( s== null )
			{
				cache.getCacheConfiguration().setMaxEntriesLocalHeap(CAPACITY);
			}
			else
			{
				int size = 0;
				try
				{
					// For example "500" caps the cache at 500 entries, while "abc" throws
					// NumberFormatException and falls back to 1000.
					size = Integer.parseInt(s);
				}
				catch ( Exception e )
				{
					size = CAPACITY;
				}
				cache.getCacheConfiguration().setMaxEntriesLocalHeap(size);
			}
			cachesAreOK = true;
		}
		
	}

	public TPA get(String senderID, String receiverID, String agreementID)
	{
		// if we can't initialize cache, return null;
		if ( !cachesAreOK )
			return null;
			
		String concatenated = concatenateKey(senderID, receiverID, agreementID);
		String id = (String)idMap.get(concatenated);
		if ( id == null )
			id = "<null>";		// the cache does not accept null as a key
		Object ref = cache.get(id);
		Object o = null;
		if ( ref != null )
		{
			o = ((SoftReference)ref).get();
			// The garbage collector has reclaimed the TPA, so both the ID entry and the triple
			// mapping are removed and null is returned as a miss.
			if ( o == null )
			{
				cache.acquireWriteLockOnKey(id);
				idMap.acquireWriteLockOnKey(concatenated);
				cache.remove(id);
				idMap.remove(concatenated);
				idMap.releaseWriteLockOnKey(concatenated);
				cache.releaseWriteLockOnKey(id);
			}
		}

		return (TPA)o;
	} 	

	public TPA get(String tpaID)
	{
		// if we can't initialize cache, return null;
		if ( !cachesAreOK )
			return null;
			
		Object ref = cache.get(tpaID);
		Object o = null;
		if ( ref != null )
		{
			o = ((SoftReference)ref).get();
			if ( o == null )
			{
				cache.acquireWriteLockOnKey(tpaID);
				try
				{
					// The entry is read again here; the mapping is removed only if its key triple is still known.
					Object cur = cache.get(tpaID);
					TPA tpa = ( cur == null ) ? null : (TPA)((SoftReference)cur).get();
					cache.remove(tpaID);
					if ( tpa != null )
					{
						// The triple key is rebuilt from the TPA's own IDs, which is why the
						// referent must still be reachable to clear the ID map.
						String key = concatenateKey(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());
						idMap.acquireWriteLockOnKey(key);
						idMap.remove(key);
						idMap.releaseWriteLockOnKey(key);
					}
				}
				finally
				{
					cache.releaseWriteLockOnKey(tpaID);
				}
			}
		}
				
		return (TPA)o;
	} 	


	public void put(String senderID, String receiverID, String agreementID, TPA tpa)
	{
		if ( cachesAreOK )
		{					
			// The soft reference lets the collector reclaim the TPA under memory pressure; both
			// get methods treat a cleared reference as a miss.
			SoftReference ref = new SoftReference(tpa);

			String concatenated = concatenateKey(senderID, receiverID, agreementID);
								
			// A TPA with a null or empty ID is not cached at all, because the ID is the key of the
			// TPA cache.
			if ( !"".equals(tpa.getTPAID()) && tpa.getTPAID() != null )
			{
				cache.acquireWriteLockOnKey(tpa.getTPAID());
				idMap.acquireWriteLockOnKey(concatenated);
				cache.put(tpa.getTPAID(), ref);
				idMap.put(concatenated, tpa.getTPAID());
				idMap.releaseWriteLockOnKey(concatenated);
				cache.releaseWriteLockOnKey(tpa.getTPAID());
			}
		}	
	}			


	public void delete(String senderID, String receiverID, String agreementID)
	{
		if ( cachesAreOK )
		{
			String concatenated = concatenateKey(senderID, receiverID, agreementID);
			// With no mapping for the triple, nothing is removed from either cache.
			String tpaId = ((String)idMap.get(concatenated));
			
			if ( !"".equals(tpaId) && tpaId != null )
			{
				// This method takes cache before idMap, the same order used by get and
				// put.
				cache.acquireWriteLockOnKey(tpaId);
				idMap.acquireWriteLockOnKey(concatenated);
				cache.remove(tpaId);
				idMap.remove(concatenated);
				idMap.releaseWriteLockOnKey(concatenated);
				cache.releaseWriteLockOnKey(tpaId);
			}
		}
	}		


	public void deleteAll()
	{
		if ( cachesAreOK )
		{
			synchronized ( cache )
			{
				synchronized ( idMap )
				{
					cache.removeAll();
					idMap.removeAll();
				}
			}
		}
	}		



	
	/**
	 * No separator is used, so ("ab","c","d") and ("a","bc","d") both give "abcd", and a null part
	 * is appended as "null".
	 */
	private String concatenateKey(String senderID, String receiverID, String agreementID)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(senderID);
		sb.append(receiverID);
		sb.append(agreementID);
		return sb.toString();
	}
}
