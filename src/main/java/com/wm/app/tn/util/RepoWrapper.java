package com.wm.app.tn.util;

import com.wm.app.b2b.server.Build;
import com.wm.app.repo.Repository;
import com.wm.app.repo.RepositoryContext;
import com.wm.app.repo.RepositoryException;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/** a wrapper for the RepositoryContext class that caches
 * contexts per thread.
 */
public class RepoWrapper {
    
    /** cache of repository contexts from a Hashtable of Thread
     * to Hashtable, ergo Thread -> String -> Context (ergo poor man's MultiHashMap */
    static Hashtable CTX_CACHE = new Hashtable();

    /** get the specified context from the repository, creating it
     * if it doesn't exist and create is true.
     * helper method
     * @return the context, or null if it doesn't exist and create is false
     */
    static RepositoryContext getOrCreateContext(String path, boolean create)
	throws RepositoryException {
    // Version 4 is handled by catching an exception from getContext instead of checking whether
    // the context exists.
    int b2b_ver = Build.getInternalVersion();
    Repository repo = Repository.getCurrent();
    if(b2b_ver != 4) {
	if(repo.contextExists(path))
	    return repo.getContext(path);
	else if(create)
	    return repo.createContext(path);
	else
	    return null;
    }
    // else b2b v4
	try {
	    RepositoryContext ctx = repo.getContext(path);
	if(ctx!= null) return ctx;
	if(!create) return null;
	return repo.createContext(path);
	} catch(RepositoryException r) {
	    if(create) 
		return repo.createContext(path);
	    else
		return null;
	}
    }

    /** get the specified context from the current thread's cache,
     * looking it up (and caching it) if it isn't cached yet.
     */
    static RepositoryContext getContext(String path, boolean create)
	throws RepositoryException {
	Repository repo = null;
	RepositoryContext ctx = null;
	Thread t = Thread.currentThread();

	// CTX_CACHE is keyed by the Thread object; entries of dead threads are dropped when a new thread is added.
	Hashtable h = (Hashtable) CTX_CACHE.get(t);
	ctx = (h==null ? null : (RepositoryContext) h.get(path));

	if (ctx != null) {
	    return ctx;
	}
	else {
	    ctx = getOrCreateContext(path, create);
	    if (ctx != null) {
		if (h == null) {
		    h = new Hashtable();
		    synchronized(CTX_CACHE) {
			Iterator it = CTX_CACHE.keySet().iterator();
			while (it.hasNext()) {
			    if (!((Thread) it.next()).isAlive()) it.remove();
			}
			CTX_CACHE.put(t, h);
		    }
		}
		h.put(path, ctx);
	    }
	}
	return ctx;
    }


    RepositoryContext ctx;
    long conn_wait;

    /** creates the context if it doesn't exist.
     */
    public RepoWrapper(String path, long conn_wait)
	throws RepositoryException {
	this(path, conn_wait, true);
    }
    /**
     * @param path the name of the repository to access
     * @param create true if it's ok to create the context if it doesn't exist, else if the context does not exist hasContext() returns false
     * @throws RepositoryException 
     */
    public RepoWrapper(String path, long conn_wait, boolean create)
	throws RepositoryException {
	try {
	    ctx = getContext(path, create);
	    this.conn_wait = conn_wait;
	    } catch(RepositoryException r) {
	     throw r;
	    }  catch (Exception e) {
	    e.printStackTrace();
	    throw new RepositoryException(e.toString());
	}
    }

    /**
     * Will not delete a repository while any entry is locked.
     * 
     * @param path
     */
    public static void deleteContext(String path)
	throws RepositoryException, RepositoryException {
	// get the repo
	Repository repo = Repository.getCurrent();
	
	RepositoryContext context = repo.getContext(path);
	// inspect for any lcoks, don't delete if there are any.
	if(context != null) {
	    Enumeration e = context.keys();
	    if(e!=null) {
		while(e.hasMoreElements()) {
		    String k = (String) e.nextElement();
		    if(k != null && context.isEntryLocked(k)) {
			// there's a lock, abort the delete
			return;
		    }
		}
	    } // else no keys no locks
	}
	if(CTX_CACHE == null) {
	    repo.deleteContext(path);
	} else {
	    // Deletes and purges every thread's cached context under one lock, so no thread keeps a
	    // stale context for this path.
	    synchronized(CTX_CACHE) {
		repo.deleteContext(path);
		// remove this entry from every thread's cache
		
		if(CTX_CACHE != null) {
		    synchronized(CTX_CACHE) {
			Enumeration e = CTX_CACHE.elements();
			while(e.hasMoreElements()) {
			    Hashtable tbl = (Hashtable) e.nextElement();
			    tbl.remove(path);
			}
		    }
		}
	    }
	}
    }

    /** return true if hasContext */
    public boolean hasContext() {
	return ctx != null;
    }

    /** does nothing.
     */
    public void close() {
    }
 
    /**
     * These calls throw NullPointerException when hasContext() is false.
     */
    public boolean isLocked(String key)
	throws RepositoryException {
      return ctx.isEntryLocked(key);
    }
  
    public void unlock(String key)
	throws RepositoryException {
	ctx.unlockEntry(key);
    }
  
    public boolean containsKey(String key) 
    	throws RepositoryException {
	return ctx.containsKey(key);
    }

  
    /**
     * Lock modes: 1 for read, 2 for shared, 3 for exclusive, with wait -1 when no timeout is
     * given.
     */
    public Values getRead(String key)
	throws RepositoryException {
      return get(key, 1, -1);
    }
  
    public Values getShare(String key)
	throws RepositoryException {
      return get(key, 2, -1);
    }

    public Values getShare(String key, int timeout)
	throws RepositoryException {
      return get(key, 2, timeout);
    }

    public Values getExclusive(String key)
	throws RepositoryException {
      return get(key, 3, -1);
    }
  
    public Values get(String key, int lock, int wait)
	throws RepositoryException {
      return ctx.get(key, lock, wait);
    }

    /**
     * With release true the value is written through put; otherwise through update.
     */
    public void put(String key, Values v, boolean release)
	throws RepositoryException {
	if (release) {
	    ctx.put(key, v);
	}
	else {
	    ctx.update(key, v);
	}
    }
}
