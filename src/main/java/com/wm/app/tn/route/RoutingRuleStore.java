/*
 * Keeps the current routing rule list in static fields, with idMap and nameMap mapping each rule's
 * ID and name to its position in that list. Changes go to RROperations first; the in-memory list
 * is then reloaded whole, swapped for a new list, or patched in place under LIST_LOCK, and
 * ClusterSyncUtil.notifyChange is called once the list reflects the change. All changes but delete
 * also refresh the ServiceMapper mappings for the rules involved. Lookups by ID or name first ask
 * RROperations whether the list is current and reload it when it is not. load or save must run
 * before any lookup or change, since idMap and nameMap stay null until buildMaps first runs.
 */
package com.wm.app.tn.route;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.QueryResult;
import com.wm.app.tn.db.RROperations;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.ServiceMapper;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maintains an in-memory but persistent list of routing rules. This list is initialized to an empty list
 * at class init time and filled by load().
 *
 * Changes are persisted to the DB. Rules are maintained in the order in which the routing occurs.
 */
public class RoutingRuleStore
{
    /**
     * load and save assign a new list object here, so a reference taken earlier from getList keeps
     * pointing at the old list.
     */
    static RoutingRuleList LIST=   new RoutingRuleList();
    /**
     * Rule ID to Integer position in LIST; null until buildMaps runs.
     */
    static Hashtable idMap = null;
    /**
     * Rule name to Integer position in LIST; when names repeat, the highest position wins.
     */
    static Hashtable nameMap = null;

    static ProfileStore P_STORE = null; 
    static final Object LIST_LOCK= new Object();
    static final Object P_STORE_LOCK= new Object();

    //Quiet profile store init
    static final ProfileStore P_INIT()
    {
        // Once set, the cached store is returned without locking; otherwise it is fetched under
        // P_STORE_LOCK, and if that yields null the next call fetches again.
        if (P_STORE!=null)
            return P_STORE;

        synchronized(P_STORE_LOCK)
        {
            P_STORE = ProfileStore.quietGetProfileStore();
            return P_STORE;
        }
    }

    static String getMyId()
    {
        // Yields null when no profile store is available, and getFirstMatch then passes that null
        // to getMatchFrom.
        ProfileStore pstore = P_INIT();
        return (pstore!=null)?ProfileStore.getMyID():null;
    }

    /**
     * Add a new rule
     */
    public static String add(RoutingRule rule, String changeId) throws RoutingException, StaleRuleListException
    {            
        boolean notify= false;
        
        try 
        {
            String newChangeId = RROperations.add(rule, changeId);
            load();
            // Set only after the reload succeeds, so a failed persist or reload skips the
            // notification in the finally block.
            notify= true;
            SystemLog2.log(6, 5, 4137, rule.getID());
            ServiceMapper.setDupCheckMapping(rule);
            ServiceMapper.setCustomDeliveryService(rule);
            ServiceMapper.setCustomDeliveryMethod(rule);
            return newChangeId;
        }
        catch(StaleRuleListException se)
        {
            // A stale list still triggers a reload, a ServiceMapper refresh and a cluster
            // notification before the exception is rethrown, so this node and its peers catch up
            // with the newer list.
            load();
            notify= true;
            ServiceMapper.setDupCheckMapping(rule);
            ServiceMapper.setCustomDeliveryService(rule);
            ServiceMapper.setCustomDeliveryMethod(rule);
            throw se;
        }
        catch(IOException ie) 
        {
            SystemLog2.logCritical(5, 4139, new String[] { rule.getID(), ie.getLocalizedMessage() });
            SystemLog2.logCritical(ie);
            throw new RoutingException(SystemLog2.clientFormat(5, 4139, rule.getID(), ie.getLocalizedMessage()), ie);
        }
        catch(SQLException se) 
        {
            SystemLog2.logCritical(5, 4139, new String[] { rule.getID(), se.getLocalizedMessage() });
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4139, rule.getID(), se.getLocalizedMessage()), se);
        }
        finally 
        {
            if(notify) { ClusterSyncUtil.notifyChange(2, null); }
        }
    }

    /**
     * Deletes all the rules specified, in the DB and in the in-memory list.
     */
    public static String delete(String[] ruleIds, String changeId) throws RoutingException, StaleRuleListException
    {
        boolean notify= false;
        
        try 
        {
            // Every ID must be present in idMap, since its Integer is unboxed directly; the
            // positions go to RROperations.delete along with the IDs.
            int[] indexes = new int[ruleIds.length];
            for (int i = 0 ; i < ruleIds.length ; i++)
            {
                indexes[i] = ((Integer)idMap.get(ruleIds[i])).intValue();
            }
            String newChangeId = RROperations.delete(ruleIds, changeId, indexes);

            synchronized(LIST_LOCK) {
                // Remove the deleted rules from the in-memory list and rebuild the lookup maps;
                // the rules are taken by their current position first, as each removal shifts
                // later positions. A rule that a reload has already dropped is skipped.
                Vector gone = new Vector();
                for (int i = 0 ; i < indexes.length ; i++)
                {
                    Integer index = (Integer)idMap.get(ruleIds[i]);
                    if (index != null) gone.addElement(LIST.elementAt(index.intValue()));
                }
                LIST.removeAll(gone);
                buildMaps(LIST);
                // Set inside the lock only after the list and maps agree, so a SQLException or
                // StaleRuleListException from RROperations.delete leaves no notification.
                notify= true;
            }

            for (int i = 0 ; i < ruleIds.length ; i++)
            {
                SystemLog2.log(6, 5, 4144, ruleIds[i]);
            }                    
            return newChangeId;
        }
        catch(SQLException se) 
        {
            SystemLog2.logCritical(5, 4145, se.getLocalizedMessage());
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4145, se.getLocalizedMessage()), se);
        }
        finally 
        {
            if(notify) { ClusterSyncUtil.notifyChange(2, null); }
        }
    }

    /**
     * Moves a list of <code>rules</code> into a new location defined by <code>insertAt</code>
     */
    public static String move(String[][] rules, int insertAt, String changeId) throws RoutingException, StaleRuleListException
    {       
        boolean notify= false;
        
        try 
        {
            // Validation runs before anything is persisted, so a rejected move throws
            // RoutingException without touching the database.
            validateMoveOperation(rules, insertAt);     
            String newChangeId = RROperations.move(rules, insertAt, changeId);
            // The list is reloaded whole rather than patched, as a move changes positions that
            // idMap and nameMap hold.
            load();
            // Notifies directly instead of through the notify flag; a StaleRuleListException here
            // propagates with no reload, unlike in add.
            ClusterSyncUtil.notifyChange(2, null);
            return newChangeId;
        } 
        catch(SQLException se) 
        {
            SystemLog2.logCritical(5, 4149, se.getLocalizedMessage());
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4149, se.getLocalizedMessage()), se);
        } 
    }

    /**
     * Update a rule in store. Rejects the rule as stale if its index no longer matches the stored one,
     * so the rule must be freshly loaded for an update to succeed.
     */
    public static void update(RoutingRule rule) throws RoutingException
    {           
        boolean notify= false;
        
        try 
        {
            // Example: a rule read at position 3 is rejected if idMap now places its ID at 4, for
            // instance after another rule was inserted ahead of it.
            Integer index = (Integer)idMap.get(rule.getID());
            if (index==null)
                throw new RoutingException(SystemLog2.clientFormat(5, 4142, rule.getID()));
            else if (rule.getIndex()!=index.intValue())
                throw new RoutingException(SystemLog2.clientFormat(5, 4140, rule.getID()));

            // The timestamp and display names are set before RROperations.update, so both the rule
            // it receives and the copy cached in LIST carry them.
            rule.setLastModifiedTime(new Timestamp(System.currentTimeMillis()));
            RoutingRule.loadDisplayNames(rule);
            // LIST is patched only when the persistence call returns true, while the ServiceMapper
            // refresh below runs either way.
            if (RROperations.update(rule)) {
                synchronized(LIST_LOCK) {
                    // The position is read again, as a reload may have moved the rule meanwhile.
                    index = (Integer)idMap.get(rule.getID());
                    if (index != null) { rule.setIndex(index.intValue()); LIST.set(index, rule); }
                    // Set even when a reload has already dropped the rule and nothing is put back
                    // into LIST.
                    notify= true;
                }
		
                SystemLog2.log(6, 5, 4143, rule.getID());
            }

            ServiceMapper.setDupCheckMapping(rule);
            ServiceMapper.setCustomDeliveryService(rule);
            ServiceMapper.setCustomDeliveryMethod(rule);
        } 
        catch(IOException ie)
        {
            SystemLog2.logCritical(5, 4141, new String[] { rule.getID(), ie.getLocalizedMessage() } );
            SystemLog2.logCritical(ie);
            throw new RoutingException(SystemLog2.clientFormat(5, 4141, rule.getID(), ie.getLocalizedMessage()), ie);
        }
        catch(SQLException se)
        {
            SystemLog2.logCritical(5, 4141, new String[] { rule.getID(), se.getLocalizedMessage() } );
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4141, rule.getID(), se.getLocalizedMessage()), se);
        }
        finally { if (notify) { ClusterSyncUtil.notifyChange(2, null); } }
    }

    /**
     * Update a rule's status in store. Rejects the rule as stale if its index no longer matches the stored one,
     * so the rule must be freshly loaded for an update to succeed.
     */
    public static void updateStatus(RoutingRule rule) throws RoutingException
    {           
        boolean notify= false;
        
        try 
        {
            Integer index = (Integer)idMap.get(rule.getID());
            if (index==null)
                throw new RoutingException(SystemLog2.clientFormat(5, 4142, rule.getID()));
            else if (rule.getIndex()!=index.intValue())
                throw new RoutingException(SystemLog2.clientFormat(5, 4140, rule.getID()));

            rule.setLastModifiedTime(new Timestamp(System.currentTimeMillis()));
            RoutingRule.loadDisplayNames(rule);
            // Mirrors update except for the persistence call; the passed rule replaces the cached
            // one whole, so its other fields also take effect in LIST.
            if (RROperations.updateStatus(rule)) {
                synchronized(LIST_LOCK) {
                    // The position is read again, as a reload may have moved the rule meanwhile.
                    index = (Integer)idMap.get(rule.getID());
                    if (index != null) { rule.setIndex(index.intValue()); LIST.set(index, rule); }
                    notify= true;
                }
		
                SystemLog2.log(6, 5, 4143, rule.getID());
            }

            ServiceMapper.setDupCheckMapping(rule);
            ServiceMapper.setCustomDeliveryService(rule);
            ServiceMapper.setCustomDeliveryMethod(rule);
        } 
        catch(IOException ie)
        {
            SystemLog2.logCritical(5, 4141, new String[] { rule.getID(), ie.getLocalizedMessage() } );
            SystemLog2.logCritical(ie);
            throw new RoutingException(SystemLog2.clientFormat(5, 4141, rule.getID(), ie.getLocalizedMessage()), ie);
        }
        catch(SQLException se)
        {
            SystemLog2.logCritical(5, 4141, new String[] { rule.getID(), se.getLocalizedMessage() } );
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4141, rule.getID(), se.getLocalizedMessage()), se);
        }
        finally { if (notify) { ClusterSyncUtil.notifyChange(2, null); } }
    }

    public static void load() throws RoutingException
    {    
        try
        {
            SystemLog2.log(6, 5, 4018);
            // Fetched outside LIST_LOCK, so readers are not held during the database call; only
            // the swap and the map rebuild are locked.
            RoutingRuleList l = RROperations.loadAll();
            synchronized(LIST_LOCK)
            {
                LIST = l;
                buildMaps(l);
            }

            // Display names and ServiceMapper entries are refreshed after the swap, outside the
            // lock.
            for (Enumeration en = l.elements(); en.hasMoreElements(); )
            {
                RoutingRule rule = (RoutingRule)en.nextElement();
                RoutingRule.loadDisplayNames(rule);
                ServiceMapper.setDupCheckMapping(rule);
                ServiceMapper.setCustomDeliveryService(rule);
                ServiceMapper.setCustomDeliveryMethod(rule);
            }
        }
        catch(IOException ie) 
        {
            SystemLog2.logCritical(5, 4148, ie.getLocalizedMessage());
            SystemLog2.logCritical(ie);
            throw new RoutingException(SystemLog2.clientFormat(5, 4148, ie.getLocalizedMessage()), ie);
        }
        catch(SQLException se)
        {
            SystemLog2.logCritical(5, 4148, se.getLocalizedMessage());
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4148, se.getLocalizedMessage()), se);
        }
    }

    public static RoutingRuleList getList()
    {
        // The lock only ensures the latest reference is read; callers get the live list, which
        // update and updateStatus may later change in place.
        synchronized(LIST_LOCK)
        {
           return LIST;
        }
    }

    /**
    * Obtains the data from the persistence mechanism that is relevant RoutingRuleMetaDataList objects.
    */
   public static IData getMetaDataList() throws RoutingException, SQLException {
	   return RROperations.getMetaDataList();
   }
   
   
    /**
   * Delegates to RROperations.getMetaDataList(boolean) with the given flag.
    */
  public static IData getMetaDataList(boolean checkIfLatest) throws RoutingException , SQLException {
	  return RROperations.getMetaDataList(checkIfLatest);
  }

    // gets a rule by name
   public static RoutingRule getRuleByName(String ruleName) throws RoutingException {
    			
        //Make sure we have latest
        try { if (!RROperations.isListCurrent(new StringBuffer())) { load(); } }
        catch(SQLException se)
        {
            SystemLog2.logCritical(5, 4148, se.getLocalizedMessage());
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4148, se.getLocalizedMessage()), se);
        }
         	
        // nameMap is read under LIST_LOCK, so the index always belongs to the list it indexes.
        synchronized (LIST_LOCK)
        {
            Object index = nameMap.get(ruleName);
            if (index == null)
                throw new RoutingException(SystemLog2.clientFormat(5, 4147, ruleName));

            // Returns the cached instance itself, so changes made to it alter LIST.
            return (RoutingRule)LIST.elementAt(((Integer)index).intValue());
        }    	
   }
   
    /**
    * Get a rule by ID
    */
    public static RoutingRule getRule(String ruleId) throws RoutingException
    {        		
        //Make sure we have latest
        try { if (!RROperations.isListCurrent(new StringBuffer())) { load(); } }
        catch(SQLException se)
        {
            SystemLog2.logCritical(5, 4148, se.getLocalizedMessage());
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4148, se.getLocalizedMessage()), se);
        }
         	
        synchronized (LIST_LOCK)
        {
            // An unknown ID throws RoutingException rather than returning null; the StringBuffer
            // handed to isListCurrent above is discarded.
            Object index = idMap.get(ruleId);
            if (index == null)
                throw new RoutingException(SystemLog2.clientFormat(5, 4147, ruleId));

            return (RoutingRule)LIST.elementAt(((Integer)index).intValue());
        }
    }

    // Get the first rule that matches or an 'Unmatched' system rule
    public static RoutingRule getFirstMatch(BizDocEnvelope doc)
    {
        SystemLog2.log(7, 5, 4044, doc.getInternalId());
        RoutingRuleList l = getList();
        // Scans from position 0, so rule order decides which match wins; a negative index means no
        // rule matched.
        int idx = l.getMatchFrom(0, doc, getMyId(), null);
        if (idx>=0)
        {
            RoutingRule r =  l.getRule(idx);
            return r;
        }
        else
        {
            SystemLog2.logCritical(5, 4026);
            // The fallback rule is built on each call and never added to LIST.
            RoutingRule r = new RoutingRule();
            r.setName("Default rule");
            r.setName("Matches anything");
            r.setIntendedUserStatus("UNMATCHED");
            return r;
        }
    }

    /**
     * Persists the <code>list</code> to store and swaps it in as the current list
     */
    public static int save(RoutingRuleList list) throws RoutingException
    {        
        try 
        {
            SystemLog2.log(6, 5, 4024);

            int count = -1;
            // saveAll runs while LIST_LOCK is held, so lookups wait for the database write; the
            // new list is swapped in only if saveAll returns without throwing.
            synchronized(LIST_LOCK) 
            {
                count = RROperations.saveAll(list);
                LIST= list;
                buildMaps(LIST);
            }

            for (Enumeration en = list.elements(); en.hasMoreElements(); )
            {
                RoutingRule rule = (RoutingRule)en.nextElement();
                ServiceMapper.setDupCheckMapping(rule);
                ServiceMapper.setCustomDeliveryService(rule);
                ServiceMapper.setCustomDeliveryMethod(rule);
            }
    
            ClusterSyncUtil.notifyChange(2, null);

            return count;
        } 
        catch(IOException ie) 
        {
            // Both failure paths log 4023 with the exception's type name but report 4118 with its
            // message to the client.
            SystemLog2.logCritical(5, 4023, "IOException");
            SystemLog2.logCritical(ie);
            throw new RoutingException(SystemLog2.clientFormat(5, 4118, ie.getLocalizedMessage()), ie);
        }
        catch(SQLException se) 
        {
            SystemLog2.logCritical(5, 4023, "SQLException");
            SystemLog2.logCritical(se);
            throw new RoutingException(SystemLog2.clientFormat(5, 4118, se.getLocalizedMessage()), se);
        }
    }
    
    public static RoutingRuleList simpleRuleNameSearch(String ruleName) throws RoutingException {
    	RoutingRuleList rules = null;
        // Any exception, unchecked ones included, is logged and wrapped as RoutingException; the
        // result comes from the database, not from LIST.
        try {
        	rules =  RROperations.simpleRuleNameSearch(ruleName);
        } 
        catch(Exception e)
        {
            SystemLog2.logCritical(5, 4148, e.getLocalizedMessage());
            SystemLog2.logCritical(e);
            throw new RoutingException(SystemLog2.clientFormat(5, 4148, e.getLocalizedMessage()), e);
        }
        return rules;
    }
    
    /**
     * Gets lastchangeid from db
     */
    public static String getLastChangeId() throws SQLException, RoutingException {        
        return RROperations.getLastChangeId();
    }
    
    private static void buildMaps(RoutingRuleList list) {
    	// New Hashtables are built and assigned rather than cleared; every caller holds LIST_LOCK.
    	// Example: IDs r1, r2 named x, x give idMap {r1=0, r2=1} and nameMap {x=1}, as the later
    	// put wins. A null ID or name makes Hashtable.put throw NullPointerException.
    	idMap = new Hashtable();
    	nameMap = new Hashtable();
    	
    	for (int i=0; i<(list.size()); i++) {    		
    		idMap.put(list.getRule(i).getID(), i);
    		nameMap.put(list.getRule(i).getName(), i);	    	
    	
    	}    	
    }

    /**
     * Ensures that the move is valid and there is no data corruption
     * 1. Ensure that the target is legit
     * 2. Ensure that the rules have contiguous order
     */
    private static boolean validateMoveOperation(String[][] rules, int insertAt)
        throws RoutingException
   {
       // Each rules[i][1] holds a rule's current position as a string. Example: positions 5, 6, 7
       // (length 3) reject any insertAt from 5 through 8, the targets inside the block or directly
       // after it.
       if (insertAt >= Integer.parseInt(rules[0][1]) &&
           insertAt <= Integer.parseInt(rules[0][1]) + rules.length)
           throw new RoutingException(SystemLog2.clientFormat(5, 4151));

       // Each position must be one more than the previous one, so 5, 6, 8 fails; an empty array
       // already throws ArrayIndexOutOfBoundsException at rules[0], and a non-numeric position
       // throws NumberFormatException.
       for (int i=1; i<rules.length; ++i)
           if (Integer.parseInt(rules[i-1][1]) + 1 !=
               Integer.parseInt(rules[i][1]))
               throw new RoutingException(SystemLog2.clientFormat(5, 4152));

       return true;
   }
        
    /**
     * Query a list of rules with contains on name
     */
    public static RoutingRuleList queryRules(String regexName) throws ServiceException, SQLException, IOException
    {
    	StringBuffer query = new StringBuffer();   		
    	query.append("Select ruleID from processingrule ");   	
   	
    	// When GenericSearchParser returns null, no where clause is added and every rule ID is
    	// selected.
    	String whereClause =  GenericSearchParser.getGenericSearchSQL(regexName, new String[]{"ruleName"});
	    
    	if ( whereClause != null ) {
    		   query.append(" where ");
    		   query.append(whereClause);    		
	    }
	    	    
	    // Ordering by RuleIndex returns the rules in routing order.
	    query.append(" ORDER BY RuleIndex ASC");
	    
	    IData result = QueryResult.RunQuery(query.toString(), new String[]{"ruleID"}, -1);
	    
	    RoutingRuleList list = new RoutingRuleList();
	
	    int count = ValuesEmulator.getInt(result, "resultCount");
	    Vector v = (Vector)ValuesEmulator.get(result, "results");
	    IData[] rows = new IData[count];
	
	    v.copyInto(rows);
	
	    if (count > -1) {
	      for ( int i = 0; i < count; i++ )
	      {
	        String  ruleID = ValuesEmulator.getString(rows[i], "ruleID");
	        
	        // Each ID is resolved through getRule, which may reload the whole list and throws
	        // RoutingException if the ID is not in idMap, for example when the rule was deleted
	        // after the query ran.
	        list.add(getRule(ruleID));
	      }
	    }
	      
	    return list;  
    }
}
