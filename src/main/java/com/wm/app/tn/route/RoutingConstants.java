/*
 * Holds the string values used for routing: transaction statuses, routing-rule option values,
 * delivery service names and predefined service keys. Three static helpers read them.
 * getBuiltinServices and getRoutingStatusList build a new array or set on each call, so callers
 * may change the result without affecting other callers. getUnique turns a stored string back into
 * the matching constant, comparing without regard to case. The class keeps no mutable state.
 */
package com.wm.app.tn.route;

import java.util.HashSet;

/**
 * Constants for routing.
 */
public class RoutingConstants {

    // response types
    public static final String DEFAULT_RESPONSE_TYPE        = "text/plain";

    // transaction statuses
    public static final String STAT_NEW                     = "NEW";
    /**
     * Every status from STAT_NEW to STAT_NOT_ROUTED is also added by hand in getRoutingStatusList.
     * A new status declared here must be added there too, or it will be missing from that set.
     */
    public static final String STAT_DONE                    = "DONE";
    public static final String STAT_ABORTED                 = "ABORTED";
    /**
     * Statuses with a suffix contain spaces and a slash, for example "DONE W/ ERRORS". They must
     * be matched as whole strings, not split into words.
     */
    public static final String STAT_DONE_ERR                = "DONE W/ ERRORS";
    public static final String STAT_POLLABLE                = "POLLABLE";
    public static final String STAT_QUEUED                  = "QUEUED"; 
    public static final String STAT_ACCEPTED                = "ACCEPTED";
    public static final String STAT_ACCEPTED_ERR            = "ACCEPTED W/ ERRORS";
    public static final String STAT_RESUBMIT                = "RESUBMITTING";
    public static final String STAT_REPROCESS               = "REPROCESSING";
    public static final String STAT_RESUBMITTED             = "RESUBMITTED";
    public static final String STAT_REPROCESSED             = "REPROCESSED";
    public static final String STAT_RESUBMIT_ABORT          = "RESUBMITTED AND ABORTED";
    public static final String STAT_REPROCESS_ABORT         = "REPROCESSED AND ABORTED";
    public static final String STAT_RESUBMIT_ERR            = "RESUBMITTED W/ ERROR";
    public static final String STAT_REPROCESS_ERR           = "REPROCESSED W/ ERROR";
    public static final String STAT_NOT_ROUTED              = "NOT ROUTED";
    
    // routing rule defaults
    public static final String MUST                         = "yes";
    /**
     * MUST, MUST_NOT and DONT_CARE give three choices for a rule setting. DONT_CARE is also what
     * getUnique returns when no other constant matches.
     */
    public static final String MUST_NOT                     = "no";
    public static final String DONT_CARE                    = "don't care";
    /**
     * ONLY_IF_UNIQUE and the UNQ_* values name which fields decide whether a document is unique.
     * getUnique also accepts the "Native ID only" and "Native ID and Sender" spellings and maps
     * them to UNQ_DOCID and UNQ_DOCID_SENDER.
     */
    public static final String ONLY_IF_UNIQUE               = "Only if unique";
    public static final String UNQ_DOCID                    = "Document ID only";
    public static final String UNQ_DOCID_SENDER             = "Document ID and sender";
    public static final String UNQ_DOCID_SNDRCV             = "Document ID, sender and receiver";
    public static final String UNQ_DOCID_SNDTYP             = "Document ID, sender and document type";
    public static final String UNQ_CUSTOM                   = "Custom";
    /**
     * The PERSIST_* values cover every combination of content, attributes and activity log, from
     * all three down to none. Each one is matched in getUnique.
     */
    public static final String PERSIST_ALL                  = "content, attributes and activity log";
    public static final String PERSIST_NONE                 = "persist none";
    public static final String PERSIST_CONTENT              = "content only";
    public static final String PERSIST_ATTRIB               = "attributes only";
    public static final String PERSIST_ACTLOG               = "activity log only";
    public static final String PERSIST_CONTENT_ATTRIB       = "content and attributes";
    public static final String PERSIST_CONTENT_ACTLOG       = "content and activity log";
    public static final String PERSIST_ATTRIB_ACTLOG        = "attributes and activity log";
    /**
     * getUnique does not match the TYPE_* values, so a stored "sync" or "async" is returned as
     * DONT_CARE.
     */
    public static final String TYPE_SYNC                    = "sync";
    public static final String TYPE_ASYNC                   = "async";
    public static final String TYPE_RELIABLE                = "reliable";
    public static final String EMAIL_B2B                    = "B2B";
    public static final String EMAIL_SENDER                 = "SENDER";
    public static final String EMAIL_RECEIVER               = "RECEIVER";
    /**
     * getUnique matches POLL but not QUEUE_DELIV, so a stored "Queue for delivery" is returned as
     * DONT_CARE.
     */
    public static final String POLL                         = "Queue for polling";
    public static final String QUEUE_DELIV                  = "Queue for delivery";
    /**
     * RECEIVERS_QUEUE and DEFAULT_RECEIVERQUEUE hold the same string. RECVR_QUEUE differs only by
     * a lower-case "q", so equalsIgnoreCase treats all three as one value but equals does not.
     */
    public static final String RECEIVERS_QUEUE              = "Receiver's Queue";
    /**
     * PREFERRED is matched by getUnique but is not part of getBuiltinServices.
     */
    public static final String PREFERRED                    = "Preferred protocol";
    public static final String PRIMARY_HTTP                 = "Primary HTTP";
    public static final String PRIMARY_HTTPS                = "Primary HTTPS";
    public static final String PRIMARY_EMAIL                = "Primary E-mail";
    public static final String PRIMARY_FTP                  = "Primary FTP";
    public static final String PRIMARY_FTPS                 = "Primary FTPS";
    public static final String SECONDARY_HTTP               = "Secondary HTTP";
    public static final String SECONDARY_HTTPS              = "Secondary HTTPS";
    public static final String SECONDARY_EMAIL              = "Secondary E-mail";
    public static final String SECONDARY_FTP                = "Secondary FTP";
    public static final String SECONDARY_FTPS               = "Secondary FTPS";
    /**
     * BATCH_FTP is part of getBuiltinServices but is not matched by getUnique. A stored "Batch
     * FTP" is therefore returned as DONT_CARE.
     */
    public static final String BATCH_FTP                    = "Batch FTP";
    public static final String RECVR_QUEUE                  = "Receiver's queue";
    public static final String ASYNC_ROUTE                  = "Async Route";
    public static final String DEFAULT_RECEIVERQUEUE        = "Receiver's Queue";

    /**
     * Return list of built in destination names.
     *
     */
    public static final String[] getBuiltinServices() {
        // Returns 11 names, paired primary then secondary for HTTP, HTTPS, FTP, FTPS and e-mail,
        // with BATCH_FTP last. A new array is built on each call.
        return new String[] {PRIMARY_HTTP,SECONDARY_HTTP,
                             PRIMARY_HTTPS,SECONDARY_HTTPS,
                             PRIMARY_FTP, SECONDARY_FTP,
                             PRIMARY_FTPS,SECONDARY_FTPS,
                             PRIMARY_EMAIL,SECONDARY_EMAIL,BATCH_FTP};
    }

    /**
    * Return a new set holding all routing statuses.
    */
    public static final HashSet<String> getRoutingStatusList() {
        // The 17 status strings are all different, so the set always has 17 entries. Because it is
        // a HashSet, iterating it gives no fixed order.
        HashSet<String> rStatusList = new HashSet<String>();
        rStatusList.add(STAT_NEW);
        rStatusList.add(STAT_DONE);
        rStatusList.add(STAT_ABORTED);
        rStatusList.add(STAT_DONE_ERR);
        rStatusList.add(STAT_POLLABLE);
        rStatusList.add(STAT_QUEUED);
        rStatusList.add(STAT_ACCEPTED);
        rStatusList.add(STAT_ACCEPTED_ERR);
        rStatusList.add(STAT_RESUBMIT);
        rStatusList.add(STAT_REPROCESS);
        rStatusList.add(STAT_RESUBMITTED);
        rStatusList.add(STAT_REPROCESSED);
        rStatusList.add(STAT_RESUBMIT_ABORT);
        rStatusList.add(STAT_REPROCESS_ABORT);
        rStatusList.add(STAT_RESUBMIT_ERR);
        rStatusList.add(STAT_REPROCESS_ERR);
        rStatusList.add(STAT_NOT_ROUTED);
        return rStatusList;
    }

    /**
     * Maps a stored value to the matching routing constant, ignoring case.
     * "Native ID only" and "Native ID and Sender" map to
     * UNQ_DOCID and UNQ_DOCID_SENDER.
     *
     * @param valueInDB the value from the database to be converted to a
     * constant.
     *
     * <P>If no constant matches, DONT_CARE is returned.
     *
     */
    public static String getUnique(String valueInDB) {

        // The chain tries each constant in turn and returns the first match. Each test is written
        // as constant.equalsIgnoreCase(valueInDB), so a null input matches nothing and returns
        // DONT_CARE instead of throwing. For example, "primary ftp" returns PRIMARY_FTP, "native
        // id only" returns UNQ_DOCID, and "Receiver's Queue" returns DONT_CARE.
        if (        MUST                 .equalsIgnoreCase(valueInDB))             return MUST;
        else if (   MUST_NOT             .equalsIgnoreCase(valueInDB))             return MUST_NOT;

        else if (   UNQ_DOCID                .equalsIgnoreCase(valueInDB))         return UNQ_DOCID;
        else if (   "Native ID only"         .equalsIgnoreCase(valueInDB))         return UNQ_DOCID;
        else if (   UNQ_DOCID_SENDER         .equalsIgnoreCase(valueInDB))         return UNQ_DOCID_SENDER;
        else if (   "Native ID and Sender"   .equalsIgnoreCase(valueInDB))         return UNQ_DOCID_SENDER;
        else if (   UNQ_DOCID_SNDRCV         .equalsIgnoreCase(valueInDB))         return UNQ_DOCID_SNDRCV;
        else if (   UNQ_DOCID_SNDTYP         .equalsIgnoreCase(valueInDB))         return UNQ_DOCID_SNDTYP;
        else if (   UNQ_CUSTOM               .equalsIgnoreCase(valueInDB))         return UNQ_CUSTOM;
        else if (   ONLY_IF_UNIQUE           .equalsIgnoreCase(valueInDB))         return ONLY_IF_UNIQUE;

        else if (   PERSIST_ALL                 .equalsIgnoreCase(valueInDB))      return PERSIST_ALL;
        else if (   PERSIST_NONE                .equalsIgnoreCase(valueInDB))      return PERSIST_NONE;
        else if (   PERSIST_CONTENT             .equalsIgnoreCase(valueInDB))      return PERSIST_CONTENT;
        else if (   PERSIST_ATTRIB              .equalsIgnoreCase(valueInDB))      return PERSIST_ATTRIB;
        else if (   PERSIST_ACTLOG              .equalsIgnoreCase(valueInDB))      return PERSIST_ACTLOG;
        else if (   PERSIST_CONTENT_ATTRIB      .equalsIgnoreCase(valueInDB))      return PERSIST_CONTENT_ATTRIB;
        else if (   PERSIST_CONTENT_ACTLOG      .equalsIgnoreCase(valueInDB))      return PERSIST_CONTENT_ACTLOG;
        else if (   PERSIST_ATTRIB_ACTLOG       .equalsIgnoreCase(valueInDB))      return PERSIST_ATTRIB_ACTLOG;

        else if (   DEFAULT_RESPONSE_TYPE.equalsIgnoreCase(valueInDB))             return DEFAULT_RESPONSE_TYPE;

        // processing rules
        else if (   EMAIL_B2B               .equalsIgnoreCase(valueInDB))          return EMAIL_B2B;
        else if (   EMAIL_SENDER            .equalsIgnoreCase(valueInDB))          return EMAIL_SENDER;
        else if (   EMAIL_RECEIVER          .equalsIgnoreCase(valueInDB))          return EMAIL_RECEIVER;
        else if (   POLL                    .equalsIgnoreCase(valueInDB))          return POLL;


        else if (PREFERRED            .equalsIgnoreCase(valueInDB))  return PREFERRED;
        else if (PRIMARY_HTTP         .equalsIgnoreCase(valueInDB))  return PRIMARY_HTTP;
        else if (PRIMARY_HTTPS        .equalsIgnoreCase(valueInDB))  return PRIMARY_HTTPS;
        else if (PRIMARY_EMAIL        .equalsIgnoreCase(valueInDB))  return PRIMARY_EMAIL;
        else if (PRIMARY_FTP          .equalsIgnoreCase(valueInDB))  return PRIMARY_FTP;
        else if (PRIMARY_FTPS         .equalsIgnoreCase(valueInDB))  return PRIMARY_FTPS;
        else if (SECONDARY_HTTP       .equalsIgnoreCase(valueInDB))  return SECONDARY_HTTP;
        else if (SECONDARY_HTTPS      .equalsIgnoreCase(valueInDB))  return SECONDARY_HTTPS;
        else if (SECONDARY_EMAIL      .equalsIgnoreCase(valueInDB))  return SECONDARY_EMAIL;
        else if (SECONDARY_FTP        .equalsIgnoreCase(valueInDB))  return SECONDARY_FTP;
        else if (SECONDARY_FTPS       .equalsIgnoreCase(valueInDB))  return SECONDARY_FTPS;


        // default
        else return DONT_CARE;
    }

    // services
    public static final String EXECUTE_SERVICE      = "execute.a.service";

    // predefined services
    public static final String DELVER_DOCUMENT_BY   = "deliver.document.by";
    /**
     * These dotted keys differ from the display strings above. getUnique does not match them, so
     * converting one of them returns DONT_CARE.
     */
    public static final String CHANGE_USER_STATUS   = "change.user.status";
    public static final String ALERT_EMAIL          = "alert.email";
    public static final String RESPOND_WITH         = "respond.with";
}
