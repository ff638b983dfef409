package com.wm.app.tn.util.qm;

import com.wm.app.tn.db.ProfileQuery;
import com.wm.app.tn.db.RouteQuery;
import com.wm.app.tn.db.TPAQuery;
import com.wm.app.tn.util.ExtendedVector;

/**
 * This is a static class that creates query sets.  The caller
 * specifies which query set is required, the partner to which
 * the query set belongs and the system creates the query set.
 */
public class TNQueryFactory {
    /**
     * Public and not final, so any caller can change the name given to every default query created
     * afterwards.
     */
    public static String DEFAULT = "Default";

    /**
     * Stored for the factory but not read by any of the methods shown here.
     */
    private static String selfID;

    public static void setSelfID(String id) {
        selfID = id;
    }

    /**
     * Creates the default query set for the transaction analysis
     * for the given partner.
     *
     * @param partnerID the partner for whom to create the query
     *    set
     * @return the default query set
     */
    public static ExtendedVector createXtnQueries(String partnerID) {
        // The transaction, log and task sets start empty; callers must cope with a vector holding
        // no queries.
        ExtendedVector queries = new ExtendedVector();
        return queries;
    }

    /**
     * Creates the default query set for the activity log
     * for the given partner.
     *
     * @param partnerID the partner for whom to create the query
     *    set
     * @return the default query set
     */
    public static ExtendedVector createLogQueries(String partnerID) {
        ExtendedVector queries = new ExtendedVector();
        return queries;
    }

    /**
     * Creates the default query set for the task viewer
     * for the given partner.
     *
     * @param partnerID the partner for whom to create the query
     *    set
     * @return the default query set
     */
    public static ExtendedVector createTaskQueries(String partnerID) {
        ExtendedVector queries = new ExtendedVector();
        return queries;
    }

    /**
     * Creates the default query set for the TPA 
     * browser.
     *
     * @param partnerID ignored
     * @return the default query set
     */
    public static ExtendedVector createTPAQueries(String partnerID) {
        // Each call builds new query objects, so sets returned by separate calls share nothing.
        ExtendedVector queries = new ExtendedVector();
        // A time interval of zero is set before wrapping; the single default query is named by
        // DEFAULT.
        TPAQuery tq = (TPAQuery)com.wm.app.tn.db.TPAQuery.create();
        tq.setTimeInterval(0);
        TNQuery tnq = new TNQuery(DEFAULT, tq);
        queries.addElement(tnq);
        return queries;
    }

    /**
     * Creates the default query set for the profile 
     * browser.
     *
     * @param partnerID ignored
     * @return the default query set
     */
    public static ExtendedVector createProfileQueries(String partnerID) {
        ExtendedVector queries = new ExtendedVector();
        ProfileQuery pq = new ProfileQuery();
        // The profile default turns on status visibility; the routing default keeps a fresh
        // RouteQuery unchanged.
        pq.setStatusVisible(true);
        TNQuery tnq = new TNQuery(DEFAULT, pq);
        queries.addElement(tnq);
        return queries;
    }

    /**
     * Creates the default query set for the routing rule
     * browser.
     *
     * @param partnerID ignored
     * @return the default query set
     */
    public static ExtendedVector createRoutingQueries(String partnerID) {
        ExtendedVector queries = new ExtendedVector();
        RouteQuery rq = new RouteQuery();
        TNQuery tnq = new TNQuery(DEFAULT, rq);
        queries.addElement(tnq);
        return queries;
    }
}
