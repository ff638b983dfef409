/*
 * Keeps BizDocAttribute definitions in a shared cache backed by the database, guarded by one
 * static ReentrantReadWriteLock. fillCache clears and reloads the cache under the write lock,
 * while get, getByName and list read it under the read lock. insert and update write to the
 * database first, put into the cache only when that write reports success, and then call
 * ClusterSyncUtil.notifyChange. disable, enable and setPersist read an attribute with deleted ones
 * included, change one flag and save it through update. listSystemAttributes,
 * listTypesForAttribute and queryAttributes query the database directly, and all methods except
 * queryAttributes log an SQLException and rethrow it as DatastoreException.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.cache.TNCacheTypes;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

public class BizDocAttributeStore {
	
	/**
	 * Set by the static initializer. fillCache and getCacheAsHashtable fetch it again if it is
	 * still null, while get and list return null in that case.
	 */
	static IEHCache cache = init();
	static IEHCache init(){
		return TNCacheTypes.BizDocAttribute.getCache();
	}
    
    /**
     * Guards the whole cache: readers hold the read lock, and reloads and writes hold the write
     * lock. The write lock is reentrant, so each nested lock call must be matched by its own
     * unlock.
     */
    static ReadWriteLock readwriteLock = new ReentrantReadWriteLock();


    public static void fillCache(boolean includeDeleted) throws DatastoreException {

        SystemLog2.log(6,
                       0,
                       2094,
                       Boolean.toString(includeDeleted));

        try {
			if(cache==null){
				cache = TNCacheTypes.BizDocAttribute.getCache();
			}
        	try {
        		readwriteLock.writeLock().lock();
        		// Emptied before reloading so that entries no longer loaded do not remain. Readers
        		// that take the read lock wait until the reload finishes, so they never see a
        		// half-filled cache.
        		cache.removeAll();
        		
        		
        		BDAttributeOperations.getAll(cache, includeDeleted);
        		 SystemLog2.log(6,
                         0,
                         2113,
                         Integer.toString(cache.size()));
        	} finally {
        		readwriteLock.writeLock().unlock();
        	}
        } catch (SQLException e) {

            SystemLog2.logInfo(0,
                               2120);
            SystemLog2.log(4,
                           e);

            // The SQLException is kept as the cause, so callers can still inspect the database
            // error.
            final DatastoreException bde =
                new DatastoreException(
                		      SystemLog2.clientFormat(1,
                                          4008,
                                          e.getLocalizedMessage()), 
                			e);
           
            throw bde;
        }
    }
    

    public static Enumeration listSystemAttributes() throws DatastoreException {


        try {
            Hashtable<String,BizDocAttribute> systemAttributes = new Hashtable<String,BizDocAttribute>();
            
            // insert keeps system attributes out of the cache, so they are read here from the
            // database instead.
            BDAttributeOperations.getAllSystemAttributes(systemAttributes);
    	    

    		SystemLog2.log(6,0,2113,Integer.toString(systemAttributes.size()));
        	return systemAttributes.elements();

        } catch(SQLException e) {


            SystemLog2.logInfo(0,2120);

            SystemLog2.log(4, e);

            final DatastoreException bde = new DatastoreException(
                SystemLog2.clientFormat(1,
                                        4008,
                                        e.getLocalizedMessage()), e);

            throw bde;
        }
    }
    

    public static Enumeration list(boolean includeDeleted) {
    	   	
        try {
             // The read lock covers only building the Hashtable copy. The returned enumeration
             // walks that copy after the lock is released, so later additions or removals in the
             // cache do not change what it yields.
             readwriteLock.readLock().lock();
             // Returns null, not an empty enumeration, when no cache was obtained.
             if (cache == null)
                return null;
            return new BizDocAttributeEnumeration(
                 getCacheAsHashtable().elements(), includeDeleted
            );
        } finally {
            readwriteLock.readLock().unlock();
        }
        
    }
    
    private static Hashtable<String, BizDocAttribute> getCacheAsHashtable() {
    	Hashtable<String,BizDocAttribute> _cacheHTable=new Hashtable<String,BizDocAttribute>();
    	if (null == cache) {
    		cache=TNCacheTypes.BizDocAttribute.getCache();
    	}
    	for (Object key:cache.getKeys()) {
    		// Only keys that the cache still reports as present are copied.
    		if (cache.isKeyInCache(key)) {
    		_cacheHTable.put((String)key, (BizDocAttribute)cache.get(key));
    		}
    	}
    	return _cacheHTable;
    }


    public static BizDocAttribute get(String id) {
    	return get(id, false);
    }
    
    public static BizDocAttribute get(String id, boolean returnDeleted) {

        BizDocAttribute attribute = null;

        if (null == cache) {
            return null;
        }

        try {
        	readwriteLock.readLock().lock();
        	// The per-key read lock is taken inside the global read lock, in the same order that
        	// writers use, and both are released in finally.
        	cache.acquireReadLockOnKey(id);
       			if (cache.isKeyInCache(id)) {
       				attribute = (BizDocAttribute) cache.get(id);
       			}
        	}
       finally{
        	cache.releaseReadLockOnKey(id);
        	readwriteLock.readLock().unlock();
        }

        if (attribute == null)
        	return attribute;

    	// Deleted attributes are returned only when returnDeleted is true. For example, get(id)
    	// passes false, so a disabled attribute reads as null.
    	if (!attribute.isDeleted()) 
    		return attribute;
    	
    	// if isDeleted is true then return object only 
    	// if returnDeleted is true otherwise return null
    	if (returnDeleted) 
    		return attribute;
    	
    	return null;
    }
    
    public static BizDocAttribute getByName(String name, boolean returnDeleted) {
        try {
            readwriteLock.readLock().lock();
            // create attribute representing the searchable field "attributeName" in the EHCache
            Attribute<String> name_attr = cache.getSearchAttribute("attributeName");
            
            // create query against the attribute cache. When run, we expect one BizDocAttribute object in the result
            Results results = cache.createQuery().includeValues().addCriteria(name_attr.eq(name)).execute();

            // we return a null object if the query did not return the desired value
            if (null == results || results.size()==0)   return null;
            // When several entries share the name, the first result is returned.
            return (BizDocAttribute)results.all().get(0).getValue();
        } finally {
            readwriteLock.readLock().unlock();
        }
    }
    
    public static boolean insert(BizDocAttribute attribute) throws DatastoreException {
    
      String id   = attribute.getId();
      if (id == null) {
        // A missing id is taken from Counter.next() and written back into the attribute before the
        // key lock uses it.
        id = Counter.next();
        attribute.setId(id);    
      }
      
      final String name = attribute.getName();

      try {        
          // The global write lock is taken before the per-key write lock, in the order get and
          // fillCache take theirs. Both are held across the database write and the cache put, and
          // released in finally even when SQLException is thrown.
          readwriteLock.writeLock().lock();
          cache.acquireWriteLockOnKey(id);
          boolean b = BDAttributeOperations.insert(attribute);
          // The cache is updated only after the database insert reports success, and system
          // attributes are never put into the cache here.
          if(b && !attribute.isSystem()){          
            try {
               // This is a second, reentrant hold on the write lock: this finally drops it and the
               // outer finally drops the first.
               readwriteLock.writeLock().lock();
               cache.put(id, attribute);  
               ClusterSyncUtil.notifyChange(3, null);
            } finally{
               readwriteLock.writeLock().unlock();
            }
          }
          return b;
      } catch (SQLException e) {
        final DatastoreException bde =
            new DatastoreException(SystemLog2.clientFormat(1,
                                     4009, 
                                     name,
                                     e.getLocalizedMessage()), e);

        // Logs the id, which may have just been generated by Counter.next.
        SystemLog2.logInfo(0,2088, 
                   new String[]{ id, name });
       
        SystemLog2.log(4, e);
        throw bde;
      } finally {
			readwriteLock.writeLock().unlock();
			cache.releaseWriteLockOnKey(id);
      }

    }

    

    
    /*
     * @return ids of the types which the attribute belongs to
     */
	public static String[] listTypesForAttribute(String id) throws DatastoreException {
		
		String [] types=null;
		
		try {
            // Reads straight from the database through BDTypeAttributeOperations; the cache is not
            // consulted.
            types = BDTypeAttributeOperations.listTypesForAttribute(id);
        
        } catch (SQLException e) {
      
            final DatastoreException bde =
                new DatastoreException(SystemLog2.clientFormat(1,
                                         4010,
                                         id,
                                         e.getLocalizedMessage()), e);

            SystemLog2.logInfo(0,2022, id);

            SystemLog2.log(4, e);

            throw bde;
        }	
		return types;
	
	} 
    
    public static boolean update(BizDocAttribute attribute) throws DatastoreException {
        
        final String id = attribute.getId();
        final String name = attribute.getName(); 

        try {            
            // global lock first, as in insert
            readwriteLock.writeLock().lock();
            cache.acquireWriteLockOnKey(id);
            boolean b = BDAttributeOperations.update(attribute);
            // Unlike insert, update caches the attribute whenever the database write succeeds,
            // including system attributes.
            if(b){
                try {                    
                    readwriteLock.writeLock().lock();
                    cache.put(id, attribute);
                    ClusterSyncUtil.notifyChange(3, null);
                } finally{
                    readwriteLock.writeLock().unlock();
                }             
            }
            return b;
        } catch (SQLException e) {
            
            final DatastoreException bde =
                new DatastoreException(SystemLog2.clientFormat(1,
                                         4011, 
                                         id,
                                         e.getLocalizedMessage()), 
                                   e);

            SystemLog2.logInfo(0,2041,
                               new String[]{ id, name });            

            SystemLog2.log(4, e);

            throw bde;
        } finally{
			readwriteLock.writeLock().unlock();
			cache.releaseWriteLockOnKey(id);  
        }
        
    }

	public static boolean disable(String id) throws DatastoreException {
			return p_markDelete(id, true);
	}

	public static boolean enable(String id) throws DatastoreException {
		return p_markDelete(id, false);
	}

	private static boolean p_markDelete(String id, boolean delete) throws DatastoreException {
		
		// Reads with returnDeleted true, so an already disabled attribute can still be found and
		// enabled again; an unknown id gives false.
		BizDocAttribute attribute = BizDocAttributeStore.get(id,true);
		
		 if (attribute == null) {
			 return false;
		 }
		 
	     attribute.setDeleted(delete);	 
	     
	     // update writes the changed flag to the database, refreshes the cache entry, and its
	     // result is returned.
	     return BizDocAttributeStore.update(attribute);
	}
	
	
	
	public static boolean setPersist(String id, boolean persist) throws DatastoreException {
			
		// Deleted attributes are included, so persistence can also be changed on disabled ones.
		BizDocAttribute attribute = BizDocAttributeStore.get(id,true);
		
		 if (attribute == null) {
			 return false;
		 }
	     attribute.setPersist(persist);	 
	     
	     return BizDocAttributeStore.update(attribute);		
		
	}	
	
	 public static String[] queryAttributes(String query)
	        throws ServiceException, SQLException, IOException
	    {
	        StringBuffer sb = new StringBuffer();
	        sb.append("Select attributeID from bizdocattributedef ");
	        // Get SQL string from query
	        String clause = GenericSearchParser.getGenericSearchSQL(query,new String[]{"AttributeName"});
	        if ((clause != null))
	        {
	            sb.append(" where ");
	            sb.append(clause);
	        }
	        sb.append(" ORDER BY AttributeName");
	        
	        IData inputs = QueryResult.RunQuery(sb.toString(), new String[]{"attributeID"}, -1);
	        java.util.Vector<IData> rvec = (java.util.Vector) ValuesEmulator.get(inputs, "results");
            int rcount = ValuesEmulator.getInt(inputs, "resultCount");
	        // The array is sized from resultCount and filled from the results vector. Each row's
	        // attributeID string is then copied out in query order.
	        IData[] rows = new IData[rcount];
	        rvec.copyInto(rows);
	        String[] attribIds = new String[rows.length];
	        for (int idx = 0; idx < rows.length; idx++)
	        {
	            attribIds[idx] = ValuesEmulator.getString(rows[idx], "attributeID");
	        }
	        return attribIds;
	    }
	 

	
}
