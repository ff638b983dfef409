/*
 * Gives static access to three shared caches: profile summaries, a map from external to internal
 * IDs, and full profiles. All are fetched once in the static initializer. Every key-based method
 * skips a null key, so it takes no lock, writes nothing and looks up null. Locks are taken per key
 * and must be released on the same cache with the same key.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.cache.TNCacheTypes;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

public abstract class ProfileCacheOps {

	
	private static IEHCache summaries;
	private static IEHCache idMap;
	private static IEHCache profiles;

	static{

		summaries = TNCacheTypes.ProfileSummaries.getCache();
		idMap     = TNCacheTypes.ProfileidMap.getCache();
		profiles  = TNCacheTypes.Profile.getCache();



	}

	/**
	 * Pair each acquire with the matching release. A null key skips both, so the pair stays
	 * balanced.
	 */
	public static void acquireWriteLockOnSummariesKey(String key){

		if(key != null)
			summaries.acquireWriteLockOnKey(key);
	}

	public static void releaseWriteLockOnSummariesKey(String key){
		
		if(key != null)
			summaries.releaseWriteLockOnKey(key);
	}

	public static void acquireWriteLockOnidMapKey(String key){

		if(key != null)
			idMap.acquireWriteLockOnKey(key);
	}

	public static void releaseWriteLockOnidMapKey(String key){
		
		if(key != null)
			idMap.releaseWriteLockOnKey(key);
	}

	public static void acquireWriteLockOnprofilesKey(String key){

		if(key != null)
			profiles.acquireWriteLockOnKey(key);
	}

	public static void releaseWriteLockOnProfilesKey(String key){
		
		if(key != null)
			profiles.releaseWriteLockOnKey(key);
	}
    
	public static void putOnSummaries(String key,ProfileSummary val){

		if(key != null)
			summaries.put(key,val);
	}

	public static void putOnidMap(String key,String val){

		if(key != null)
			idMap.put(key,val);
	}

	public static void putOnProfiles(String key,Profile val){

		if(key != null)
			profiles.put(key,val);
	}

	/**
	 * Returns null both for a null key and for an absent entry. The cast relies on only
	 * ProfileSummary values being put here.
	 */
	public static ProfileSummary getFromSummaries(String key){

		ProfileSummary psum = null;
		if(key != null)
			psum = (ProfileSummary)summaries.get(key);
		return psum;
	}

	public static String getFromidMap(String key) {

		String intId = null;
		if(key != null)
			intId = (String)idMap.get(key);
		return intId;
	}

	public static Profile getFromProfiles(String key) {

		Profile prof = null;
		if(key != null)
			prof = (Profile)profiles.get(key);
		return prof;
	}

	

	public static void removeFromSummaries(String key){

		if(key != null)
			summaries.remove(key);
	}
	
	public static void removeFromProfiles(String key){

		if(key != null)
			profiles.remove(key);
	}
	
	public static void clearSummaries(){
		summaries.removeAll();
	}

	public static void clearidMap(){
		idMap.removeAll();
	}


	public static void clearProfiles(){
		profiles.removeAll();
	}

	public static List<String> getSummariesKeys(){

		return summaries.getKeys();
	}


	/* 
	 * Looks up the profile summary with the given display name; returns it only
	 * when exactly one summary matches.
	 */

	public static ProfileSummary querySummariesOnDisplayName(String pname){
		
		ProfileSummary psum = null;
		
		Attribute<String> attrDisplayName = summaries.getSearchAttribute("displayName");
		net.sf.ehcache.search.Query query = summaries.createQuery();
		query.includeValues();
		// If the cache defines no displayName search attribute, the query has no criteria and
		// matches every entry. With exactly one cached summary, that summary is returned whatever
		// the name.
		if(attrDisplayName != null)
			query.addCriteria(attrDisplayName.eq(pname));
		
		Results result = query.execute();
		
		// Zero or several matches give null. For example, two summaries that share a display name
		// return null rather than either one.
		if(result != null && result.size() == 1)
			psum = (ProfileSummary)result.all().get(0).getValue();

		return psum;
	
	}
	
	
	/**
	 * Only IDs of the default ID type are cached, external ID to internal ID; other types are
	 * skipped.
	 */
	public static void updateIDMap(Vector ids, boolean refresh) throws ProfileStoreException
	{
		if ((ids == null) || (ids.size() == 0))
			return;
		Enumeration en;
		boolean updated = false;
		int defType = ProfileStore.getDefaultIDType();
		for (en = ids.elements(); en.hasMoreElements();)
		{
			ID id = (ID) en.nextElement();
			if (id.getIDType() == defType)
			{
				ProfileCacheOps.putOnidMap(id.getExternalID(), id.getInternalID());
				// The flag is set only when refresh is requested. The store refresh then runs once
				// after the loop, and only if at least one ID was cached.
				if (!updated && refresh)
					updated = true;
			}
		}
		
		try
		{
			if (refresh && updated)
				ProfileStore.refreshIDMap();
		} catch (SQLException se)
		{
    		// A SQL failure during refresh is wrapped in a ProfileStoreException. Entries already
    		// put stay in the cache.
    		throw new ProfileStoreException(SystemLog2.clientFormat(3, 4257), se);
		}

	}
	
}
