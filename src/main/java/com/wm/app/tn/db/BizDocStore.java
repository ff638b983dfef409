package com.wm.app.tn.db;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.DocStatistics;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.data.IData;
import com.wm.util.tspace.Reservation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
 * Static facade over the document datastore operations; each method maps SQLException (or any
 * exception, where noted) to DatastoreException carrying a formatted client message.
 */
public class BizDocStore {
  public static final int U_D   = 0;
  public static final int U_DS  = 1;
  public static final int U_DSR = 2;
  public static final int U_DST = 3;

  /**
   * Lazily filled by loadRoutingStatus; null until the first load, and getRoutingStatusList
   * triggers that load on demand.
   */
  private static HashSet<String> routingStatusList = null;


  /**
   * Guards both the reassignment and the in-place add on routingStatusList, so a reload and an add
   * never interleave on the same set.
   */
  static final Object STATUS_LIST_LOCK = new Object();

  /**
   * archive documents older than a specified date
   * @param thresh date before which to archive
   * @throws DatastoreException (wraps SQLException)
   * @return the number of documents archived
   */
  public static int archiveDocuments(Timestamp thresh)
  throws DatastoreException {
    try {
      return ArchiveOperations.process("ARCHIVE", thresh);
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2132), sx);
    }
  }

  /**
   * Delete documents older than a specified date
   * @param thresh the date before which to delete
   * @throws DatastoreException (wraps SQLException)
   * @return the number of documents deleted
   */
  public static int deleteDocuments(Timestamp thresh)
  throws DatastoreException {
    try {
      return ArchiveOperations.process("DELETE", thresh);
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2133), sx);
    }
  }

  /**
   * Delete documents matching the given criteria
   * @param docId the document ID criterion
   * @param sysStatus the system status criterion
   * @param userStatus the user status criterion
   * @param docTypeId the document type criterion
   * @param deleteRelated true iff related docs should be deleted as well
   * @throws DatastoreException (wraps SQLException)
   * @return the number of documents deleted
   */
  public static int deleteDocuments(
    String docId,
    String sysStatus,
    String userStatus,
    String docTypeId,
    boolean deleteRelated)
    throws DatastoreException {
      try {
        return BDMultiDocOperations.deleteDocuments(docId, sysStatus, userStatus, docTypeId, deleteRelated);
      } catch (SQLException sx) {
        throw new DatastoreException(
          SystemLog2.clientFormat(0, 2134), sx);
        }
    }

  /**
   * Queue a document to be pollable.
   * Sets the system status of the envelope to POLLABLE and, if enabled,
   * publishes a queue-for-polling event.
   *
   * @param doc A BizDocEnvelope representing the document to be queued
   * @return true iff the document was queued.
   * @throws DatastoreException (wraps SQLException)
   */
  public static boolean queueForPolling(BizDocEnvelope doc) throws DatastoreException {
    String doc_id = doc.getInternalId();

    try {
      boolean ok = BDSingleDocOperations.queue(doc_id);
      // The envelope status is set even when the store returns false, so the in-memory status can
      // differ from the database.
      doc.setSystemStatus("POLLABLE");

      // The event is published after the status change, whatever queue returned.
      if (EdaUtils.isTransactionEventsPublishable()) {
        AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.QueueForPollingEventType);
        EDAClientInterface.publish(instance, doc_id);
      }

      return ok;
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2135), sx);
    }
  }

  /**
   * Queue a document for delivery by setting its system status to QUEUED.
   *
   * @param doc A BizDocEnvelope representing the document to be queued
   * @return true iff the document was queued.
   * @throws DatastoreException (wraps SQLException)
   */
  public static boolean queueForDelivery(BizDocEnvelope doc) throws DatastoreException {
    String doc_id = doc.getInternalId();

    try {
      boolean ok = BDSingleDocOperations.changeStatus(
        doc_id, "QUEUED", null, null);

      // As with polling, the envelope is marked QUEUED whatever changeStatus returned.
      doc.setSystemStatus("QUEUED");

      return ok;
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2160, doc_id), sx);
    }
  }

  /**
   * Poll documents for the given receiver.
   * @param rec_id the receiver ID
   * @return the IDs of the documents
   * @throws DatastoreException (wraps SQLException)
   */
  public static String[] pollDocuments(String rec_id) throws DatastoreException {
    try {
      return BDMultiDocOperations.poll(rec_id);
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2136), sx);
    }
  }

  /**
   * Poll documents for a specific user.
   * @param username the user to poll for
   * @return the IDs of the documents
   * @throws DatastoreException (wraps SQLException)
   */
  public static String[] pollDocumentsForUser(String username) throws DatastoreException {
    try {
      return BDMultiDocOperations.pollForUser(username);
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2136), sx);
    }
  }

  /**
   * Accept a polled document and update the pollable statistics.
   * @param rec_id the receiver ID
   * @param doc_id the ID of the document to accept
   * @param err if true, only accept if ackset has unacked errs
   * @returns true iff the acceptance was successful
   * @throws DatastoreException (wraps SQLException)
   */
  public static boolean acceptDocument(
    String rec_id,
    String doc_id,
    boolean err)
    throws DatastoreException {
    try {
      boolean success = BDSingleDocOperations.accept(rec_id, doc_id, err);

      // Statistics are updated even when the accept was not successful.
      DocStatistics.updatePollableStats(
        doc_id, err);

      return success;
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2137), sx);
    }
  }

  /**
   * run a query on events
   * @param query the query itself
   * @param pageSize the number of records to return
   * @param maxRowCount the maximum number of records in the complete result set
   * @param queryTimeout timeout of the SQL query in seconds
   * @param threshold limit beyond which the repository is used
   * @return a document containing the events
   * @throws DatastoreException (wraps SQLException)
   * @throws IOException
   * @throws RepositoryException
   * @throws ServiceException
   */
  public static IData queryEvents(
    EventQuery query,
    int pageSize,
    int maxRowCount,
    int queryTimeout,
    int threshold)
    throws DatastoreException, IOException, RepositoryException, ServiceException {
      return queryEvents(query, pageSize, maxRowCount, queryTimeout, threshold, null);
    }

  /**
   * run a query on events
   * @param query the query itself
   * @param pageSize the number of records to return
   * @param maxRowCount the maximum number of records in the complete result set
   * @param queryTimeout timeout of the SQL query in seconds
   * @param threshold limit beyond which the repository is used
   * @param queryId the queryId of a previously submitted query
   * @return a document containing the events
   * @throws DatastoreException (wraps SQLException)
   * @throws IOException
   * @throws RepositoryException
   * @throws ServiceException
   */
  public static IData queryEvents(
    EventQuery query,
    int pageSize,
    int maxRowCount,
    int queryTimeout,
    int threshold,
    String queryId)
    throws DatastoreException, IOException, RepositoryException, ServiceException {
    try {
      return EventOperations.query(query, pageSize, maxRowCount, queryTimeout, threshold, queryId);
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2138), sx);
    }
  }

  /**
   * delete events
   * @param query the query itself
   * @return the number of events deleted
   * @throws DatastoreException (wraps SQLException)
   */
  public static int deleteEvents(EventQuery query)
    throws DatastoreException {
    try {
      return EventOperations.delete(query);
    } catch (SQLException sx) {
      throw new DatastoreException(
        SystemLog2.clientFormat(0, 2139), sx);
    }
  }

  /**
   * Run a query on documents.
   * @param query the query itself
   * @param pageSize the number of records to return
   * @param maxRowCount the maximum number of records in the complete result set
   * @param queryTimeout timeout of the SQL query in seconds
   * @param threshold limit beyond which the repository is used
   * @return a document containing the documents
   * @throws DatastoreException (wraps SQLException)
   * @throws IOException
   * @throws RepositoryException
   * @throws ServiceException
   */
  public static IData queryDocuments( SimpleDocQuery query,
    boolean avg,
    int pageSize,
    int maxRowCount,
    int queryTimeout,
    int threshold)
    throws DatastoreException, IOException, RepositoryException, ServiceException {
      return queryDocuments(query, avg, pageSize, maxRowCount, queryTimeout, threshold, null);
    }

  /**
   * Run a query on documents.
   * @param query the query itself
   * @param pageSize the number of records to return
   * @param maxRowCount the maximum number of records in the complete result set
   * @param queryTimeout timeout of the SQL query in seconds
   * @param threshold limit beyond which the repository is used
   * @param queryId the queryId of a previously submitted query
   * @return a document containing the documents
   * @throws DatastoreException (wraps SQLException)
   * @throws IOException
   * @throws RepositoryException
   * @throws ServiceException
   */
  public static IData queryDocuments(
    SimpleDocQuery query,
    boolean avg,
    int pageSize,
    int maxRowCount,
    int queryTimeout,
    int threshold,
    String queryId)
    throws DatastoreException, IOException, RepositoryException, ServiceException {
    try {
      return BDMultiDocOperations.query(query, avg, pageSize, maxRowCount, queryTimeout, threshold, queryId);
    }
    catch (SQLException sx) {
      // The message includes the SQL that the query generates, for the same avg flag that was used
      // to run it.
      String sql = SystemLog2.clientFormat(
                     0, 2011,
                     SystemLog2.getMessage(sx),
                     query.toSql(avg));
      throw new DatastoreException(sql, sx);
    }
  }

  /**
   * Return a document, including all associated contents and
   * errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    String doc_id,
    boolean content)
      throws DatastoreException {
        return getDocument(doc_id, content, null, null);
      }

  /**
   * Return a document, including all associated contents and
   * errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @param archiveID the name of archive repository
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    String doc_id,
    boolean content,
    String archiveID)
      throws DatastoreException {
        return getDocument(doc_id, content, null, null, archiveID);
      }

  /**
   * Return a document, including all associated contents and
   * errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    Connection conn,
    String doc_id,
    boolean content)
      throws DatastoreException {
        return getDocument(conn, doc_id, content, null, null);
      }

  /**
   * Return a document, including all associated contents and
   * errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @param archiveID the name of the archive repository
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    Connection conn,
    String doc_id,
    boolean content,
    String archiveID)
      throws DatastoreException {
        return getDocument(conn, doc_id, content, null, null, archiveID);
      }

  /**
   * Return a document, including specific content parts,
   * the attributes and the errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @param includePartsIn a list of parts to load
   * @param excludePartsIn a list of parts NOT to load
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    String doc_id,
    boolean content,
    String[] includePartsIn,
    String[] excludePartsIn)
      throws DatastoreException {
        BizDocEnvelope doc = null;

        try {
          // Any exception, not only SQLException, is wrapped here.
          doc = BDSingleDocOperations.get(doc_id, content, includePartsIn, excludePartsIn);
        } catch (Exception x) {
          throw new DatastoreException(
            SystemLog2.clientFormat(0, 2140, doc_id), x);
        }

        return doc;
      }

  /**
   * Return an array of documents, including content,
   * the attributes and the errors as requested.
   * @param doc_id array of the IDs of the documents to return
   * @param content if false, only send attributes, not content
   * @param attribs whether to include attributes
   * @param errors whether to include errors
   * @returns the array of documents
   * @throws DatastoreException (wraps SQLException)
   */
	public static BizDocEnvelope[] getDocuments(String[] doc_id, boolean content, boolean attribs, boolean errors)
			throws DatastoreException {
		BizDocEnvelope[] docs = null;

		try {
			docs = BDSingleDocOperations.get(doc_id, content, attribs, errors);
		} catch (Exception x) {
			// The whole ID array is handed to the message formatter.
			throw new DatastoreException(SystemLog2.clientFormat(0, 3024, doc_id), x);
		}

		return docs;
	}
  /**
   * Return a document, including specific content parts,
   * the attributes and the errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @param includePartsIn a list of parts to load
   * @param excludePartsIn a list of parts NOT to load
   * @param archiveID the name of the archive repository
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    String doc_id,
    boolean content,
    String[] includePartsIn,
    String[] excludePartsIn,
    String archiveID)
      throws DatastoreException {
        BizDocEnvelope doc = null;

        try {
          doc = BDSingleDocOperations.get(
            doc_id, content, includePartsIn, excludePartsIn, archiveID);
        } catch (Exception x) {
          throw new DatastoreException(
            SystemLog2.clientFormat(0, 2140, doc_id), x);
        }

        return doc;
      }


  /**
   * Return a document, including specific content parts,
   * the attributes and the errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @param includePartsIn a list of parts to load
   * @param excludePartsIn a list of parts NOT to load
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    Connection conn,
    String doc_id,
    boolean content,
    String[] includePartsIn,
    String[] excludePartsIn)
      throws DatastoreException {
        BizDocEnvelope doc = null;

        try {
          doc = BDSingleDocOperations.get(conn, doc_id, content, includePartsIn, excludePartsIn, null);
        } catch (Exception x) {
          throw new DatastoreException(
            SystemLog2.clientFormat(0, 2140, doc_id), x);
        }

        return doc;
      }

  /**
   * Return a document, including specific content parts,
   * the attributes and the errors.
   * @param doc_id the ID of the document to return
   * @param content if false, only send attributes, not content
   * @param includePartsIn a list of parts to load
   * @param excludePartsIn a list of parts NOT to load
   * @param archiveID the name of the archive repository
   * @returns the document
   * @throws DatastoreException (wraps SQLException)
   */
  public static BizDocEnvelope getDocument(
    Connection conn,
    String doc_id,
    boolean content,
    String[] includePartsIn,
    String[] excludePartsIn,
    String archiveID)
      throws DatastoreException {
        BizDocEnvelope doc = null;

        try {
          doc = BDSingleDocOperations.get(
            conn, doc_id, content, includePartsIn, excludePartsIn, archiveID);
        } catch (Exception x) {
          throw new DatastoreException(
            SystemLog2.clientFormat(0, 2140, doc_id), x);
        }

        return doc;
      }


    /**
     * Checks whether the given combination of identifiers is unique.
     *
     * @param which the kind of uniqueness check to perform
     * @param internalId the internal document ID
     * @param natId the native document ID
     * @param senderId the sender ID
     * @param otherId the additional ID to check against
     * @return the result of the uniqueness check
     * @throws DatastoreException (wraps SQLException)
     */

  public static int checkUnique(int which,
          String internalId,
          String natId,
          String senderId,
          String otherId)
          throws DatastoreException {
        try {
            return BDMultiDocOperations.checkUnique(which, internalId, natId, senderId, otherId);
        } catch (SQLException s) {
            // Unlike most methods, the message is a fixed string, not a formatted client message.
            throw new DatastoreException("BizDocStore.checkUnique", s);
        }
    }

  /**
   * Tell whether a document exists in the system.
   * @param doc_id the ID of the document to check for
   * @returns true iff the document exists in the system
   * @throws DatastoreException (wraps SQLException)
   */
  public static boolean documentExists(String doc_id)
      throws DatastoreException {
        boolean b;

        try {
          b = BDSingleDocOperations.documentExists(doc_id);
        } catch (SQLException sx) {
          throw new DatastoreException(
            SystemLog2.clientFormat(0, 2141, doc_id), sx);
        }

        return b;
      }

  /**
   * Return the set of all distinct user status values.
   * @return the status values
   * @throws DatastoreException (wraps SQLException)
   */
  public static String[] getUserStatus()
      throws DatastoreException {
        String[] sa;

        try {
          sa = BDMultiDocOperations.userstatus();
        } catch (SQLException sx) {
          throw new DatastoreException(
            SystemLog2.clientFormat(0, 2142), sx);
        }

        return sa;
      }

  /**
   * Return the comment info associated with a doc.
   * @param doc_id the ID of the document
   * @return an IData holding the comment info
   * @throws DatastoreException (wraps SQLException)
   */
   public static IData getComments(String doc_id)
     throws DatastoreException {
       try {
         IData result = BDSingleDocOperations.getCommentsInfo(doc_id);

         return result;
       } catch (SQLException sx) {
         throw new DatastoreException(
           "Can not retrieve document comments for document " + doc_id, sx);
       }
     }

   /**
   * Insert a new document into the system.
   * @param doc - the document to insert
   * @param buildRelationship passed on to the insert operation
   * @return the result of the insert operation
   * @throws DatastoreException (wraps all exceptions)
   */
  public static boolean insertDocument(BizDocEnvelope doc, boolean buildRelationship)
    throws DatastoreException {
      try {
        return BDSingleDocOperations.insert(doc, buildRelationship);
      } catch (Exception sx) {
        throw new DatastoreException(
          SystemLog2.clientFormat(0, 2143), sx);
      }
     }

  /**
   * Insert a content part into the system.
   * @param doc_id the ID of the document
   * @param part the content part to insert
   * @return the result of the insert operation
   * @throws DatastoreException (wraps all exceptions)
   */
   public static boolean insertContentPart(String doc_id, BizDocContentPart part)
     throws DatastoreException {
       try {
         return BDSingleDocOperations.insertPart(doc_id, part);
       } catch (Exception sx) {
         throw new DatastoreException(
           SystemLog2.clientFormat(0, 2143), sx);
       }
     }

  /**
   * Replace a content part in an existing document
   * @param doc_id the ID of the document
   * @param part the content part to replace
   * @return the result of the replace operation
   * @throws DatastoreException (wraps all exceptions)
   */
   public static boolean replaceContentPart(String doc_id, BizDocContentPart part)
     throws DatastoreException {
       try {
         return BDSingleDocOperations.replacePart(doc_id, part);
       } catch (Exception sx) {
         throw new DatastoreException(
           SystemLog2.clientFormat(0, 2143), sx);
       }
     }

  /**
   * Retrieve the requested content part from a document
   * @param doc_id the ID of the document
   * @param part_id -- the name of the part to retrieve
   * @return A BizDocContentPart containing the part
   * @throws DatastoreException (wraps all exceptions)
   */
   public static BizDocContentPart retrieveContentPart(String doc_id, String part_id)
     throws DatastoreException {
       try {
         return BDSingleDocOperations.retrievePart(doc_id, part_id);
       } catch (Exception x) {
         throw new DatastoreException(
           SystemLog2.clientFormat(0, 2140, doc_id), x);
       }
     }

  /**
   * Retrieve a specific instance of the requested content part from a document.
   * @param doc_id the ID of the document
   * @param part_id -- the name of the part to retrieve
   * @param num -- the instance number.
   * @return A BizDocContentPart containing the part
   * @throws DatastoreException (wraps all exceptions)
   */
  public static BizDocContentPart retrieveContentPart(String doc_id, String part_id, int num)
    throws DatastoreException {
      try {
        return BDSingleDocOperations.retrievePart(doc_id, part_id, num);
      } catch (Exception x) {
        throw new DatastoreException(
          SystemLog2.clientFormat(0, 2140, doc_id), x);
      }
  }

  /*
   * Add attributes to a BizDoc with attribute names passed.
   *
   * @param bdoc Document to update
   * @param attributeNames The names of attributes to add
   * @param overwrite whether attributes already present in the document are overwritten
   * @return number of attributes added
   * @throws DatastoreException wraps SQLException and all else
   */
  public static int addAttributes(BizDocEnvelope bdoc,
				  String[] attributeNames,
				  boolean overwrite)
    throws DatastoreException {
    try {
      return BDDocAttributeOperations.addAttributes(bdoc,
						    attributeNames,
						    overwrite);
    } catch (Exception ex) {
      throw new DatastoreException("BizDocStore.addAttributes", ex);
    }
  }

  /**
   * Update the attribute values of the DB record corresponding to the passed BizDocument.
   *
   * @param bdoc Document to update
   * @throws DatastoreException wraps SQLException and all else
   *
   */
  public static int updateAttributes(BizDocEnvelope bdoc)
    throws DatastoreException {
    try {
      return BDDocAttributeOperations.updateAttributeValues(bdoc);
    } catch (Exception ex) {
      throw new DatastoreException("BizDocStore.updateAttributes", ex);
    }
  }

  /*
   * Update one or more system attributes of a document with values stored in the document's
   * envelope.
   *
   */
  public static void updateSystemAttributes(BizDocEnvelope doc)
    throws Exception {
    // Compares the envelope against a fresh copy from the store, without content, to find which
    // system fields changed.
    String doc_id = doc.getInternalId();
    StringBuffer fullMsg = new StringBuffer();
    try {
      BizDocEnvelope old_doc = BDSingleDocOperations.get(doc_id, false, null, null);

      boolean changed = false;
      // Each differing field adds one message showing old and new values, in this fixed order:
      // sender, receiver, document ID, group, conversation, system status, user status.
      if(!stringsAreEqual(doc.getSenderId(), old_doc.getSenderId())) {
	changed = true;
	fullMsg.append(SystemLog2.serverFormat(1, 1008, old_doc.getSenderId(),
					       doc.getSenderId()));
      }

      if(!stringsAreEqual(doc.getReceiverId(), old_doc.getReceiverId())) {
	changed = true;
	fullMsg.append(SystemLog2.serverFormat(1, 1009, old_doc.getReceiverId(),
					       doc.getReceiverId()));
      }

      if(!stringsAreEqual(doc.getDocumentId(), old_doc.getDocumentId())) {
	changed = true;
	fullMsg.append(SystemLog2.serverFormat(1, 1010, old_doc.getDocumentId(),
					       doc.getDocumentId()));
      }

      if(!stringsAreEqual(doc.getGroupId(), old_doc.getGroupId())) {
	changed = true;
	fullMsg.append(SystemLog2.serverFormat(1, 1011, old_doc.getGroupId(),
					       doc.getGroupId()));
      }

      if(!stringsAreEqual(doc.getConversationId(), old_doc.getConversationId())) {
	changed = true;
	fullMsg.append(SystemLog2.serverFormat(1, 1012, old_doc.getConversationId(),
					       doc.getConversationId()));
      }

      if(!stringsAreEqual(doc.getSystemStatus(), old_doc.getSystemStatus())) {
	changed = true;
	fullMsg.append(SystemLog2.serverFormat(1, 1013, old_doc.getSystemStatus(),
					       doc.getSystemStatus()));
      }

      if(!stringsAreEqual(doc.getUserStatus(), old_doc.getUserStatus())) {
	changed = true;
	fullMsg.append(SystemLog2.serverFormat(1, 1014, old_doc.getUserStatus(),
					       doc.getUserStatus()));
      }

      // With no differences nothing is written; only an informational log line is recorded.
      if (!changed) {
	SystemLog2.log(5, 1, 1015, doc_id);
	return;
      }

      if(BDDocAttributeOperations.updateSystemAttributes(doc)) {
	User u = InvokeState.getCurrentUser();
	String usr = u ==null ? null : u.getName();
	String dt = DateFormat.getDateTimeInstance().format(new Date());

	String s = SystemLog2.serverFormat(1, 1007, usr, dt);
	// The header naming the current user (null when there is no invoking user) and the time goes
	// in front of the collected change messages.
	fullMsg.insert(0, s);
	ActivityLogEntry ale = new ActivityLogEntry(2,
						    "Envelope",
						    SystemLog2.serverFormat(1, 1016),
						    fullMsg.toString());
	doc.addError(ale);
      } else {
	ActivityLogEntry ale = new ActivityLogEntry(2,
						    "Envelope",
						    SystemLog2.serverFormat(1, 1017),
						    SystemLog2.serverFormat(1, 1006));
	doc.addError(ale);
      }
    } catch (Exception x) {
      // The detailed exception text is built but not used in the entry; the envelope gets a
      // generic failure entry and the original exception is rethrown.
      fullMsg = new StringBuffer();
      fullMsg.append(x.getClass().getName()).append(": ");
      fullMsg.append(x.getLocalizedMessage()).append(": ");
      fullMsg.append(SystemLog2.getStackTrace(x));
      ActivityLogEntry ale = new ActivityLogEntry(2,
						  "Envelope",
						  SystemLog2.serverFormat(1, 1017),
						  SystemLog2.serverFormat(1, 1006));
      doc.addError(ale);
      throw x;
    }
  }

  /**
   * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
   */
  private static boolean stringsAreEqual(String s1, String s2) {
    if(s1 == null) {
      if(s2 == null) {
	return true;
      } else {
	return false;
      }
    }
    return s1.equals(s2);
  }

  /**
   * Update conversationID field only in the DB record corresponding to the passed BizDocument.
   *
   * @param bdims Document to update
   * @throws DatastoreException wraps SQLException and all else
   *
   */
   public static boolean updateConversationID(BizDocEnvelope bdims)
     throws DatastoreException {
       try {
         return BDSingleDocOperations.updateConversationID(bdims);
       } catch (Exception ex) {
         throw new DatastoreException("BizDocStore.updateConversationID", ex);
       }
     }

  /**
   * Update the comment for a doc.
   * @param doc_id a String denoting the document to update
   * @param comment the updated comments
   * @return the result of the update operation
   * @throws DatastoreException (wraps SQLException)
   */
   public static boolean updateComments(String doc_id, String comment)
     throws DatastoreException {
       try {
         return BDSingleDocOperations.updateComments(doc_id, comment);
       } catch (SQLException sx) {
         throw new DatastoreException(
           SystemLog2.clientFormat(0, 2186, doc_id), sx);
       }
     }

  /**
   * Update the system and user status of the document.
   *
   * @param doc the document to change statuses of
   * @param new_sys_status the system status (POLLABLE, ERROR, etc.)
   * @param new_usr_status the user status
   * @return true iff the update was successful
   * @throws DatastoreException (wraps SQLException)
   */
  public static boolean changeStatus(
    BizDocEnvelope doc,
    String new_sys_status,
    String new_usr_status, String dataType)
    throws DatastoreException {
    String sys_status = new_sys_status, usr_status = new_usr_status;
    String id = doc.getInternalId();

    // The database is updated first; if that update reports failure the envelope is left unchanged
    // and false is returned.
    if (doc.isPersisted()) {
      if (!changeStatus(id, sys_status, usr_status, dataType)) {
        return false;
      }
    }
    
    // Null arguments mean "leave this status as is" on the envelope.
    if (sys_status != null)
		doc.setSystemStatus(sys_status);

    if (usr_status != null)
		doc.setUserStatus(usr_status);

    if (doc.isPersisted()) {
      // Reread from the envelope so the log shows the current statuses, including any one that the
      // null arguments left alone.
      sys_status = doc.getSystemStatus();
      usr_status = doc.getUserStatus();

	  boolean persistOption = true;
      // An empty persist option on the envelope defers to the document type's pre-routing flags to
      // decide whether the activity log is written.
      if ("".equals(doc.getPersistOption())) {
        BizDocType docType = null;
        try {
          // Try to get documentType by envelope
          docType = doc.getDocType();
        } catch (ClassCastException e) {
          // Try to retrieve data from database
          String docId = doc.getInternalId();
          docType = BizDocStore.getDocument(docId, true).getDocType();
        }
        persistOption = PreRoutingFlags.isPersistActLog(docType.getPreRoutingFlags().getPersistOption());
      } else {
        persistOption = PreRoutingFlags.isPersistActLog(doc.getPersistOption());
      }
      if ( persistOption ){
        SystemLog2.dbLog(
          2,
          SystemLog2.serverFormat(0, 3005),
          SystemLog2.serverFormat(0, 3004,
                                  (sys_status==null ? "unchanged" : sys_status),
                                  (usr_status==null ? "unchanged" : usr_status)),
          id, null);
      }
    }
    return true;
  }

   public static boolean changeStatus(
     BizDocEnvelope doc,
     String new_sys_status,
     String new_usr_status)
     throws  DatastoreException{
      return changeStatus(
          doc,
          new_sys_status,
          new_usr_status, null);
     }

  public static boolean changeRepeatByOne(
    BizDocEnvelope doc) throws DatastoreException {

	int number_of_repeats;
    String id = doc.getInternalId();
    // The current count is passed to the store, which updates the persisted row; a failure there
    // leaves the envelope count untouched.
    number_of_repeats = doc.getRepeatNum();

	if(doc.isPersisted()){
       if (!changeRepeatByOne(id, number_of_repeats))
         return false;
	}

	// The in-memory count is raised by one only after the store succeeds, e.g. 2 becomes 3, and 3
	// is what gets logged.
	number_of_repeats++;
	doc.setRepeatNum(number_of_repeats);

    if(doc.isPersisted()){
	   number_of_repeats = doc.getRepeatNum();

       if( PreRoutingFlags.isPersistActLog(doc.getPersistOption()) ){
           SystemLog2.dbLog(
           2,
           SystemLog2.serverFormat(0, 3022),
           SystemLog2.serverFormat(
           0, 3021, Integer.toString(number_of_repeats)),
              id,
              null);
       }
	 }

    return true;

  }

  /**
   * Unlike changeRepeatByOne, the envelope's repeat number is never incremented here; only the
   * persisted row is updated and the logged value is the envelope's unchanged count.
   */
  public static boolean changeRepeatByOneForResubmission(
    BizDocEnvelope doc) throws DatastoreException {

	int number_of_repeats;
    String id = doc.getInternalId();
    number_of_repeats = doc.getRepeatNum();

	if(doc.isPersisted()){
       if (!changeRepeatByOneForResubmission(id, number_of_repeats))
         return false;
	}

    if(doc.isPersisted()){
	   number_of_repeats = doc.getRepeatNum();

       if( PreRoutingFlags.isPersistActLog(doc.getPersistOption()) ){
           SystemLog2.dbLog(
           2,
           SystemLog2.serverFormat(0, 3022),
           SystemLog2.serverFormat(
           0, 3021, Integer.toString(number_of_repeats)),
              id,
              null);
       }
	 }
 
    return true;

  }

  /**
   * Update the system and user status of the document.
   *
   * @param doc_id the ID of the document to change statuses of
   * @param new_sys_status the system status (POLLABLE, ERROR, etc.)
   * @param new_usr_status the user status
   * @return true iff the update was successful
   * @throws DatastoreException (wraps SQLException)
   */
  public static boolean changeStatus(
    String doc_id,
    String new_sys_status,
    String new_usr_status)
    throws DatastoreException {
      try {
        return BDSingleDocOperations.changeStatus(doc_id, new_sys_status, new_usr_status, null);
      } catch (SQLException sx) {
        throw new DatastoreException(
          SystemLog2.clientFormat(0, 2144, doc_id), sx);
      }
  }

  /**
   * Update the system and user status of the document.
   *
   * @param doc_id the ID of the document to change statuses of
   * @param new_sys_status the system status (POLLABLE, ERROR, etc.)
   * @param new_usr_status the user status
   * @param dbSource the data source passed on to the status update
   * @return true iff the update was successful
   * @throws DatastoreException (wraps SQLException)
   */
  public static boolean changeStatus(
    String doc_id,
    String new_sys_status,
    String new_usr_status,
    String dbSource)
    throws DatastoreException {
      try {
        return BDSingleDocOperations.changeStatus(doc_id, new_sys_status, new_usr_status, dbSource);
      } catch (SQLException sx) {
        throw new DatastoreException(
          SystemLog2.clientFormat(0, 2144, doc_id), sx);
      }
  }

  public static boolean changeRepeatByOne(
    String doc_id,
    int number_of_repeats)
    throws DatastoreException {
      try {
        return BDSingleDocOperations.changeRepeatByOne(doc_id, number_of_repeats);
      } catch (SQLException sx) {
        throw new DatastoreException(
          SystemLog2.clientFormat(0, 2197, doc_id), sx);
      }
  }

  public static boolean changeRepeatByOneForResubmission(
    String doc_id,
    int number_of_repeats)
    throws DatastoreException {
      try {
        return BDSingleDocOperations.changeRepeatByOneForResubmission(doc_id, number_of_repeats);
      } catch (SQLException sx) {
        throw new DatastoreException(
          SystemLog2.clientFormat(0, 2197, doc_id), sx);
      }
  }

  /**
   * Return a bundle of data about a doc identified by its document ID,
   * sender and receiver.
   * @param documentID the document ID to look for
   * @param senderID the sender's ID
   * @param receiverID the receiver's ID
   * @return the data
   */
  public static Vector getDocInfo(String documentID, String senderID, String receiverID)
      throws DatastoreException {
    Vector v;
    try {
      v = BDSingleDocOperations.getDocInfo(documentID,senderID,receiverID);
    } catch (SQLException sx) {
      throw new DatastoreException(
          SystemLog2.clientFormat(0, 2140, documentID), sx);
    }

    return v;

  }

  /**
   * This method adds a relationship from one document to another.  If both
   * documents are persisted, the relationship is stored in the database.
   * If at most one of the docs is persisted, the in-memory version is
   * modified to add an in-memory relationship.
   */
   public static boolean relateDocuments(BizDocEnvelope from, BizDocEnvelope to, String relationship)
     throws DatastoreException {
       // ---- create the relationship in the database and in the envelope itself
       String f_id = from.getInternalId();
       String t_id = to.getInternalId();
       // At least one side must already be persisted; two unpersisted envelopes are rejected.
       if (!from.isPersisted()) {
         if (!to.isPersisted()) {
           throw new DatastoreException(
             SystemLog2.clientFormat(0, 2145));
         } else {
           // from doc doesn't exist in the database, so we add a local entry
           from.addRelationship(f_id, t_id, relationship);
           return true;
         }
       } else {
         if (!to.isPersisted()) {
           // to doc doesn't yet exist in the database.  No matter.
           to.addRelationship(f_id, t_id, relationship);
           return true;
         } else {
           // Both sides are persisted, so the relationship is written to the database and logged
           // there.
           return relateDocuments(f_id, t_id, relationship);
         }
       }
     }

  /**
   * This method inserts a relationship into the database, logs the fact
   * to the activity log and returns true if the relationship was inserted
   * properly.
   * @param f_id the ID of the source document
   * @param t_id the ID of the related document
   * @param relationship the kind of relationship
   */
   public static boolean relateDocuments(String f_id, String t_id, String relationship)
     throws DatastoreException {
       try {
         // A false result from the store returns false without writing an activity log entry.
         if (!BDRelationshipOperations.relate(f_id, t_id, relationship)) {
           return false;
         }

         // ---- add log to activitylog
         SystemLog2.dbLog(
           2,
           SystemLog2.serverFormat(0, 3011, t_id, relationship),
           SystemLog2.serverFormat(0, 3013, t_id, relationship),
           f_id,
           null);

         return true;
       } catch (SQLException sx) {
         throw new DatastoreException(
           SystemLog2.clientFormat(0, 2146, f_id, t_id), sx);
       }
     }

  /**
   * Get the documents related to the given doc or group.
   * @param doc_id the document whose related documents are sought
   * @param grp_id the group ID
   * @return the related documents
   */
   public static IData getRelatedDocuments(String doc_id, String grp_id)
     throws DatastoreException {
       try {
         IData h = BDMultiDocOperations.getRelatedDocs(doc_id,grp_id);
         return h;
       } catch (SQLException sx) {
         throw new DatastoreException(
           SystemLog2.clientFormat(0, 2147, doc_id, grp_id), sx);
       }
     }

  /*
   * Convenience overload; the conversation ID is ignored.
   */
  public static IData getRelatedDocuments(String doc_id, String grp_id, String ConvId)
    throws DatastoreException {
      return getRelatedDocuments(doc_id, grp_id);
    }

  /* Manual test entry point: deletes documents older than a fixed date.
   */
  public static void main(String[] args) throws Exception {
    // Hard-coded local path for a manual run; this deletes, not archives, despite the printed
    // text.
    Embedded.init("d:\\devel\\group\\tn\\product\\server");
    int a = deleteDocuments(Timestamp.valueOf("2000-06-29 18:00:00"));
    System.err.println("archived "+a+" docs");
  }

  /**
   * load a new status into the statuslist
   * @param s the status string to load
   */
  public static void loadRoutingStatus(String s) {
    try {
      if (s == null || s.trim().equals("")) {
        BDSingleDocOperations.loadRoutingStatus();
        // update the status list if no status string was given
        synchronized(STATUS_LIST_LOCK) {
          routingStatusList = BDSingleDocOperations.getRoutingStatusList();
         }
      }
      // A blank or whitespace-only string counts as "no status", so this branch and the reload
      // branch above are mutually exclusive.
      if ( (s != null) && (!s.trim().equals("")) ) {
        BDSingleDocOperations.insertUniqueRoutingStatus(s);
        // a non-empty status was given so add the new
        // status to the status list instead of reloading it
        synchronized(STATUS_LIST_LOCK) {
          getRoutingStatusList().add(s);
         }
      }
    } catch(SQLException sx) {
      // Failures are logged, not rethrown, so callers get no signal and the list keeps its
      // previous contents (or stays null).
      SystemLog2.logCritical(0,
                             2199,
                             sx.getLocalizedMessage());
      SystemLog2.logCritical(sx);
    }
  }

  /**
    * load a new status into the statuslist
    * @param conn connection
    * @param s status string to load
    */
   public static void loadRoutingStatus(Connection conn, String s) {
     try {
       if (s == null || s.trim().equals("")) {
         BDSingleDocOperations.loadRoutingStatus(conn);
         // update the status list if no status string was given
         synchronized(STATUS_LIST_LOCK) {
           routingStatusList = BDSingleDocOperations.getRoutingStatusList();
         }
       }
       if ( (s != null) && (!s.trim().equals("")) ) {
         BDSingleDocOperations.insertUniqueRoutingStatus(conn, s);
         // a valid status was given so add the new
         // status to the status list instead of reloading it
         synchronized(STATUS_LIST_LOCK) {
           getRoutingStatusList().add(s);
         }
       }
     } catch(SQLException sx) {
       SystemLog2.logCritical(0,
                              2199,
                              sx.getLocalizedMessage());
       SystemLog2.logCritical(sx);
     }
   }

  /**
   * Returns a list of all documents status strings
   * @return list of routing status strings
   */
  public static HashSet<String> getRoutingStatusList() {
    // The null check is outside the lock, so two threads may both reload; each replaces the set
    // with a fresh one from the store.
    if(routingStatusList == null) loadRoutingStatus(null);
    return routingStatusList;
  }

  /**
   * load the userStatusList
   */
  public static void loadUserStatus() {
    try {
      BDSingleDocOperations.loadUserStatus();
    } catch(SQLException sx) {
      SystemLog2.logCritical(0,
                             2199,
                             sx.getLocalizedMessage());
      SystemLog2.logCritical(sx);
    }
  }

  /**
   * executes the given SQL query
   */
   public static ArrayList executeQuery(String query, java.sql.Timestamp min, java.sql.Timestamp max)
     throws DatastoreException {
       ArrayList list = null;
       try {
         list = BDMultiDocOperations.executeQuery(query, min, max);
       } catch(SQLException se) {
         // Wraps the SQLException with no formatted message.
         throw new DatastoreException(se);
       }
       return list;
     }

 // selectively update the timestamps of the documents
 // that are returned by a query
 public static ArrayList<String> updateTimestamp(String[] doc_ids, String[] lastts, String[] curts, String toDate) throws DatastoreException{
     ArrayList list = new ArrayList();

     try {
	   // Pattern "dd-MMM-yy HH:mm:ss.SSS" parses text like "29-Jun-00 18:00:00.000"; the month
	   // name follows the default locale.
	   SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
	   // Both arrays are sized from the string arrays but indexed by doc_ids, so all three arrays
	   // must be at least doc_ids.length long.
	   Timestamp[] lts = new Timestamp[curts.length];
	   Timestamp[] cts = new Timestamp[lastts.length];
	   for (int i = 0; i < doc_ids.length; i++) {
		   // Note the crossover: lastts fills cts and curts fills lts; both are then passed in
		   // that order to the datastore update.
		   cts[i] = new Timestamp(simpleDateFormat.parse(lastts[i]).getTime());
		   lts[i] = new Timestamp(simpleDateFormat.parse(curts[i]).getTime());
	   }
	   list = BDMultiDocOperations.updateTimestamp(doc_ids, cts ,lts,toDate);
     } 
     catch(SQLException sx) {
       // The whole lastts array is passed to the message formatter.
       throw new DatastoreException(SystemLog2.clientFormat(0, 2200, lastts), sx);
     }
	 catch(ParseException p){
		p.printStackTrace();
	 }
     return list;
 }

 // selectively update the timestamps of the documents
 // that are returned by a query
 public static ArrayList<String> updateTimestamp(String[] doc_ids, String[] curts, String toDate) throws DatastoreException{
     ArrayList list = new ArrayList();
     try {
       SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
       Timestamp[] ts = new Timestamp[curts.length];
       // curts must hold at least doc_ids.length entries, one timestamp string per document ID.
       for (int i = 0; i < doc_ids.length; i++) {
           ts[i] = new Timestamp(simpleDateFormat.parse(curts[i]).getTime());
       }
       list = BDMultiDocOperations.updateTimestamp(doc_ids, ts, toDate);
     }
     catch(SQLException sx) {
       throw new DatastoreException(SystemLog2.clientFormat(0, 2200, curts), sx);
     }
     catch(ParseException p){
       p.printStackTrace();
     }
     return list;
 }

 
 // check if the column timecreated is present in the database
 public static boolean isColumnPresent(){
   boolean flag = false;
   try {
     flag = BDSingleDocOperations.isColumnPresent();
   } catch(SQLException sx) {
     // A failed check prints to standard output and reports the column as absent.
     System.out.println("Cannot check if column 'TimeCreated' exists in table 'EDIStatus'");
   }
   return flag;
 }

 public static Reservation retrieveContentPartFromDB(String doc_id, String part_id) throws Exception{
	 // Exceptions pass through unwrapped, unlike the other retrieval methods.
	 return BDSingleDocOperations.retrievePartFromDB(doc_id, part_id);
 }
}
