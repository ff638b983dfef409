package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocErrorSet;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.data.IDataCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/** package-friendly delegate for BizDocEnvelope error operations. */
class BDErrorOperations
{
    // ----------------------------------------
    // ------------- Error Set ----------------
    // ----------------------------------------

    /**
     * Writes the document's error set, if any, to the database.
     *
     * @return the number of errors in the error set
     * @throws java.sql.SQLException
     *     if the database fails
     */
    static int insertErrors(Connection conn, BizDocEnvelope doc) throws SQLException
    {
        final String docId = doc.getInternalId();
        final BizDocErrorSet err_set = doc.getErrorSet();
        // A null error set counts as zero errors, and so does an empty one. Both take the "no
        // errors" log branch and return 0.
        int err_cnt = (err_set == null) ? 0 : err_set.getEntryCount();
        if (err_cnt > 0)
        {
            // If the doc's error set is not empty, add its entries to the event table
            String[] args = new String[]{ Integer.toString(err_cnt), docId };
            SystemLog2.log(7, 0, 3012, args);
            IDataCursor cur = err_set.getCursor();
            while (cur.next())
            {
                String cls = cur.getKey();
                ActivityLogEntry[] errs = err_set.getErrors(cls);
                for (int i = 0; i < errs.length; i++)
                {
                    // Each error is stamped with this document's id before it is logged, so the
                    // event rows point back to the document.
                    errs[i].setRelatedDocId(docId);
                    EventOperations.log(conn, errs[i]);
                }
            }
            // The cursor is destroyed only after every entry has been logged. If
            // EventOperations.log throws, this line is skipped.
            cur.destroy();
        }
        else
        {
            SystemLog2.log(7, 0, 3006, docId);
        }
        return err_cnt;
    }

    // select ERRORS for multiple docids
    // @return total numbers of error selected
    static int selectErrors(Connection conn, String[] doc_ids, HashMap<String, BizDocEnvelope> bizdocsMap) throws SQLException
    {
        int err_cnt = 0;
        PreparedStatement dynStmt = null;
        ResultSet set = null;

        try
        {
            String prepSql = null;
            // The archive event table is used only when archive queries are enabled. This overload
            // takes no archive argument.
            if (!(Config.isMWSArchiveQuery()))
                prepSql = SQLStatements.getSql("bd.select.event.list");
            else
                prepSql = SQLStatements.getSql("bd.select.archiveevent.list");

            StringBuffer sql = new StringBuffer();
            sql.append(prepSql);
            sql.append(" ( ");

            // Builds one "?" placeholder per id, separated by commas. For example, three ids give
            // "( ? , ? , ? )", and the ids are then bound to positions 1 to 3.
            int i = 0;
            int last = doc_ids.length;
            for(String doc_id: doc_ids)
            {
                i++;
                sql.append("?");
                if (i!=last)
                    sql.append(" , ");
            }
            sql.append(" ) ");

            // This statement is prepared straight on the connection, not through SQLStatements, so
            // it is closed with SQLWrappers.close rather than released.
            dynStmt = conn.prepareStatement(sql.toString());
            for (int p = 0; p < doc_ids.length; p++)
                SQLWrappers.setCharString(dynStmt, p + 1, doc_ids[p]);

            set = dynStmt.executeQuery();
            boolean more = true;
            BizDocEnvelope doc = null;
            BizDocErrorSet errs = null;
            if (set.next())
            {   // grab first doc and corresponding errors
                // The target document is looked up again for every row. Rows for different
                // documents may therefore come in any order.
                doc = bizdocsMap.get(set.getString(5));
                more = true;
                errs = doc.getErrorSet();
                while (more) {
                    int type = set.getInt(1);
                    String cls = set.getString(2);
                    String brief = set.getString(3);
                    String full = set.getString(4);
                    ActivityLogEntry err = new ActivityLogEntry(type, cls, brief, full);
                    err.setRelatedDocId(set.getString(5));
                    err.setRelatedPartnerId(set.getString(6));
                    err.setB2BUser(set.getString(7));
                    err.setEntryTimestamp(SQLWrappers.getTimestamp(set, 8));
                    err.setRelatedConversationId(set.getString(9));

                    errs.addError(err);
                    err_cnt += 1;
                    more = set.next();
                    // get the doc obj and error set for the next row
                    if (more)
                    {
                        doc = bizdocsMap.get(set.getString(5));
                        errs = doc.getErrorSet();
                    }
                }
            }
        }
        finally
        {
            SQLWrappers.close(set);
            SQLWrappers.close(dynStmt);
        }
        return err_cnt;
    }

    /**
     * Adds the document's errors stored in the database to its error set.
     * The archive event table is used if archive is not null and archive
     * queries are enabled.
     *
     * @return the number of errors added
     * @throws java.sql.SQLException
     *     if the database call fails
     */

    static int selectErrors(Connection conn, BizDocEnvelope doc, String archive) throws SQLException
    {
        int err_cnt = 0;
        final String docId = doc.getInternalId();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try
        {
            // Both a non-null archive and the archive-query setting must hold for the archive
            // table to be read. The string value of archive is never looked at.
            if ((archive != null) && (Config.isMWSArchiveQuery()))
                stmt = SQLStatements.prepareStatement(conn, "bd.select.archiveevent");
            else
                stmt = SQLStatements.prepareStatement(conn, "bd.select.event");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, docId);
            set = stmt.executeQuery();
            // When there are no rows, the error set is never fetched and the method returns 0.
            boolean more = set.next();
            if (more)
            {
                BizDocErrorSet errs = doc.getErrorSet();
                while (more)
                {
                    int type = set.getInt(1);
                    String cls = set.getString(2);
                    String brief = set.getString(3);
                    String full = set.getString(4);
                    ActivityLogEntry err = new ActivityLogEntry(type, cls, brief, full);
                    err.setRelatedDocId(set.getString(5));
                    err.setRelatedPartnerId(set.getString(6));
                    err.setB2BUser(set.getString(7));
                    err.setEntryTimestamp(SQLWrappers.getTimestamp(set, 8));
                    err.setRelatedConversationId(set.getString(9));
                    errs.addError(err);
                    err_cnt += 1;
                    more = set.next();
                }
            }
        }
        finally
        {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
        }
        return err_cnt;
    }

    /**
     * Adds the document's errors stored in the database to its error set,
     * considering the archive event table.
     *
     * @throws java.sql.SQLException
     *     if the database call fails
     */
    static int selectErrors(Connection conn, BizDocEnvelope doc) throws SQLException
    {
        // Passes a non-null marker, so the archive table is read whenever archive queries are
        // enabled.
        return (selectErrors(conn, doc, "considerArchive"));
    }
}
