package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.cache.TNCacheTypes;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeReg;
import com.wm.app.tn.doc.MissingDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.RestrictedFeatureException;
import com.wm.app.tn.util.ServiceMapper;
import com.wm.app.tn.util.SortedIDataList;
import com.wm.app.tn.util.TNSecurity;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.List;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * BizDocTypeStore maintains an in-memory cache of all BizDocType templates
 * and simulates a JDBC table containing BizDocType records.  Each BizDocType
 * template describes a particular type of BizDoc.
 */
public class BizDocTypeStore {
	
	/**
	 * The in-memory cache
	 */
	static IEHCache cache=init();
	
	static IEHCache init() {
		return  TNCacheTypes.BizDocType.getCache() ;
	}

	/**
	 * The registry that recognition uses: the cached types that are not deleted. fillCache
	 * fills it anew; insert, update and delete keep it in step.
	 */
	public static volatile BizDocTypeReg registry = new BizDocTypeReg();

	/** Replaces the registered type of that id with the given one; a deleted type or null only removes it. */
	static void register(String id, BizDocType type) {
		BizDocTypeReg reg = registry;
		reg.remove(reg.getType(id));
		if (type != null && !type.isDeleted()) reg.add(type);
	}
	/**
	 * 'cacheRWLock' is the multi-reader-single-writer lock used to block the access to the cache during
	 * one of following scenarios : While repopulating the cache ( startup stage and during refresh).
	 * Write locking is required only during the startup of the Trading Networks package or during the cache refresh.
	 * For rest of the time the read locking is used to ensure the immutability of the cache.
	 */
	private static ReentrantReadWriteLock cacheRWLock = new ReentrantReadWriteLock();
	
	/**
	 * Syntactic Sugar: returns the read/write lock held on this cache.
	 */
	public static ReentrantReadWriteLock getCacheRWLock(){
		return cacheRWLock;
	}
    /**
     * Fill the cache with BDTypes from the database.
     *
     * @param includeDeleted whether to include deleted document types or not
     *
     * @exception DatastoreException if an operation on the cache causes an exception (e.g.,
     * the database is not available or there is a duplicate key value).
     */
    public static void fillCache(boolean includeDeleted)
      throws DatastoreException {
	  // Records whether this call took the write lock, so a caller that already holds it
	  // (reentrant refresh) does not have it released underneath it in the finally block.
	  boolean writeLockedFlag = false;
	  try {
		  if (!getCacheRWLock().isWriteLockedByCurrentThread()) {
		        getCacheRWLock().writeLock().lock();
		        writeLockedFlag = true;
		  }
      	SystemLog2.log(6, 0, 2123);

      try {
    	  // The new entries are loaded into a cache object obtained the same way as the static
    	  // one; the loop below checks keys against the static cache, so readers see the refreshed
    	  // types only through that shared cache.
    	  IEHCache newCache = TNCacheTypes.BizDocType.getCache() ;
    	  BDTypeOperations.getAll(newCache, includeDeleted);
          // BDTypeOperations.getAll leaves per-row read failures under "$errors"; the cast and
          // size() assume that entry is always present, so a missing entry would end in a
          // NullPointerException.
          Vector errs = (Vector)newCache.get("$errors");
          if (errs.size() > 0) {
            // There were exceptions while reading some rows.  Throw it up to the caller but construct
            // the message listing all of the exceptions.
            DatastoreException exc = new DatastoreException(
              SystemLog2.serverFormat(0, 2148));
            // All row errors are gathered into one DatastoreException, so the caller sees every
            // bad row at once rather than only the first.
            for (int i = 0; i < errs.size(); i++) {
              Exception t = (Exception)errs.elementAt(i);
              exc.addException(t);
            }
            throw exc;
          }
          // There may be invalid document type definitions.  When we tried to find the object
          // corresponding to the class name, we couldn't find a class. Just register class names
          // corresponding to these invalid type definitions, and log such errors. These types will
          // be disabled.
          Hashtable classErrs = (Hashtable)newCache.get("$classErrs");
          // "$classErrs" maps type id to type name for rows whose class could not be found; unlike
          // "$errors" it may be absent.
          if (classErrs != null && classErrs.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            Enumeration keys = classErrs.keys();
            String id = null;
            String name = null;
            int i = 0;
            while (keys.hasMoreElements()) {
              id = (String)keys.nextElement();
              name = (String)classErrs.get(id);
              // Each type whose class cannot be found is still cached, as a MissingDocType with
              // the same id and name, so lookups by id find a placeholder instead of null.
              MissingDocType t = new MissingDocType();
              t.setId(id);
              t.setName(name);
              newCache.put(id, (BizDocType)t);
              // Separator goes before every entry except the first; two bad types log as
              // "{TypeId=a,TypeName=x ; TypeId=b,TypeName=y}".
              if (++i != 1) sb.append(" ; ");
              sb.append("TypeId=");
              sb.append(id);
              sb.append(",TypeName=");
              sb.append(name);
            }
            sb.append("}");
            SystemLog2.logError(
              1, 2090,
              sb.toString());
          }

          // Go through the cache and cleanup the error entries.
          newCache.remove("$errors");
          newCache.remove("$classErrs");
          SystemLog2.log(6, 0, 2122,
                     Integer.toString(newCache.size()));

              
          // Now that we have the object set the service names allocated to this document type.
          // set the dup check service and attribute transformation services.
          BizDocTypeReg reg = new BizDocTypeReg();
          if (newCache != null) { 
             // Service mappings are refreshed only for keys present in both the new and the static
             // cache; a key missing from the static cache is skipped.
             for(Object key:newCache.getKeys()) { 
                if (!cache.isKeyInCache(key))
                   continue;
	              BizDocType type = (BizDocType)newCache.get(key);
	              if (!type.isDeleted()) reg.add(type);
	              String typeName = type.getName();
	              String dupChkSvc = type.getPreRoutingFlags().getDupCheckSvc();
	              ServiceMapper.setDupCheckMapping(typeName, dupChkSvc);
	              ServiceMapper.setAttribTransformMapping
	                  (typeName, getAttribTransformSvcs(type));
        	  } 
          } 
          registry = reg;
              
        } catch(SQLException e) {
          SystemLog2.logInfo(0, 2061);
          SystemLog2.log(4, e);
          throw new DatastoreException(
            SystemLog2.clientFormat(0, 2149, e.getLocalizedMessage()), e);
        }
      } finally {
          
          // Unlock only if this call locked; unlocking a lock taken by the caller would break the
          // caller's locking.
          if (writeLockedFlag) {
          	getCacheRWLock().writeLock().unlock();
      	}
      }
    }

    /**
     * Check search string against names and create list of match service names
     *
     * @param searchStr string to matach against names
     * @exception DatastoreException if the query operation fails
     */
    public static String[] queryTypes(String searchStr)
      throws DatastoreException {
        return queryTypes(searchStr, false);
    }

    /**
     * Check search string against names and create list of match service names
     *
     * @param searchStr string to matach against names
     * @param includeDeleted also show deleted types
     * @exception DatastoreException if the query operation fails
     */
    public static String[] queryTypes(String searchStr, boolean includeDeleted)
      throws DatastoreException {
      try {
        return BDTypeOperations.queryTypes(searchStr, includeDeleted);
      } catch(SQLException e) {
        SystemLog2.logInfo(0, 2061);
        SystemLog2.log(4, e);
        throw new DatastoreException(
            SystemLog2.clientFormat(0, 2149, e.getLocalizedMessage()), e);
      }
    }

    /**
     * Check search string against names and create list of match service names
     *
     * @param searchStr string to match against names
     * @param includeDeleted also show deleted types
     * @exception DatastoreException if the query operation fails
     */
    public static String[] queryTypesWithDLS(String searchStr, boolean includeDeleted)
        throws DatastoreException {
          try {
        	// Privileged users get the unrestricted query; everyone else gets the DLS-filtered
        	// variant.
        	if (RoleBasedAccess.isPrivilagedUser())
        		return BDTypeOperations.queryTypes(searchStr, includeDeleted);
           else
        	return BDTypeOperations.queryTypesWithDLS(searchStr, includeDeleted);
          } catch(SQLException e) {
            SystemLog2.logInfo(0, 2061);
            SystemLog2.log(4, e);
            throw new DatastoreException(
                SystemLog2.clientFormat(0, 2149, e.getLocalizedMessage()), e);
          }
     }

    /**
     * List all of the document types in the repository.
     *
     * @param includeDeleted also show deleted types
     * @return a string array of the  document types
     * in the repository, or null if there is a problem
     * reading the cache.
     */
    public static String[] list(boolean includeDeleted) {
        return list(includeDeleted, true);
    }
    
    /**
     * List all of the document types in the repository.
     *
     * @param includeDeleted also show deleted types
     * @param includeHidden also show hidden types
     * @return a string array of the  document types
     * in the repository, or null if there is a problem
     * reading the cache.
     */
    public static String[] list(boolean includeDeleted, boolean includeHidden) {
      
      // Null signals that the cache is unavailable, which is different from an empty array meaning
      // no types matched.
      if (cache == null)
        return null;
      try {
    	  // The read lock keeps a concurrent fillCache from changing the cache while its keys are
    	  // walked.
    	  getCacheRWLock().readLock().lock();
	      Vector matches = new Vector();
	      for(Object key:cache.getKeys()) { 
	          // A key listed by getKeys may already be gone, so each one is checked again before
	          // its value is used.
	          if (!cache.isKeyInCache(key))
	             continue;
	
	          BizDocType docType = (BizDocType)cache.get(key);
	          if ((!includeDeleted && docType.isDeleted())
	                  || (!includeHidden && docType.isHidden()))
	             continue;
	          matches.addElement(docType.getId());
	      }
	       String[] ary = new String[matches.size()];
	       for (int i = 0; i < matches.size(); i++)
	         ary[i] = (String)matches.elementAt(i);
	       return ary;
		} finally {
			getCacheRWLock().readLock().unlock();
		}
    }

    /**
     * Return the document type corresponding to the passed id.
     *
     * @param id identifies the document type to return
     * @return the requested document type or null if not found
     */
    public static BizDocType get(String id) {
        return get(id, false);
    }

    /**
     * Return the document type corresponding to the passed id.  Optionally allow
     * document types marked deleted to be also returned.
     *
     * @param id identifies the document type to return
     * @param returnDeleted if true allow deleted document types to be returned.
     * @return the requested document type or null if not found
     */
    public static BizDocType get(String id, boolean returnDeleted) {
    	return get(id, returnDeleted, true) ; 
    }
    
    public static BizDocType get(String id, boolean returnDeleted, boolean returnHidden) {
        BizDocType docType = null;
        if (cache != null) {
          try {
    		  // A per-key read lock is enough for a single lookup; the global read/write lock is
    		  // not taken here.
    		  cache.acquireReadLockOnKey(id);
		      if (cache.isKeyInCache(id))
                       docType = (BizDocType)cache.get(id);
 		  } finally {
    	  	cache.releaseReadLockOnKey(id);
		  }
        }
        // Filtering happens after the lock is released, so a type that is deleted or hidden and
        // not requested comes back as null, exactly like an unknown id.
        if (docType == null )return  docType ;
        
        if ((!returnDeleted && docType.isDeleted())
                || ( !returnHidden && docType.isHidden()))
        	return null ;
        return docType;

    }
    
    public static BizDocType getByName(String name, boolean returnDeleted, boolean returnHidden) {
    	
    	if (null == cache )
    		return null;
    	
    	// Lookup uses the cache's "typeName" search attribute rather than the id key; the
    	// returnDeleted and returnHidden flags are not applied.
    	Attribute<String> name_attr = cache.getSearchAttribute("typeName") ; 
    	
    	Results results = cache.createQuery().includeValues().addCriteria(
    			name_attr.eq(name)).execute();
    	if ( null == results || results.size() == 0)
    		return null ;
    	// If several types share the name, whichever result comes first is returned.
    	return (BizDocType) results.all().get(0).getValue() ; 
    }

    /**
     * Insert a new document type into the repository.
     *
     * @param docType the document type to insert
     *
     * @return true if that object is inserted
     *
     * @exception DatastoreException if an error occurs while inserting.
     */
    public static boolean insert(BizDocType docType, String bypassCheck)
      throws DatastoreException, RestrictedFeatureException {
		
		IData syncInput = null;

		// The string "true" for bypassCheck skips the feature check; otherwise the insert goes
		// ahead only while feature 0 is not disabled for the current user.
		if((bypassCheck != null && bypassCheck.equals("true"))|| !TNSecurity.isDisabled(0, InvokeState.getCurrentUser())){
			DatastoreException err = null;
			// fill in the document ID if not provided
			String id = docType.getId();
			// A type with no id is given the next Counter value, and that id is written back onto
			// the caller's object.
			if (id == null) {
			  id = Counter.next();
			  docType.setId(id);
			}
			// Name uniqueness is checked here.
			String name = docType.getName();
			if (name != null) {
			  // The name is trimmed before the uniqueness check, so " X " and "X" count as the
			  // same name.
			  name = name.trim();
			  docType.setName(name);
			}
			boolean saved = false;
			
			try {
		    
				// The check includes deleted and hidden types, so a name stays taken while a type
				// using it is only marked deleted.
				if (getByName(name, true, true)!=null)
					throw new SQLException(SystemLog2.clientFormat(0, 2112,
							name)) ;
		
				try {
					cache.acquireWriteLockOnKey(id);
					saved = BDTypeOperations.insert(docType);
				}
				finally {
					// The cache entry is added only after the database insert succeeds, and it
					// happens inside finally so it is done before the key's write lock is
					// released.
					if (saved) cache.put(id, docType);
				  	cache.releaseWriteLockOnKey(id);
				}
				if (saved) {
				      register(id, docType);
				      // Set the service mapping for the newly added doctype
				      ServiceMapper.setDupCheckMapping(
				        name, docType.getPreRoutingFlags().getDupCheckSvc());
				      String[] xforms = getAttribTransformSvcs(docType);
				      // The transform mapping is set only when the type has at least one external
				      // transform service; an empty or null list leaves any earlier mapping
				      // untouched.
				      if (xforms != null && xforms.length > 0) {
				        ServiceMapper.setAttribTransformMapping(
				            name, getAttribTransformSvcs(docType));
				      }
				      
				      //TP Type , also send notification to other node, in case,
				      //same node TP not available.
				      if(docType.getClass().getName().indexOf("EDITransactionDocType") != -1 
				      && docType.getName() != null && docType.getName().trim().length() > 0)
				      {
				    	  // An EDI transaction type name is taken as three space-separated parts:
				    	  // standard, version and transaction. A name with fewer than three parts
				    	  // throws ArrayIndexOutOfBoundsException here.
				    	  String[] ediDocTypeInfo = docType.getName().split(" ");
				    	  syncInput = IDataFactory.create();
				    	  IDataCursor cursor = syncInput.getCursor();
				    	  cursor.insertAfter("standard"  , ediDocTypeInfo[0]);
				    	  cursor.insertAfter("version"   , ediDocTypeInfo[1]);
				    	  cursor.insertAfter("transaction" , ediDocTypeInfo[2]);
				    	  cursor.insertAfter("createIfNotFound" , "true");
				    	  cursor.destroy();
				      }
				      // Other nodes are told about every successful insert; syncInput stays null
				      // unless the type is an EDI transaction type.
				      ClusterSyncUtil.notifyChange(1,syncInput);
				}
		      } catch(SQLException e) {
		        err = new DatastoreException(SystemLog2.clientFormat(0, 2150,
		          id, e.getLocalizedMessage()), e);
		      } catch(IOException e) {
		        err = new DatastoreException(SystemLog2.clientFormat(0, 2151,
		          id, e.getLocalizedMessage()), e);
		      }
		      if (err != null) {
		        SystemLog2.logInfo(0, 2069, new String[]{id, name});
		        SystemLog2.log(4, err);
		        throw err;
		      }
		return saved;
		}else{
			throw new RestrictedFeatureException(SystemLog2.clientFormat(
					3, 1027));
		}
    }

    /**
     * Update an doctype in the document type repository.
     *
     * @param docType the doctype to update
     *
     * @return true if that object is updated
     *
     * @exception DatastoreException if an error occurs while updating.
     */
    public static boolean update(BizDocType docType) throws DatastoreException {

      DatastoreException err = null;
      String id = docType.getId();
      String name = docType.getName();
      boolean updated = false;
      try {
         // The key's write lock covers the database update, the cache replacement and the mapping
         // changes, and the finally block releases it on every path.
         cache.acquireWriteLockOnKey(id);
         updated = BDTypeOperations.update(docType);
	     if (updated) {
	    	 // The cache is replaced only when the database reports success, so a failed update
	    	 // leaves the earlier cached object in place.
	    	 cache.put(id, docType);
	    	 register(id, docType);
	    	 
	    	 ServiceMapper.setDupCheckMapping(name,
             docType.getPreRoutingFlags().getDupCheckSvc());
      		 ServiceMapper.setAttribTransformMapping(name,
                getAttribTransformSvcs(docType));     	
		     ClusterSyncUtil.notifyChange(1, null);
		 }
		
      } catch(SQLException e) {
        err = new DatastoreException(SystemLog2.clientFormat(0, 2152,
          id, e.getLocalizedMessage()), e);
      } catch( IOException e) {
	        err = new DatastoreException(SystemLog2.clientFormat(0, 2153,
		          id, e.getLocalizedMessage()), e);	  
      } finally {
        cache.releaseWriteLockOnKey(id);
      }

      if (err != null) {
        SystemLog2.logInfo(0, 2023, new String[]{id, name});
        SystemLog2.log(4, err);
        throw err;
      }
      return updated;
    }

    /**
     * Save the information on the correlations in the BizDocType defined for a particular attribute.
     * Any error is ignored.
     *
     * @param conn the database connection to use
     * @param docType the doctype whose correlations are saved
     */
  public static void updateCorellations(Connection conn, BizDocType docType) throws Exception{
    // Every exception, including one from the cluster notification, is swallowed, so callers
    // cannot tell whether the correlations were saved.
    try {
       BDTypeAttributeOperations.putCorrelations(conn, docType);
	     ClusterSyncUtil.notifyChange(1, null);
    }
    catch( Exception e){
    }
}



    /**
     * Delete an document type from the document type repository.  If
     * delDocuments is true, all documents of that type will also be 
     * deleted.
     *
     * @param typeId the identifier of object to be removed
     * @param delDocuments deletes the documents of this doctype
     *
      * @return No. of rows deleted
     * @exception DatastoreException if an error occurs while deleting.
     */
    public static int delete(String typeId, boolean delDocuments)
      throws DatastoreException {
    
    	return delete(typeId, delDocuments, false);
    }

    /**
     * Delete an document type from the document type repository.  If
     * delDocuments is true, all documents of that type will also be 
     * deleted.
     *
     * @param typeId the identifier of object to be removed
     * @param delDocuments deletes the documents of this doctype
     * @param delEvents deletes the events of this doctype
     *
      * @return No. of rows deleted
     * @exception DatastoreException if an error occurs while deleting.
     */
    public static int delete(String typeId, boolean delDocuments, boolean delEvents)
    throws DatastoreException {
        int count = 0;
        try {
          // delete documents for this type.
          if (delDocuments) {
    		  // delete all documents of that type
    		  BizDocStore.deleteDocuments(null, null, null, typeId, false);
          }
          //Also delete events if specified
          if ( delEvents ){
              EventQuery query = new EventQuery();
              String[] relatedTypeIds = { typeId };
              query.setRelatedDocTypeID(relatedTypeIds);
              
              BizDocStore.deleteEvents(query);
          }
          // Remove type from dls before deleting it
          DLSOperations.deleteBizDocTypeDefAssociationWithDLS(typeId);
          // Now the document type itself.
          BizDocType docType = null;
          try {
  		  	  // The type is read first, under a read lock, so its name can still be used for
  		  	  // clearing the mappings after the cache entry is removed.
  		  	  cache.acquireReadLockOnKey(typeId);
		          if (cache.isKeyInCache(typeId))
                   docType = (BizDocType)cache.get(typeId);
 		  } finally {
    		cache.releaseReadLockOnKey(typeId);
		  }
          try {
         	cache.acquireWriteLockOnKey(typeId);
			count = BDTypeOperations.delete(typeId);
		  } finally {
			  // Cleanup runs only when the database deleted at least one row. If the type was not
			  // cached, docType is null and there are no mappings by name to clear.
			  if (count > 0) {
			    // remove it from the cache.
			    cache.remove(typeId);
			    register(typeId, null);
			    if (docType != null) {
			      ServiceMapper.setDupCheckMapping(docType.getName(), null);
			      ServiceMapper.setAttribTransformMapping(
			                  docType.getName(), null);
			    }
			    ClusterSyncUtil.notifyChange(1, null);
			  }
			  cache.releaseWriteLockOnKey(typeId);
		  }
		
		} catch(SQLException e) {
		  throw new DatastoreException(SystemLog2.clientFormat(0, 2180,
		    typeId, e.getLocalizedMessage()), e);
      }
      return count;
    }

    /**
     * Returns a list of document types sorted by TypeName within the
     * time period and matching criteria specified, for example, 'list
     * the names of all document types created or changed on or 
     * after LACreateDate'
     *                  
     * @param typeID TypeID of TypeDefClass, filter to match type identifier
     * @param typeName TypeName of TypeDefClass, filter to match name
     * @param description Description of TypeDefClass, filter to match
     * @param disabled filter to match type 'True - all disabled types'
     * @param docDisplayType filter to match document display type
     * @param startDate starting date of the period of interest
     * @param endDate ending date of the period of interest
     * @param searchCondition search condition ('AND' or 'OR')
     *
     * @return SortedIDataList containing list of document types
     */
    public static SortedIDataList listByFilter(
    String typeID, String typeName, String description,
      String disabled, String docDisplayType, 
      String startDate, String endDate, String searchCondition) {
        // Results go into a new local Hashtable rather than the shared cache, so filtered listings
        // never change the cached types.
        Hashtable newCache = new Hashtable();
        
        try {
            BDTypeOperations.getByFilter(newCache, typeID, typeName, description, disabled,
            docDisplayType, startDate, endDate, searchCondition);
          } catch(Exception e) {
          // errors are ignored; whatever was read is returned
        }
        
        SystemLog2.log(6, 0, 2113,
                       Integer.toString(newCache.size()));
                       
        // newCache can never be null here, so a list is always returned, possibly empty or partial
        // after a swallowed error.
        if(newCache != null) {
            SortedIDataList sortedTypesList           
                = new SortedIDataList("TypeName"); // within type, sort by TypeName
                sortedTypesList.addElements(newCache.elements());
                return sortedTypesList;
        }
        return null;
    }

    /**
     * Check if any documents exist for the document type to be deleted.
     *
     * @param typeId the identifier of object to be checked
     *
     * @return true if any documents exist
     *
     * @exception DatastoreException if an error occurs while querying.
     */
    public static boolean documentsExist(String typeId)
      throws DatastoreException {

      try {
        return BDTypeOperations.documentsExist(typeId);
      }
      catch(java.sql.SQLException sqle) {
        throw new DatastoreException(sqle);
      }
    }

    /**
     * Disables a bizdoctype.
     *
     * @param id the identifier of object to be removed
     *
     * @return true if type disabled, else false if no object with the specified id is found
     *
     * @exception DatastoreException if an error occurs while doing disable
     */
    public static boolean disable(String id) throws DatastoreException {
       return p_markDelete(id,true);
    }

    /**
     * Enables a bizdoctype.
     *
     * @param id the identifier of object to be removed
     *
     * @return true if type enabled, else false if no object with the specified id is found
     *
     * @exception DatastoreException if an error occurs while doing enable
     */
    public static boolean enable(String id) throws DatastoreException {
       return p_markDelete(id,false);
    }


    public static IData queryTypes(BDTypeQuery query,
    int pageSize, int maxRowCount, int queryTimeout, int threshold, 
    String queryId)
    throws DatastoreException, IOException, RepositoryException, ServiceException {
    try {
      //Build the query and run it.
      String sql = query.toSql();
      SystemLog2.log(9, 3, 4269, sql);
      //Run the query and get the output.
      String[] col_names = (new List(query.getVisibleColumns())).getStrings(); 
      IData data = QueryResult.RunQuery(query, col_names,
        pageSize, maxRowCount, queryTimeout, threshold, queryId);
        
      return data;
    } catch(SQLException e) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2180, queryId,
        e.getLocalizedMessage()), e);
      }
    }

    /**
     * Disables or enables a bizdoctype.
     *
     * @param id the identifier of the doctype to update
     * @param delete the deleted state to set
     *
     * @return true if that object is updated
     *
     * @exception DatastoreException if an error occurs while updating.
     */
    private static synchronized boolean p_markDelete(String id, boolean delete)
      throws DatastoreException {

      BizDocType docType = get(id, true);
      if (docType == null) return false;
      // The cached instance is changed in place before update runs; if the database update fails,
      // the cache still holds the changed flag.
      docType.setDeleted(delete);
      return update(docType);
    }

    /**
     * Returns the custom services of the attribute transforms of the given type
     * that use an external service.
     *
     * @return the service names, or null if the type has no attributes
     */
    private static String[] getAttribTransformSvcs(BizDocType type) {
        Vector xformSvcs = new Vector();
        Enumeration attrIds = type.getAttributeIds();
        if (attrIds == null)
          return null;
        while( attrIds.hasMoreElements()) {
          BizDocAttributeTransform xform = type.getAttributeTransform(
          (String)attrIds.nextElement());
          if (xform != null
            && xform.getFunction() == 99)
            xformSvcs.addElement(xform.getCustomSvc());
        }
        String[] svcNames = new String[xformSvcs.size()];
        xformSvcs.copyInto(svcNames);
        return svcNames;
    }

    
    public static boolean eventsExist(String typeId)
    throws DatastoreException {
  
        try {
          return EventOperations.eventsExist(typeId);
        }
        catch(java.sql.SQLException sqle) {
          throw new DatastoreException(sqle);
        }
      }
    
}
