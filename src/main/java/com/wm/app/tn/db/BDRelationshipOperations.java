/*
 * Writes and reads rows of the relationship table, each linking a from document id to a to
 * document id under a relationship name, through the named statements bd.relate and
 * bd.relate.select. insert and select work on the caller's connection and leave its commit and
 * release to the caller, while relate takes and releases its own connection from Datastore. insert
 * publishes a related-documents event after each row it writes, and relate only when its insert
 * reports one row; both do so only when EdaUtils.isUserInitiatedEventsPublishable allows it.
 */
package com.wm.app.tn.db;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocRelationship;
import com.wm.app.tn.err.SystemLog2;
import com.wm.util.List;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The BDRelationshipOperations class handles access to the relationship table for biz docs
 */



public class BDRelationshipOperations {

   /**
    * Inserts the relationships from <b>doc</b> into the relation table.
    * Exceptions are allowed to propagate up.
    *
    * @see BizDocEnvelope#setRelationships
    */

   public static int insert(final Connection conn,
                     final BizDocEnvelope doc) throws SQLException {

      final String docId = doc.getInternalId();
      PreparedStatement stmt = null;

      try 
	  {
          final BizDocRelationship[] rels = doc.getRelationships();
          // A doc with no relationship array writes nothing and returns 0; SQL errors propagate to
          // the caller, which owns the connection.
          if (rels == null) 
		  {
              SystemLog2.log(8,  0, 2024, docId);
              return 0;
          }

          final int count = rels.length;
          final String[] args = {docId, Integer.toString(count)};
          SystemLog2.log(8,  0, 2033, args);

          // One prepared statement serves every relationship; clearParameters drops the previous
          // row's values before each bind.
          stmt = SQLStatements.prepareStatement(conn, "bd.relate");

          for (int i = 0; i < rels.length; i++) 
		  {
              final String from = rels[i].getFrom();
              final String to = rels[i].getTo();
              final String rel = rels[i].getRelationship();
			  final String relationshipTypeInfo[] = {from,to,rel};
              SystemLog2.log(9,  0, 2025,
                             relationshipTypeInfo);

              stmt.clearParameters();
            
			  SQLWrappers.setCharString(stmt, 1, from);
              SQLWrappers.setCharString(stmt, 2, to);
			 
			  SQLWrappers.setChoppedString(stmt, 3, rel,
                                             "BizDocRelationship.Relationship");
			 
			  stmt.executeUpdate();
			  //publish a related documents event
			  if(EdaUtils.isUserInitiatedEventsPublishable())
			  {
			  	final AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.RelatedDocumentsEventType);
			  	 
        		EDAClientInterface.publish(instance,from, to, rel);
			  }
          }
        // The result is the array length, not a sum of update counts.
        return count;
    }
		  
      finally 
	  {
          SQLStatements.releaseStatement(stmt);
      }
   }

   /**
    * Returns the number of relationships to/from the doc.
    * The relationships are added to the doc.
    *
    * @see BizDocEnvelope#setRelationships
    */

   public static int select(final Connection conn,
                    final BizDocEnvelope doc) throws SQLException {

      int cnt = 0;
      final String docId = doc.getInternalId();
      PreparedStatement stmt = null;
      ResultSet set = null;

      try 
	  {
          SystemLog2.log(8, 0, 2176, docId);

          // docId fills both placeholders of bd.relate.select, the same statement getRelatedDocs
          // uses outside archive mode.
          stmt = SQLStatements.prepareStatement(conn, "bd.relate.select");
          stmt.clearParameters();
          SQLWrappers.setCharString(stmt, 1, docId);
          SQLWrappers.setCharString(stmt, 2, docId);

          set = stmt.executeQuery();

          List l = null;
          // The doc's relationships are replaced only when at least one row exists; with none, the
          // doc keeps whatever it had and 0 is returned.
          if (set.next()) 
		  {
              l = new List();
              do 
			  {
                  final String from = set.getString(1);
                  final String to = set.getString(2);
                  final String rel = set.getString(3);
                  final String[] args = {from, to, rel};
                  SystemLog2.log(9,  0, 2025, args);
                  l.addElement(new BizDocRelationship(from, to, rel));
              } while (set.next());

              cnt = l.size();
              final BizDocRelationship[] ary = new BizDocRelationship[cnt];
              
              l.copyInto(ary);
              doc.setRelationships(ary);
          }
      }
      finally 
	  {
          SQLWrappers.close(set);
          SQLStatements.releaseStatement(stmt);
      }
      return cnt;
   }

   /**
    * add a relationship to the relationship table
    */

   public static boolean relate(final String from, final String to,
                         final String rel) throws SQLException {

      Connection conn = null;
      boolean stored = false;
      PreparedStatement stmt = null;

      try 
	  {
          conn = Datastore.getConnection();

          final String[] args = {from, to, rel};
          SystemLog2.log(8,  0, 2025, args);
          
		  
          stmt = SQLStatements.prepareStatement(conn, "bd.relate");
          stmt.clearParameters();
          SQLWrappers.setCharString(stmt, 1, from);
          SQLWrappers.setCharString(stmt, 2, to);
		 
          SQLWrappers.setChoppedString(stmt, 3, rel,
                                         "BizDocRelationship.Relationship");
          // stored is true only when exactly one row was inserted, and it gates the event
          // published in finally.
          stored = stmt.executeUpdate() == 1;
          return stored;
      }
      catch (SQLException sqlex) 
	  {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;            // must rethrow exception for notification
      }
      finally 
	  {
          // The event is published after the statement and connection are released, and never
          // after an exception, because stored is then still false.
          SQLStatements.releaseStatement(stmt);
          Datastore.releaseConnection(conn);
          //publish a related documents event
          if(stored && EdaUtils.isUserInitiatedEventsPublishable())
		  {
            final AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.RelatedDocumentsEventType);
		  	 
        	EDAClientInterface.publish(instance,from, to, rel);
		  }
      }
   }
}
