/*
 * Keeps an in-memory registry of document types grouped into families by their concrete class, and
 * uses it to recognize incoming pipelines and build envelopes for them. The types Vector holds one
 * inner Vector per family, and idMap maps each type ID to a RegIndex giving its family and member
 * positions. add, remove, update and getType read or change both structures inside the shared lock
 * object, so the two stay in step. recognize first honors an explicit DoctypeID or DoctypeName in
 * TN_parms, then asks one member of each family whether the input is of its kind, and probes
 * individual members only in families that answered yes. recognizeAndCreate runs recognize, picks
 * an envelope, fills in sender, resubmission and relationship data, and finally maps BAM
 * monitoring attributes through the static helpers at the end of the class.
 */
package com.wm.app.tn.doc;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class BizDocTypeReg {

        /**
         * Position of one registered type: familyIdx indexes the outer types Vector and memberIdx
         * indexes that family's inner Vector, with -1 in both for an unset position. Instances are
         * held only as idMap values, and they must be rewritten whenever members of a family
         * shift, as remove does after deleting an element.
         */
        class RegIndex {
            int familyIdx;
            int memberIdx;
            RegIndex() { familyIdx = -1; memberIdx = -1; }
            RegIndex(int familyIdx, int memberIdx) {
            this.familyIdx = familyIdx;
            this.memberIdx = memberIdx;
            }
        }

        // Vector<Vector<BizDocType>>, one inner Vector per document type family
        private Vector types;

        // Hashtable<String.Doctype-ID, RegIndex>
        private Hashtable idMap;

        /**
         * Guards compound changes to types and idMap together. Vector and Hashtable lock each call
         * on their own, which cannot keep a family index, a member index and the ID entry
         * consistent across several steps.
         */
        private Object lock;

        /**
         * When true, recognize keeps probing every member of a matching family, so several matches
         * can come back and be reported as ambiguous. When false, it stops at the first member
         * that recognizes in each family. Read from tn.check.ambiguous.docs with a default of
         * "true". The comparison is an exact equals, so "TRUE" or any other text turns the check
         * off.
         */
        protected boolean checkForAmbiguity;

        /**
         * Enables the XMLDocType query cache during recognize. Read once at class load from
         * tn.xml.cacheXQLQueryResults, default "true", with the same exact, case-sensitive match
         * as checkForAmbiguity.
         */
        public static boolean cacheXQLQueryResults;
        static {
        	String prop =System.getProperty("tn.xml.cacheXQLQueryResults", "true");
        	cacheXQLQueryResults=prop.equals("true");
        }
        

        /**
         * The capacities of 4 families and 40 IDs are only starting sizes, since Vector and
         * Hashtable both grow as entries are added.
         */
        public BizDocTypeReg() {
            super();
            SystemLog2.log(8, 1, 2028);
            types = new Vector(4);
            idMap = new Hashtable(40);
            lock = new Object();

            String str = System.getProperty("tn.check.ambiguous.docs", "true");
            checkForAmbiguity = str.equals("true");
        }

        public void add(BizDocType bdt) {
            // The class test is exact, so only UnknownDocType itself is refused, not a subclass of
            // it. It never needs an entry because recognize appends UnknownDocType.INSTANCE on its
            // own when nothing matches.
            if (bdt.getClass() == UnknownDocType.class) {
                SystemLog2.log(6, 1, 2002);
                return;
            } else
			SystemLog2.log(6, 1, 2021,
					new String[] { bdt.getId(), bdt.getName() });

            // A duplicate ID is logged and dropped, so the first registration for an ID wins.
            // update is the way to replace an instance that is already registered.
            if (idMap.containsKey(bdt.getId())) {
                SystemLog2.log(6, 1, 2027, bdt.getId());
            } else {
                // acquire global registry lock
                synchronized(lock) {
                    // Families are keyed by the concrete class name of their first member. A type
                    // whose class has no non-empty family yet opens a new family appended at the
                    // end of types. A type whose class already has one is appended to that family
                    // at its next member index.
                    int idx = getFamilyIndex(bdt.getClass().getName());
                    if (idx == -1) addFamilyAndMember(bdt);
                    else addFamilyMember(bdt, idx);
                }
            }
        }

        /**
         * Returns the removed instance, or null when bdt is null or its ID is not registered.
         */
        public BizDocType remove(BizDocType bdt) {
            if (bdt == null) {
                return null;
            }
            String id = bdt.getId();
            SystemLog2.log(6, 1, 2039,
                    new String[] { id, bdt.getName() } );

            BizDocType retType = null;
            RegIndex ridx;

            // acquire global registry lock
            synchronized(lock) {
                ridx = (RegIndex) idMap.get(id);
                if (ridx == null) {
                    SystemLog2.logInfo(1, 2011, id);
                    return null;
                }

                // remove from id map
                idMap.remove(id);

                // remove from index
                Vector v = (Vector) types.elementAt(ridx.familyIdx);
                retType = (BizDocType) v.elementAt(ridx.memberIdx);
                v.removeElementAt(ridx.memberIdx);

                // reindex
                int idx = -1;
                // Deleting a member shifts every later member down by one, so each remaining
                // member of the family is put back into idMap with its new position. Example:
                // removing B from [A, B, C] leaves [A, C], and C's memberIdx goes from 2 to 1
                // while A is rewritten unchanged at 0.
                for (Enumeration e = v.elements(); e.hasMoreElements();) {
                    BizDocType t = (BizDocType) e.nextElement();
                    idMap.put(t.getId(), new RegIndex(ridx.familyIdx, ++idx));
                }
            }

            return retType;
        }

        /**
         * Replaces the instance in the slot its ID already maps to, so neither idMap nor the
         * indexes change. It returns the previous instance, or null when the ID was never added,
         * in which case nothing is stored. The family is not re-chosen from the new instance's
         * class.
         */
        public BizDocType update(BizDocType bdt) throws BizDocTypeRegException {
            String id = bdt.getId();
            SystemLog2.log(6, 1, 2019,
                    new String[] { id, bdt.getName() } );

            // acquire global registry lock
            synchronized(lock) {
                RegIndex ridx = (RegIndex) idMap.get(id);
                if (ridx == null) {
                    SystemLog2.logInfo(1, 2014, id);
                    return null;
                }

                // overwrite old entry
                Vector v = (Vector) types.elementAt(ridx.familyIdx);
                BizDocType retType = (BizDocType) v.elementAt(ridx.memberIdx);
                v.setElementAt(bdt, ridx.memberIdx);

                return retType;
            }
        }

        /**
         * Looks up the ID in idMap and then follows the two indexes into types. Returns null for
         * an unknown ID. byrecognize relies on this for its DoctypeID path.
         */
        public BizDocType getType(String id) {
            SystemLog2.log(9, 1, 2017, id);

            RegIndex ridx;
            Vector v;
            // acquire global registry lock
            synchronized(lock) {
                ridx= (RegIndex)idMap.get(id);
                if (ridx == null) {
                    SystemLog2.log(6, 1, 2032, id);
                    return null;
                }

                v = (Vector)types.elementAt(ridx.familyIdx);
                return (BizDocType)v.elementAt(ridx.memberIdx);
            }
        }


        /**
         * Return all document types of a given type.  For example, if there
         * are 4 document types that are of type IntelliDocType, they will all be
         * returned.
         * @param clsname classname of document types of a given type
         * @return array of BizDocTypes
         */
        public BizDocType[] getTypes(String clsname) {
            SystemLog2.log(9, 1, 2022, clsname);

            BizDocType[] arr;

            // The family is copied into a fresh array inside the lock, so callers can iterate it
            // afterwards without holding the lock. An unknown class name yields an empty array,
            // never null.
            synchronized(lock) {
                int idx = getFamilyIndex(clsname);
                if (idx == -1) return new BizDocType[0];
                Vector v = (Vector) types.elementAt(idx);
                arr = new BizDocType[v.size()];
                v.copyInto(arr);
            }

            return arr;
        }


        /**
         * Returns null, not an empty array, when no type is registered.
         */
        public BizDocType[] getTypes() {
            SystemLog2.log(9, 1, 2007);

            if (idMap.size() == 0) {
                SystemLog2.log(7, 1, 2029);

                return null;
            }
            BizDocType[] allTypes;
            synchronized(lock) {
                // Sizing by idMap works because each registered type has exactly one idMap entry,
                // added in addFamilyAndMember or addFamilyMember and dropped in remove. The array
                // is filled family by family in registration order.
                allTypes  = new BizDocType[idMap.size()];
                int idx = -1;
                for (Enumeration e = types.elements(); e.hasMoreElements();) {
                    Vector v = (Vector) e.nextElement();
                    for (Enumeration e2 = v.elements(); e2.hasMoreElements();) {
                        ++idx;
                        allTypes[idx] = (BizDocType) e2.nextElement();
                    }
                }
            }
            return allTypes;
        }

        /**
         * Builds a Hashtable of the document family names to document family type.
         * @return Hashtable
         */
        public Hashtable getFamilyMap() {
            // Returns null when no family exists. Otherwise there is one entry per non-empty
            // family, keyed by the display name of its first member and valued with the family's
            // class name. A family whose first member has no editor name is left out. If two
            // families share a display name, the later one overwrites the earlier entry.
            if (types == null || types.size() == 0) {
                return null;
            }

            Hashtable ht = new Hashtable(types.size());
            for (Enumeration e = types.elements(); e.hasMoreElements();) {
                Vector v = (Vector) e.nextElement();
                if (v.size() <= 0) continue;
                BizDocType bdt = (BizDocType) v.elementAt(0);
                if (bdt.getEditorName() != null)
                    ht.put(bdt.getDisplayName(), bdt.getClass().getName());
            }

            return ht;
        }



        /**
         * Recognizes incoming document
         * @param in pipeline holding the document
         * @return Vector of matching BizDocTypes
         */
        public Vector recognize(IData in) throws BizDocTypeException {
            SystemLog2.log(6, 1, 2023);

            // An explicit DoctypeID or DoctypeName in TN_parms decides the result outright, and
            // content-based probing below runs only when byrecognize returns null.
            Vector matches = byrecognize(in);
            if (matches != null) return matches;

            matches = new Vector(8);

            Vector famMatches = new Vector(4);
            int idx = -1;
            BizDocType bdt = null;
            // Stage one: the first member of each non-empty family acts as its representative, and
            // isType decides whether the input belongs to that family at all. famMatches collects
            // the indexes of the families that said yes, in types order.
            for (Enumeration e = types.elements(); e.hasMoreElements();) {
                ++idx;

                Vector v = (Vector) e.nextElement();
                if (v.size() <= 0) continue;

                bdt = (BizDocType) v.elementAt(0);
                if (bdt.isType(in)) {
                    SystemLog2.log(6, 1, 2005, bdt.getClass().getName());
                    famMatches.addElement(Integer.valueOf(idx));
                } else SystemLog2.log(6, 1, 2012, bdt.getClass().getName());
            }

            // Stage two: inside each matching family, every member's recognize is tried in order,
            // and each hit is appended to matches.
            if (famMatches.size() > 0) {
                for (Enumeration e = famMatches.elements(); e.hasMoreElements();) {
                    idx = ((Integer) e.nextElement()).intValue();
                    if (types.size() <= 0) continue;

                    Vector v = (Vector) types.elementAt(idx);
                    for (Enumeration e2 = v.elements(); e2.hasMoreElements();) {
                        bdt = (BizDocType) e2.nextElement();

                        // The cache is created before each XML member is probed, sized at eight
                        // times the family's member count, e.g. 40 for a family of five.
                        if (cacheXQLQueryResults && bdt instanceof XMLDocType){
                        	XMLDocType.createQueryCache(v.size()*8);
                        }

                        try {
                            if (bdt.recognize(in)) {
                                SystemLog2.log(5, 1, 2001,
                                    bdt.getName());
                                matches.addElement(bdt);

                                // This break leaves only the current family. Other matching
                                // families are still probed, so matches can hold more than one
                                // type even with the check turned off.
                                if (! checkForAmbiguity) {
                                    break; // fall out of inner loop immediately
                                }

                            } else
                                SystemLog2.log(7, 1, 2037, bdt.getName());
                        }
                        catch (Exception ex) {
                            // Any failure in a member stops recognition for the whole input. A
                            // non-BizDocTypeException is wrapped with the original kept as its
                            // cause, and the failing type's ID is logged before the rethrow.
                            BizDocTypeException bEx = null;

                            if (ex instanceof BizDocTypeException)
                                bEx = (BizDocTypeException) ex;
                            else
                                bEx = new BizDocTypeException(SystemLog2.clientFormat(1, 2046, ex.getLocalizedMessage()),ex);

                            SystemLog2.logWarning(1,2036,bdt.getId());
                            SystemLog2.logWarning(ex);
                            throw bEx;
                        }
                        finally {
                            // Runs after every probe, whether it matched, missed or threw, so no
                            // $document entry is left in the pipeline for the next probe or for
                            // the caller.
                            ValuesEmulator.remove(in, "$document");
                        }
                    }

                    // Clears the query cache once the family is done. The test looks at bdt, the
                    // last member probed in that family.
                    if (cacheXQLQueryResults && bdt instanceof XMLDocType){
                    	XMLDocType.clearQueryCache();
                    }
                }
            }

            // Callers never get an empty Vector, because a miss becomes a single
            // UnknownDocType.INSTANCE entry.
            if (matches.size() == 0) {
                SystemLog2.log(6, 1, 2003);
                matches.addElement(UnknownDocType.INSTANCE);
            }

            return matches;
     }

    /**
     * Returns a vector containing a single BizDocType matched by the
     * DoctypeID or DoctypeName in TN_parms. If more than one DoctypeID
     * matches by DoctypeName, a vector of all those BizDocType's will be
     * returned. If no matches found, null is returned.
     * @param in the pipeline with TN_parms as described.
     * @return Vector of BizDocType's, or null if no matches.
     */
    protected Vector byrecognize(IData in) {
        /* TN_parms contains a table of String DoctypeID *or* DoctypeName */
        IDataCursor c = in.getCursor();
        // With no TN_parms in the pipeline, null tells recognize to fall back to content-based
        // recognition.
        IData tnParms = c.first("TN_parms") ? (IData) c.getValue() : null;
        c.destroy();

        if (tnParms == null)  return null;

        c = tnParms.getCursor();

        // Both keys are read, but a DoctypeID takes priority, and DoctypeName is used only when no
        // ID is present.
        String doctypeID = c.first("DoctypeID") ? (String) c.getValue() : null;
        String doctypeName = c.first("DoctypeName") ? (String) c.getValue() : null;

        c.destroy();

        if (doctypeID == null && doctypeName == null)  return null;

        SystemLog2.log(6, 1, 2073);

        BizDocType bdt = null;
        // An ID that is not registered returns null rather than an error, so the document is
        // recognized by content instead.
        if (doctypeID != null) {
            // we have an ID, there should be only one matching. do the
            // lookup directly and pass back as a vector
            bdt = getType(doctypeID);
            if (bdt == null) {
                SystemLog2.log(6, 1, 2074, doctypeID);
                return null;
            }

            Vector matches = new Vector(1);
            matches.addElement(bdt);
            SystemLog2.log(6, 1, 2075, doctypeID);
            return matches;
        }

        // we have a name, need to search all the docs for a matching name
        Vector matches = new Vector(8);
        // search for name over all families of document types
        for (Enumeration e1 = types.elements(); e1.hasMoreElements();) {
           Vector v = (Vector) e1.nextElement();
           for (Enumeration e2 = v.elements(); e2.hasMoreElements();) {
              bdt = (BizDocType) e2.nextElement();
              if (doctypeName.equals(bdt.getName())) {
                 SystemLog2.log(6, 1, 2077, doctypeName);
                 matches.addElement(bdt);
              }
           }
        }

        if (matches.size() > 0)
           return matches;
        else {
           SystemLog2.log(6, 1, 2076, doctypeName);
           return null;
        }
    }

    /**
     * Invokes recognize() from above and returns a String[] containing the IDs of the recognized BizDocTypes.
     *
     * @see recognize( IData in )
     */
    public String[] recognizeAll( IData in ) throws BizDocTypeException
    {
        SystemLog2.log(6, 1, 2023);

        // UnknownDocType is added unless recognize already returned it, so the result always
        // contains its ID. Example: one match gives two IDs, the matched type first and the
        // unknown type second; no match gives one ID.
        Vector matches = recognize( in );

        // make sure UnknownDocType is included in the list of recognized types

        if ( ! matches.contains( UnknownDocType.INSTANCE ) )
        {
        matches.addElement( UnknownDocType.INSTANCE );
        }

        SystemLog2.log(6, 1, 2004, Integer.toString( matches.size() ) );

        // create an array to hold document IDs

        String[] ids = new String[ matches.size() ];
        int i = 0;

        // IDs come out in the same order as the matches Vector.
        for (Enumeration e = matches.elements(); e.hasMoreElements();)
        {
                ids[ i ] = ( (BizDocType) e.nextElement() ).getId();
                i++;
        }

        return( ids );

    } // recognizeAll( IData )

        public BizDocEnvelope recognizeAndCreate(IData in) throws BizDocTypeException {
            SystemLog2.log(6, 1, 2030);

                BizDocEnvelope env = null;

                // an insufficient-space error from the pipeline skips recognition
                String error = ValuesEmulator.getString( in, "$errorType" );

                // An insufficient-space error already in the pipeline skips recognition entirely.
                // The document gets an UnknownDocType envelope carrying an error entry. This
                // return comes before the try, so the monitoring and relationship work in the
                // finally block does not run.
                if ( "com.wm.util.tspace.InsufficientSpaceException".equals( error ) )
                {
                        env = UnknownDocType.INSTANCE.createEnvelope( in );

                    ActivityLogEntry logentry = null;
                        logentry = ActivityLogEntry.createError( SystemLog2.serverFormat( 1, 2047 ),
                                                                 SystemLog2.serverFormat( 1, 2062 ),
                                                                 SystemLog2.serverFormat( 1, 2063 ) );

                        env.getErrorSet().addError( logentry );

                    return env;
                }

                // Fills $contentType and $contentEncoding in TN_parms from the current invoke
                // state before recognition, creating TN_parms if it is absent.
                getContentInfo(in);

                try
                {
                    BizDocType bdt = null;


                    //-------------------------------------------------------
                    // recognize the document type

                    Vector bdts = recognize(in);


                    //-------------------------------------------------------
                    // instantiate the appropriate envelope type

                    if
                        ( bdts.size() == 1 )                                    // only one type matched?
                    {
                        bdt = ( BizDocType ) bdts.firstElement();
                        env = bdt.createEnvelope( in );
                    }

                    else
                    {
                        // With two or more matches, the document gets an UnknownDocType envelope
                        // plus an error entry listing every matching ID and name. bdt is left
                        // holding the last listed type, so the session-sender check below uses
                        // that type.
                        env = UnknownDocType.INSTANCE.createEnvelope( in );

                        StringBuffer ids= new StringBuffer();

                        for
                            ( Enumeration e = bdts.elements(); e.hasMoreElements(); )
                        {
                            bdt = (BizDocType)e.nextElement();
                                String s = SystemLog2.serverFormat( 1, 2033,
                                                                    bdt.getId(), bdt.getName(), ", ");

                            ids.append(s);
                        }

                        // Drops the last two characters of the joined text, the length of the ", "
                        // separator passed to each format call. There are at least two matches
                        // here, so the buffer is never empty.
                        ids.setLength( ids.length() - 2 );

                        String msg = SystemLog2.serverFormat( 1, 2006, ids.toString() );
                        SystemLog2.log( 6, msg );

                        ActivityLogEntry err
                            = ActivityLogEntry.createError( SystemLog2.serverFormat( 1, 2047 ),
                                                            SystemLog2.serverFormat( 1, 2048 ),
                                                            msg );

                        env.getErrorSet().addError( err );
                    }

                    //-------------------------------------------------------
                    // initialize the envelope from session context if needed
                    if (bdt != null)
                    {
                        // The sender is taken from the logged-in user only when the chosen type
                        // asks for it.
                        if ( bdt.determineSenderFromSession() )
                        {
                              getSenderFromSession( in, bdt, env );
                        }
                    }

                    IData tnParms = (IData) ValuesEmulator.get(in, "TN_parms");
                    if (tnParms != null)
                    {
                        String routingType = ValuesEmulator.getString(tnParms, "routingType");
                        if (routingType != null)
                        {
                            // A RESUBMITTED routing type marks the envelope and bumps its repeat
                            // count in the store. A datastore failure is ignored so that envelope
                            // creation still completes.
                            if (routingType.equals("RESUBMITTED"))
                            {
                                env.setRoutingType("RESUBMITTED");
                                try
                                {
                                            BizDocStore.changeRepeatByOneForResubmission(env);
                                }
                                catch (DatastoreException dex)
                                {
                                    // ignore silently
                                }
                            }
                        }
                    }
            }

            catch( CorruptDocException ex )
            {
                // A CorruptDocException that carries an envelope is turned into a normal return of
                // that envelope. If the envelope has no content parts yet, the whole pipeline is
                // binary-encoded as its content. Without an envelope the exception is rethrown.
                env = ex.getEnvelope();
                if ( env != null )
                {
                    SystemLog2.logInfo( 1, 2088, ex.getLocalizedMessage() );

                    // encode the pipeline as content if not done yet

                    if ( env.getContentParts() == null )                               // didnt encoded the doc yet?
                                {
                                    try
                                    {
                                            env.setContentBytes( IDataCodingUtil.binEncode( in ) );
                                    }
                                    catch ( IOException ioe )
                                    {
                                        // ignore silently
                        }
                                }

                }
                else
                {
                    throw ex;
                }
            }

            finally
            {
                // Monitoring data is mapped on every path that reaches here. Any failure only logs
                // a warning, so monitoring can never stop the envelope from being returned.
                try
                {
                    // add monitoring data to bizdoc envelope
                    mapMonitoredAttributes( in, env );
                }
                catch (Exception e)
                {
                    if ( env != null )
                        SystemLog2.logWarning(1, 2097, new String[] { env.getDocType().getBAMEventMap(), env.getSenderId() });
                }

                if ( env != null )
                {
                     IData tnParms = (IData) ValuesEmulator.get(in, "TN_parms");
                     if (tnParms == null)
                         return env;

                     // Relationship and activity-log work happens only when TN_parms carries
                     // $originalDocId. Otherwise the envelope is returned as is.
                     String origID = ValuesEmulator.getString(tnParms, "$originalDocId");
                     if (origID == null)
                         return env;

                     // if the isModified flag is present, remove it from TN_parms

                     boolean isModified = ValuesEmulator.getBoolean(tnParms, "isModified");
                     // The isModified flag is consumed here, removed from TN_parms so that it does
                     // not carry over into later processing of the pipeline.
                     if (isModified)
                         ValuesEmulator.remove(tnParms, "isModified");

                     // A modified document gets a relationship with one description format, unless
                     // MWS archive query mode is on, in which case no relationship is added. An
                     // unmodified document gets a relationship with the other format. Either
                     // relationship is appended by copying any existing relationships into an
                     // array one element longer.
                     if ( isModified && (! Config.isMWSArchiveQuery()) )
                     {
                    BizDocRelationship rel = new BizDocRelationship(origID, env.getInternalId(),
                                                SystemLog2.serverFormat( 1, 2103 ));

                    BizDocRelationship[] rels = env.getRelationships();

                    if (rels == null)
                    {
                        rels = new BizDocRelationship[1];
                        rels[0] = rel;
                        env.setRelationships(rels);
                    }
                    else
                    {
                        BizDocRelationship[] newrels = new BizDocRelationship[rels.length + 1];
                        System.arraycopy(rels, 0, newrels, 0, rels.length);

                        newrels[newrels.length-1] = rel;
                        env.setRelationships(newrels);
                    }
                     }
                     else
                    if (!isModified)
                    {
                        BizDocRelationship rel = new BizDocRelationship(origID, env.getInternalId(),
                                                SystemLog2.serverFormat( 1, 2095 ));

                    BizDocRelationship[] rels = env.getRelationships();

                    if (rels == null)
                    {
                        rels = new BizDocRelationship[1];
                        rels[0] = rel;
                        env.setRelationships(rels);
                    }
                    else
                    {
                        BizDocRelationship[] newrels = new BizDocRelationship[rels.length + 1];
                        System.arraycopy(rels, 0, newrels, 0, rels.length);

                        newrels[newrels.length-1] = rel;
                        env.setRelationships(newrels);
                    }
                    }

                    // create the activity log within the
                    // original and new bizdocs
                    String user = InvokeState.getCurrentUser().getName();
                String newId = env.getInternalId();
                String msg;

                    if (isModified)
                    msg = SystemLog2.serverFormat( 4, 2068, newId);
                    else
                    msg = SystemLog2.serverFormat( 1, 7001, newId);

                ActivityLogEntry e1 = new ActivityLogEntry(2,
                                     "General",
                                     msg,
                                     msg);
                e1.setB2BUser(user);
                // In archive query mode the first entry carries no related document ID.
                if (!Config.isMWSArchiveQuery()) e1.setRelatedDocId(origID);
                        EventOperations.log(e1);

                    if (isModified)
                        msg = SystemLog2.serverFormat( 4, 2069, origID);
                    else
                        msg = SystemLog2.serverFormat( 1, 7002, origID);

                ActivityLogEntry e2 = new ActivityLogEntry(2,
                                     "General",
                                     msg,
                                     msg);
                e2.setB2BUser(user);
                e2.setRelatedDocId(newId);
                env.addError(e2);
                }
            }

            return( env );
     }

        /**
         * Linear scan that compares a family's class name through its first member. Empty or null
         * families are skipped, so once a family has emptied, a later add of that class appends a
         * fresh family rather than reusing the empty slot.
         */
        private int getFamilyIndex(String className) {
            int idx = -1;
            for (Enumeration e = types.elements(); e.hasMoreElements();) {
                ++idx;
                Vector v = (Vector) e.nextElement();
                if (v == null || v.size() <= 0)
                    continue;

                BizDocType t = (BizDocType) v.elementAt(0);
                if (t == null) continue;

                if (className.equals(t.getClass().getName()))
                    return (idx);
            }
            return (-1);
        }


        /**
         * The new family starts with room for 20 members. Its index is the last position of types
         * once appended, and its first member sits at 0. Callers hold lock.
         */
        private void addFamilyAndMember(BizDocType type) {
            Vector instances = new Vector(20);
            instances.addElement(type);
            types.addElement(instances);
            idMap.put(type.getId(), new RegIndex(types.size()-1,instances.size()-1));
        }

        /**
         * The member index is the new member's position after the append, i.e. the old family
         * size. Callers hold lock.
         */
        private void addFamilyMember(BizDocType type, int famIdx) {
            Vector instances = (Vector) types.elementAt(famIdx);
            instances.addElement(type);
            idMap.put(type.getId(), new RegIndex(famIdx, instances.size()-1));
        }

        @Override
        public String toString() {
            // One line per type giving class, ID and name, with a blank line after each family,
            // read without taking lock.
            StringBuffer sb = new StringBuffer("BizDocTypeReg:\n");
            int idx = -1;
            for (Enumeration e = types.elements(); e.hasMoreElements();) {
                Vector v = (Vector) e.nextElement();
                for (Enumeration e2 = v.elements(); e2.hasMoreElements();) {
                    BizDocType bdt = (BizDocType) e2.nextElement();
                    sb.append(bdt.getClass().getName());
                    sb.append(" : ").append(bdt.getId()).append("  ");
                    sb.append(bdt.getName()).append("\n");
                }
                sb.append("\n");
            }
            return( sb.toString());
        }

        /**
         * With no current user, or no profile summary found for the user's partner, an error entry
         * is attached to the envelope and a warning is logged, and the envelope's sender is left
         * as the type set it. On success the sender's ProfileSummary is put into the pipeline
         * under "sender".
         */
        private void getSenderFromSession( IData idata, BizDocType bdt, BizDocEnvelope bizdoc )
        {
        User user = InvokeState.getCurrentUser();

        if ( user == null )
        {
            String msg = SystemLog2.serverFormat( 1, 2080,
                                      bdt.getName() );

            logError( bizdoc, SystemLog2.serverFormat( 1, 2079 ),
                      msg );

            SystemLog2.logWarning( msg );
        }

        else
        {
            try
            {
            String[] pids = ProfileUserOps.getPartnersForUser( user.getName() );
            ProfileSummary ps = null;

                // A null partner list leaves ps null and falls through to the error branch below.
                if ( pids != null )
                {
                    if ( pids.length > 1 )
                    {
                    // When the user maps to more than one partner, the sender is set to this fixed
                    // ID instead of any one partner, and that ID's summary is used.
                    bizdoc.setSenderId( "000000000000000000000000" );
                    ps = ProfileStore.getProfileSummary( "000000000000000000000000" );

					    SystemLog2.log(5, 1, 2096);

                    }
                    else
                    {
                    // Exactly one partner becomes the sender, and its summary is fetched for the
                    // pipeline.
                    bizdoc.setSenderId( pids[ 0 ] );
                    ps = ProfileStore.getProfileSummary( pids[ 0 ] );
                    if ( ps != null )
                    SystemLog2.log( 5, 1, 2082,
                            new String[] { ps.getDisplayName(),
                             pids[ 0 ] } );
                    }
                }

                if ( ps == null )
                {
                    String msg = SystemLog2.serverFormat( 1, 2081,
                                          user.getName() );

                    logError( bizdoc, SystemLog2.serverFormat( 1, 2079 ),
                          msg );

                    SystemLog2.logWarning( msg );
                }

                else
                {
                // add Sender profile summary to pipeline
                    ValuesEmulator.put (idata,"sender", ps );
                }
            }
            catch ( ProfileStoreException pex )
            {
                    // A profile-store failure reports the same message as having no user, while a
                    // SQL failure below reports a message naming the user.
                    String msg = SystemLog2.serverFormat( 1, 2080,
                      bdt.getName() );

                logError( bizdoc, SystemLog2.serverFormat( 1, 2079 ),
                          msg );

                SystemLog2.logWarning( msg );
            }
            catch ( SQLException sqlex )
            {
                    String msg = SystemLog2.serverFormat( 3, 4300,
                                              user.getName() );

                logError( bizdoc, SystemLog2.serverFormat( 1, 2079 ),
                          msg );

                SystemLog2.logWarning( msg );
            }
        }
        }

        /**
         * Does nothing when there is no current invoke state. A missing content type or encoding
         * is inserted, and an empty one is replaced with the invoke state's value. A non-empty
         * value already in TN_parms is kept.
         */
        private void getContentInfo(IData in)
        {
            InvokeState istate = InvokeState.getCurrentState();
            if (istate != null)
            {
                IData tndata = (IData) ValuesEmulator.get(in, "TN_parms");

                if (tndata == null)
                {
                    tndata = IDataFactory.create();
                    ValuesEmulator.put( in, "TN_parms", tndata );
                }

                IDataCursor cur = tndata.getCursor();

                String c_type = null;
                if (cur.first("$contentType"))
                    c_type = (String) cur.getValue();

                if (c_type == null)
                    cur.insertAfter("$contentType", istate.getContentType());
                else if (c_type.length() == 0)
                    cur.setValue(istate.getContentType());

                String c_enc = null;
                if (cur.first("$contentEncoding"))
                    c_enc = (String) cur.getValue();

                if (c_enc == null)
                    cur.insertAfter("$contentEncoding", istate.getContentEncoding());
                else if (c_enc.length() == 0)
                    cur.setValue(istate.getContentEncoding());

                cur.destroy();
            }
        }

        /**
         * Attaches an error entry in the "Recognition" category to the envelope's error set.
         */
        private void logError( BizDocEnvelope bizdoc, String brief, String full )
        {
        ActivityLogEntry err = ActivityLogEntry.createError( "Recognition", brief, full );
        bizdoc.getErrorSet().addError( err );
        }


    /**
     * Populates the BAM monitoring attributes of the document type into the
     * Bizdoc Envelope.
     * @param in
     * @param env
     */
	public void mapMonitoredAttributes(IData in, BizDocEnvelope env) {
		// Runs only when both system properties are "true", ignoring case, as Boolean.getBoolean
		// reads them, and only for a type flagged as monitored.
		boolean mapiTmp = Boolean.getBoolean("watt.server.optimize.monitoring");
		if (mapiTmp) {
			boolean tnmapiTmp = Boolean.getBoolean("tn.bam.monitoring.enable");
			if (tnmapiTmp) {
				BizDocType bizdoc = env.getDocType();

				if (bizdoc.isMonitored()) {
					env.setMonitoring(true);
					// In the attribute-list option each list element or profile group becomes its
					// own event map. Otherwise a single map holds indexed keys. Example: a sender
					// with three groups and a two-element string list gives three maps, for
					// locations 0, 1 and 2.
					boolean bamAttrListAction = bizdoc.isAttributeListEventOption();
					IData monitAttrIData = bizdoc.getBAMMonitoringAttributes();

					int noOfEventsToCreate = 0;
					if (bamAttrListAction)
						noOfEventsToCreate = getNumberOfEventsCreated(monitAttrIData, env);

					Vector<HashMap<String, String>> attrMapVec = new Vector<HashMap<String, String>>();
					HashMap<String, String> attrMap = null;

					// A count of zero, whether from the plain option or from finding no lists,
					// still produces one map built at location 0.
					if (noOfEventsToCreate == 0) {
						attrMap = createAttributeMapForBAMEvents(in, env, monitAttrIData, bamAttrListAction, 0);
						attrMapVec.add(attrMap);
					} else
						for (int i = 0; i < noOfEventsToCreate; i++) {
							attrMap = createAttributeMapForBAMEvents(in, env, monitAttrIData, bamAttrListAction, i);
							attrMapVec.add(attrMap);
						}

					// Each helper call also stores a one-map Vector on the envelope, so this call
					// must come after the loop to leave the complete list in place.
					env.setMonitoringDataItems(attrMapVec);
				} // if bizdoc.isMonitored
			} // if tnbam
		} // if mapibean
	} // mapMonitoredAttributes



	/* Method to get the number of events creation in case of BAM attribute list option */
	private static int getNumberOfEventsCreated (IData monitAttrIData, BizDocEnvelope env) {
		// Returns the longest length among the monitored list attributes and profile-group
		// vectors, which is the number of events the attribute-list option needs. Single-valued
		// built-in keys are skipped. Keys are compared ignoring case here. Any exception returns
		// the largest count found so far.
		int noOfEventsToCreate = 0;

		try
		{
			// Cursor for BAM attributes
			IDataCursor cur = null;

			if (monitAttrIData != null) {
				cur = monitAttrIData.getCursor();

				boolean moreData = false;
				if (cur.hasMoreData())
					moreData = true;

				// hasMoreData is checked before next and refreshed right after it, so the last key
				// is still processed before the loop ends.
				while(moreData) {
					cur.next();
					moreData = cur.hasMoreData();
					String attrID = cur.getKey();

					if (attrID.equalsIgnoreCase("Sender") ||
							attrID.equalsIgnoreCase("Receiver") ||
							attrID.equalsIgnoreCase("GroupID") ||
							attrID.equalsIgnoreCase("ConversationID") ||
							attrID.equalsIgnoreCase("DocumentID") ||
							attrID.equalsIgnoreCase("Total Count") ||
							attrID.equalsIgnoreCase("Submission Method") ||
							attrID.equalsIgnoreCase("Resubmit Count") ||
		           			attrID.equalsIgnoreCase("Reprocess Count"))
						continue;
					else if(attrID.equalsIgnoreCase("Sender Profile Group")) {
						Profile senderProfile = ProfileStore.getProfile(env.getSenderId());
						if(senderProfile != null){
							Vector grps = senderProfile.getProfileGroupVector();
							if((grps != null) && (grps.size() > noOfEventsToCreate))
								noOfEventsToCreate =  grps.size();
						}
						continue;
					}
					else if(attrID.equalsIgnoreCase("Receiver Profile Group")) {
						Profile receiverProfile = ProfileStore.getProfile(env.getReceiverId());
						if(receiverProfile != null){
							Vector grps = receiverProfile.getProfileGroupVector();
							if((grps != null) && (grps.size() > noOfEventsToCreate))
								noOfEventsToCreate =  grps.size();
						}
						continue;
					}
					else
					{
					      // Keys that are not built in are resolved through BizDocAttributeStore.
					      // Only number, date and string list attributes raise the count, using
					      // the length of the array stored under the attribute's name in the
					      // envelope.
					      BizDocAttribute bda = BizDocAttributeStore.get(attrID, true);
						  if (bda != null) {
							    String attrName = bda.getName();
								IData idata = env.getAttributes();
								if(bda.isNumberList() || bda.isDateList() || bda.isStringList()) {
									IDataCursor idataCur = idata.getCursor();
									Object[] obj = null;
									if (idataCur.first(attrName))
										obj = (Object[]) idataCur.getValue();
									if(obj != null) {
										if(obj.length > noOfEventsToCreate)
											noOfEventsToCreate = obj.length;
									}
								}
							}
					}
				}
			}

			return noOfEventsToCreate;
		}
		catch(Exception e)
		{
			// no Op
		}
		return noOfEventsToCreate;
	}

	/* Create attribute maps to be passed to the envelope.
	 * eventMapList will be true if the BAM option is "Attribute List".
	 * location will be 0 unless the BAM option is "Attribute List", in which case,
	 * it will be the location of the profile group or the attribute value that
	 * needs to be looked up */
	private static HashMap<String, String> createAttributeMapForBAMEvents(IData in, BizDocEnvelope env, IData monitAttrIData,
	                                                              boolean eventMapList, int location) {

		// Each key of monitAttrIData names an attribute, and its value is an IData carrying
		// OriginalAttributeName and an optional listCount. Built-in keys are filled from the
		// envelope, the pipeline or partner profiles, while other keys are read from the
		// envelope's attribute IData under the store's attribute name. Any exception outside the
		// per-attribute catches returns null instead of a partial map.
		HashMap<String, String> attrMap = new HashMap<String, String>();

		// Cursor for BAM attributes
		IDataCursor idr = monitAttrIData.getCursor();

		try
		{
			BizDocType bizdoc = env.getDocType();

			// Cursor for document attributes
			IDataCursor cur = null;

			if (monitAttrIData != null) {
				boolean moreData = false;
				if (idr.hasMoreData())
					moreData = true;
				while(moreData) {
					idr.next();
					String attrID = idr.getKey();
					IData value = (IData) idr.getValue();

					// Get cursor for attribute value
					IDataCursor cursor = value.getCursor();

					// Get the original attribute name
					String orgAttrName = null, attrName = null;
					// listCount defaults to 1 and falls back to 1 when the stored value is null or
					// not an Integer.
					int listCount = 1;
					if (cursor.first("OriginalAttributeName"))
						orgAttrName = (String) cursor.getValue();

					// Get the list count for listed attributes
					if (cursor.first("listCount")) {
						Object obj = (Object)cursor.getValue();
						if(obj != null) {
							try {
								listCount = ((Integer) obj).intValue();
							}catch(Exception e) {listCount = 1;}
						}
						else
							listCount = 1;
					}
					cursor.destroy();
					Profile senderProfile = null;
					Profile receiverProfile = null;

					// Get data for sender attribute
					if ((attrID).equals("Sender")) {
						try {
							senderProfile = ProfileStore.getProfile(env.getSenderId());
						} catch (Exception e) {
							// no Op
						}

						if (senderProfile != null) {
							if (senderProfile.getDisplayName() != null)
								attrMap.put("Sender", senderProfile.getDisplayName());
						}
					}

					// Get data for receiver attribute
					else if ((attrID).equals("Receiver")) {
						try {
							receiverProfile = ProfileStore.getProfile(env.getReceiverId());
						} catch (Exception e) {
							// no Op
						}

						if (receiverProfile != null) {
							if (receiverProfile.getDisplayName() != null)
								attrMap.put("Receiver", receiverProfile.getDisplayName());
						}
					}

					// Get data for Sender profile group attribute
					else if ((attrID).equals("Sender Profile Group")) {
						try {
							senderProfile = ProfileStore.getProfile(env.getSenderId());
							if(senderProfile != null){
								Vector grps = senderProfile.getProfileGroupVector();


								// In the plain option up to listCount groups are emitted under
								// numbered keys. Example: listCount 2 with groups [g1, g2, g3]
								// gives "Sender Profile Group0" and "Sender Profile Group1". A
								// group whose name lookup returns null is skipped.
								int groupCount = grps.size();
								// In attribute-list mode each event map holds only the group at its location.
								if (eventMapList) {
									if (location < groupCount && grps.get(location) != null) {
										String grpName = LookupStore.getProfileGroupName((String) grps.get(location));
										if (grpName != null)
											attrMap.put("Sender Profile Group", grpName);
									}
								} else if (listCount <= groupCount) {
									for (int k = 0; k < listCount; k++)
										if (grps.get(k) != null){
											String grpID = (String) grps.get(k);
										if (grpID != null) {
											String grpName = LookupStore.getProfileGroupName(grpID);
											if (grpName != null)
												attrMap.put("Sender Profile Group".concat(Integer.toString(k)), grpName);
										}
									}
								} else {
									// When listCount is larger than the number of groups, every
									// existing group is emitted under a numbered key.
									for (int k = 0; k < groupCount; k++)
										if (grps.get(k) != null){
											String grpID = (String) grps.get(k);
										if (grpID != null) {
											String grpName = LookupStore.getProfileGroupName(grpID);
											if (grpName != null)
												attrMap.put("Sender Profile Group".concat(Integer.toString(k)), grpName);
										}
									}
									for (int k = groupCount; k < listCount; k++)
										if (grps.get(k) != null){
											String grpID = (String) grps.get(k);
										if (grpID != null) {
											String grpName = LookupStore.getProfileGroupName(grpID);
											if (grpName != null)
												attrMap.put("Sender Profile Group".concat(Integer.toString(k)), grpName);
										}
									}
								}
							}
						} catch (Exception e) {}
					}

					// Get data for Receiver profile group attribute
					else if ((attrID).equals("Receiver Profile Group")) {
						try {
							receiverProfile = ProfileStore.getProfile(env.getReceiverId());

							// Any failure here, including a missing receiver profile, is swallowed
							// by the catch below and leaves the key out of the map.
							Vector grps = receiverProfile.getProfileGroupVector();
							int groupCount = grps.size();
							// In attribute-list mode each event map holds only the group at its location.
							if (eventMapList) {
								if (location < groupCount && grps.get(location) != null) {
									String grpName = LookupStore.getProfileGroupName((String) grps.get(location));
									if (grpName != null)
										attrMap.put("Receiver Profile Group", grpName);
								}
							} else if (listCount <= groupCount) {
								for (int k = 0; k < listCount; k++)
									if (grps.get(k) != null){
										String grpID = (String) grps.get(k);
									if (grpID != null) {
										String grpName = LookupStore.getProfileGroupName(grpID);
										if (grpName != null)
											attrMap.put("Receiver Profile Group".concat(Integer.toString(k)), grpName);
									}
								}
							} else {
								for (int k = 0; k < groupCount; k++)
									if (grps.get(k) != null){
										String grpID = (String) grps.get(k);
									if (grpID != null) {
										String grpName = LookupStore.getProfileGroupName(grpID);
										if (grpName != null)
											attrMap.put("Receiver Profile Group".concat(Integer.toString(k)), grpName);
									}
								}
								for (int k = groupCount; k < listCount; k++)
									if (grps.get(k) != null){
										String grpID = (String) grps.get(k);
									if (grpID != null) {
										String grpName = LookupStore.getProfileGroupName(grpID);
										if (grpName != null)
											attrMap.put("Receiver Profile Group".concat(Integer.toString(k)), grpName);
									}
								}
							}
						} catch (Exception e) {}
					}

					// Get data for Processing status attribute
					else if ((attrID).equals("Processing Status")) {
						if (env.getSystemStatus() != null){
							// The literal text "null", in any case, is treated the same as an
							// absent status.
							if(!env.getSystemStatus().equalsIgnoreCase("null"))
								attrMap.put("Processing Status", env.getSystemStatus());
						}
					}

					// Get data for User status attribute
					else if ((attrID).equals("User Status")) {
						if (env.getUserStatus() != null){
							if(!env.getUserStatus().equalsIgnoreCase("null"))
								attrMap.put("User Status", env.getUserStatus());
						}
					}

					// Get data for Received date attribute
					else if ((attrID).equals("Received Date")) {
						// Dates are rendered with Date.toString from the stored millisecond time.
						if (env.getTimestamp() != null)
							attrMap.put("Received Date", new Date(env.getTimestamp().getTime()).toString());
					}

					// Get data for Modified date attribute
					else if ((attrID).equals("Modified Date")) {
						if (env.getLastModifiedTime() != null)
							attrMap.put("Modified Date", new Date(env.getLastModifiedTime().getTime()).toString());
					}

					// Set submission method attribute
					else if ((attrID).equals("Submission Method")) {
						String tnResubmitted = null;
						if(in != null)
							tnResubmitted = (String) ValuesEmulator.get(in, "$tnReprocess");
						// A pipeline $tnReprocess of FROM_PIPE, ignoring case, marks the document
						// as re-submitted. Anything else, or no pipeline, counts as original.
						if (tnResubmitted != null && tnResubmitted.equalsIgnoreCase("FROM_PIPE"))
							attrMap.put("Submission Method", "Re-submitted");
						else
							attrMap.put("Submission Method", "Original");
					}

					// Set Internal ID attribute
					else if ((attrID).equals("InternalID")) {
						if (env.getInternalId() != null)
							attrMap.put("InternalID", env.getInternalId());
					}

					// Set Group ID attribute
					else if ((attrID).equals("GroupID")) {
						if (env.getGroupId() != null)
							attrMap.put("GroupID", env.getGroupId());
					}

					// Set Conversation ID attribute
					else if ((attrID).equals("ConversationID")) {
						if (env.getConversationId() != null)
							attrMap.put("ConversationID", env.getConversationId());
					}

					// Set Document ID attribute
					else if ((attrID).equals("DocumentID")) {
						if (env.getDocumentId() != null)
							attrMap.put("DocumentID", env.getDocumentId());
					}

					// Set Total Count attribute
					else if ((attrID).equals("Total Count"))
						attrMap.put("Total Count", "1");

					// Set Resubmit count attribute
					else if ((attrID).equals("Resubmit Count")) {
						String tnResubmitted = null;
						if(in != null)
							tnResubmitted = (String) ValuesEmulator.get(in, "$tnReprocess");
						// This uses the same $tnReprocess test as Submission Method, so the count
						// is only ever 1 or 0.
						if (tnResubmitted != null && tnResubmitted.equalsIgnoreCase("FROM_PIPE"))
							attrMap.put("Resubmit Count", "1");
						else
							attrMap.put("Resubmit Count", "0");
					}

					// Get data for other attributes
					else {
						// Attributes unknown to BizDocAttributeStore are skipped. The value is
						// looked up under the store's name but emitted under
						// OriginalAttributeName, indexed by position in plain mode.
						BizDocAttribute bda = BizDocAttributeStore.get (attrID, true);
						if (bda != null) {
							// Get the attribute name
							attrName = bda.getName();

							// Get the attribute IData
							IData idata = env.getAttributes();

							if (bda.isNumberList() && idata!=null) {
								// Get the cursor
								cur = idata.getCursor();
								Double[] dbl = null;
								if (cur.first(attrName))
									dbl = (Double[]) cur.getValue();
								if (dbl != null) {
									int count = dbl.length;
									// In attribute-list mode each event map holds only the element at
									// its location, under the original name. Otherwise at most
									// listCount elements are emitted, and fewer when the stored array
									// is shorter. Null elements are skipped, and their positions
									// remain unused.
									if (eventMapList) {
										if (location < count && dbl[location] != null)
											attrMap.put(orgAttrName, Double.toString(dbl[location].doubleValue()));
									} else if (listCount <= count) {
										// Example: listCount 3 with a stored array of length 2
										// emits keys ending in 0 and 1 only, through the
										// shorter-array branch.
										for (int k = 0; k < listCount; k++)
											if (dbl[k] != null)
												attrMap.put(orgAttrName.concat(Integer.toString(k)), Double.toString(dbl[k].doubleValue()));
									} else {
										for (int k = 0; k < count; k++)
											if (dbl[k] != null)
												attrMap.put(orgAttrName.concat(Integer.toString(k)), Double.toString(dbl[k].doubleValue()));
									}
								}
								cur.destroy();
							} else if (bda.isDateList() && idata!=null) {
								// Get the cursor
								cur = idata.getCursor();
								Object[] date = null;
								if (cur.first(attrName))
									date = (Object[]) cur.getValue();
								if (date != null) {
									int count = date.length;
									if (eventMapList) {
										if (location < count && date[location] != null)
											attrMap.put(orgAttrName, date[location].toString());
									} else if (listCount <= count) {
										for (int k = 0; k < listCount; k++)
											if (date[k] != null)
												attrMap.put(orgAttrName.concat(Integer.toString(k)), date[k].toString());
									} else {
										for (int k = 0; k < count; k++)
											if (date[k] != null)
												attrMap.put(orgAttrName.concat(Integer.toString(k)), date[k].toString());
									}
								}
								cur.destroy();
							} else if(bda.isStringList() && idata!=null){
								// Get the cursor
								cur = idata.getCursor();

								String[] strs = null;
								if (cur.first(attrName))
									strs = (String[]) cur.getValue();
								if (strs != null) {
									int count = strs.length;
									if (eventMapList) {
										if (location < count && strs[location] != null)
											attrMap.put(orgAttrName, strs[location]);
									} else if (listCount <= count) {
										for (int k = 0; k < listCount; k++)
											if (strs[k] != null)
												attrMap.put(orgAttrName.concat(Integer.toString(k)), strs[k]);
									} else {
										for (int k = 0; k < count; k++)
											if (strs[k] != null)
												attrMap.put(orgAttrName.concat(Integer.toString(k)), strs[k]);
									}
								}
								cur.destroy();
							} else if(bda.isNumeric() && idata!=null){
								// Get the cursor
								cur = idata.getCursor();

								// Get the number attribute value
								String dblStr = null;
								// Single-valued numeric, date and string attributes are read as
								// Strings and emitted once under OriginalAttributeName, whatever
								// the option.
								if (cur.first(attrName))
									dblStr = (String) cur.getValue();
								if (dblStr != null)
									attrMap.put(orgAttrName, dblStr);
								cur.destroy();
							} else if(bda.isDate() && idata!=null){
								// Get the cursor
								cur = idata.getCursor();

								// Get the date attribute value
								String date = null;
								if (cur.first(attrName))
									date = (String) cur.getValue();
								if (date != null)
									attrMap.put(orgAttrName, date);
								cur.destroy();
							} else if(bda.isString() && idata!=null) {
								// Get the cursor
								cur = idata.getCursor();

								// Get the string attribute value
								String strValue = null;
								if (cur.first(attrName))
									strValue = (String) cur.getValue();
								if (strValue != null)
									attrMap.put(orgAttrName, strValue);
								cur.destroy();
							}
						}
					}
					if (idr.hasMoreData())
						moreData = true;
					else
						moreData = false;
				}

				// Stores this one map on the envelope along with the type's BAM action, and logs
				// the mapping. mapMonitoredAttributes later replaces this single-map Vector with
				// its full list.
				Vector<HashMap<String, String>> attrMapVec = new Vector<HashMap<String, String>>();
				attrMapVec.add(attrMap);
				env.setMonitoringDataItems(attrMapVec);

				// Get monitoring action type
				String actionType = bizdoc.getBAMAction();

				// Set monitoring action type attribute
				env.setMonitoringAction(actionType);

				// Generate the activity log for mapmon
				SystemLog2.log(6, 1, 2098, new String[] {env.getDocType().getBAMEventMap(), env.getSenderId()});
			}

			// Return the attribute map
			return attrMap;
		}
		catch (Exception e)
		{
			// no Op
		}
		return null;
	}
}
