/*
 * Persists an ordered list of routing rules in the ProcessingRule table and keeps an in-memory
 * rule store in step with it using a shared change ID. The mutating methods open a pooled
 * connection with auto-commit off, write rule rows (each rule object serialized to bytes through
 * one shared binary coder), record a fresh change ID with listModified in the same transaction,
 * commit, and in finally roll back unless the work was marked done, restore auto-commit and
 * release the connection. Callers pass the change ID they last saw, and isListCurrent compares it
 * with the stored one, so concurrent edits are detected. LAST_CHANGE_ID holds the ID this JVM last
 * loaded or wrote; getMetaDataList and getLastChangeId reload the store when the stored ID differs
 * from it. populateNames fills display names on a rule before it is saved and after it is loaded.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleMetaDataList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.route.StaleRuleListException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedList;

public class RROperations
{
  /**
   * CODER, BYTES_OUT and DUMMY_IDATA are shared by every thread; ruleToBytes and bytesToRule lock
   * on CODER so that only one thread at a time uses the buffer and the single-entry IData.
   */
  static final IDataBinCoder CODER = new IDataBinCoder();
  static final ByteArrayOutputStream BYTES_OUT = new ByteArrayOutputStream();
  static final IData DUMMY_IDATA = IDataFactory.create(1);
  /**
   * Set by loadAll and after successful commits in add, update, updateStatus and saveAll. It is
   * compared with the stored change ID to decide whether the cached rule list must be reloaded.
   */
  public static String LAST_CHANGE_ID = null;

  /**
   * Inserts one rule and returns the new change ID. When the caller's chgID no longer matches the
   * stored one, the rule is still inserted and committed, but at the end of the list, and
   * StaleRuleListException is thrown only after the commit, so the caller gets an exception
   * although the row is saved.
   */
  public static String add(RoutingRule r, String chgID)
    throws SQLException, IOException, StaleRuleListException
  {
    Connection conn = null;
    PreparedStatement increasePS = null;
    PreparedStatement addPS = null;

    boolean ok = false;
    boolean listStillCurrent = false;
    StringBuffer changeUser = new StringBuffer();
    String newChgID = null;

    try {
      populateNames(r);
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);
      // changeUser collects the user of the newer change when the list is stale; it is not used
      // further here.
      listStillCurrent = isListCurrent(conn, chgID, changeUser);

      // The index is checked against the size of the in-memory list. With a list of 5: index 2 on
      // a current list runs rr.update.index.forAdd with 2 and is kept; index 2 on a stale list
      // becomes 5; index 9 becomes 5 in either case.
      if (r.getIndex() < RoutingRuleStore.getList().size())
      {
        if (listStillCurrent)
        {
          increasePS = SQLStatements.prepareStatement(conn, "rr.update.index.forAdd");
          increasePS.setInt(1, r.getIndex());
          increasePS.executeUpdate();
        } else {
          r.setIndex(RoutingRuleStore.getList().size());
        }
      }
      else if (r.getIndex() > RoutingRuleStore.getList().size()) {
        r.setIndex(RoutingRuleStore.getList().size());
      }

      // The change ID is drawn before the rule ID, so a rule without an ID consumes a second
      // counter value for its ID.
      newChgID = Counter.next();

      addPS = SQLStatements.prepareStatement(conn, "rr.insert");
      if (r.getID() == null) {
        r.setID(Counter.next());
      }
      SystemLog2.log(6, 0, 2182, new String[] { r.getID(), Integer.toString(r.getIndex()) });

      SQLWrappers.setCharString(addPS, 1, r.getID());
      addPS.setInt(2, r.getIndex());
      SQLWrappers.setChoppedString(addPS, 3, r.getName(), "ProcessingRule.RuleName", (short)2);
      SQLWrappers.setChoppedString(addPS, 4, r.getDescription(), "ProcessingRule.RuleDescription", (short)1);
      SQLWrappers.setBinaryStream(addPS, 5, ruleToBytes(r));
      SQLWrappers.setNow(addPS, 6);
      SQLWrappers.setBoolean(addPS, 7, r.isDisabled());
      // Existing change metadata on the rule is kept; only missing values fall back to the new
      // change ID and the current user and session.
      SQLWrappers.setCharString(addPS, 8, r.getLastChangeID() == null ? newChgID : r.getLastChangeID());
      SQLWrappers.setChoppedString(addPS, 9, r.getLastChangeUser() == null ? getUser() : r.getLastChangeUser(), "ProcessingRule.LastChangeUser");
      SQLWrappers.setChoppedString(addPS, 10, r.getLastChangeSession() == null ? getSessionId() : r.getLastChangeSession(), "ProcessiongRule.LastChangeSession");
      addPS.executeUpdate();

      // Writing the new change ID in the same transaction means that other callers holding the old
      // ID are treated as stale once this commits.
      listModified(conn, newChgID, getUser(), getSessionId());
      ok = true;

      conn.commit();
      LAST_CHANGE_ID = newChgID;

      // Reached only after the commit, so the stale case reports an error while keeping the
      // inserted rule.
      if (!listStillCurrent) {
        throw new StaleRuleListException(SystemLog2.clientFormat(5, 4138));
      }

      return newChgID;
    }
    catch (SQLException sqlex)
    {
      // handleSQLException returns the connection to keep using, and it is reassigned so finally
      // rolls back and releases that one.
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLStatements.releaseStatement(increasePS);
      SQLStatements.releaseStatement(addPS);

      // ok is set before commit, so a failing commit is not rolled back here but surfaces through
      // the catch.
      if (!ok) {
        SQLWrappers.rollback(conn);
      }

      SQLWrappers.setAutoCommit(conn, true);
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Rewrites one rule's row with optimistic checking: parameters 9 and 10 bind the rule ID and the
   * change ID the caller last read, and an update count other than 1 is treated as a conflict.
   * Returns true on success; every failure path throws instead of returning false.
   */
  public static boolean update(RoutingRule r)
    throws SQLException, IOException, RoutingException
  {
    Connection conn = null;
    PreparedStatement updatePS = null;

    boolean ok = false;

    String newChgID = null;
    String newChangeUser = null;
    String newChangeSession = null;
    try
    {
      populateNames(r);
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);

      newChgID = Counter.next();
      newChangeUser = getUser();
      newChangeSession = getSessionId();

      updatePS = SQLStatements.prepareStatement(conn, "rr.update");

      SystemLog2.log(6, 0, 2183, r.getID());

      SQLWrappers.setChoppedString(updatePS, 1, r.getName(), "ProcessingRule.RuleName", (short)2);
      SQLWrappers.setChoppedString(updatePS, 2, r.getDescription(), "ProcessingRule.RuleDescription", (short)1);
      SQLWrappers.setBinaryStream(updatePS, 3, ruleToBytes(r));
      // The rule's own last-modified time is stored, unlike updateStatus, which stamps the current
      // time.
      SQLWrappers.setTimestamp(updatePS, 4, r.getLastModifiedTime());
      SQLWrappers.setBoolean(updatePS, 5, r.isDisabled());
      SQLWrappers.setCharString(updatePS, 6, newChgID);
      SQLWrappers.setChoppedString(updatePS, 7, newChangeUser, "ProcessingRule.LastChangeUser");
      SQLWrappers.setChoppedString(updatePS, 8, newChangeSession, "ProcessiongRule.LastChangeSession");

      SQLWrappers.setCharString(updatePS, 9, r.getID());
      SQLWrappers.setCharString(updatePS, 10, r.getLastChangeID());

      int count = updatePS.executeUpdate();

      // The list marker is updated before the count is checked; the rollback below undoes it
      // together with the row update.
      listModified(conn, newChgID, getUser(), getSessionId());

      if (count != 1) {
        conn.rollback();
        throw new RoutingException(SystemLog2.clientFormat(5, 4142, r.getID()));
      }

      ok = true;

      conn.commit();

      // The rule object gets the new change metadata only after the commit succeeds, so on failure
      // it keeps the values it was read with.
      r.setLastChangeID(newChgID);
      r.setLastChangeUser(newChangeUser);
      r.setLastChangeSession(newChangeSession);
      LAST_CHANGE_ID = newChgID;
    }
    catch (SQLException sqlex)
    {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLStatements.releaseStatement(updatePS);

      if (!ok) {
        SQLWrappers.rollback(conn);
      }

      SQLWrappers.setAutoCommit(conn, true);
      Datastore.releaseConnection(conn);
    }
    return ok;
  }

  /**
   * Changes only the disabled flag, timestamp and change metadata of one rule, with the same ID
   * and change-ID check as update. There is no catch, so an SQLException goes straight to the
   * caller without handleSQLException; finally still rolls back and releases the connection.
   */
  public static boolean updateStatus(RoutingRule rule)
    throws SQLException, IOException, RoutingException
  {
    Connection conn = null;
    PreparedStatement updatePS = null;

    boolean ok = false;

    String newChgID = null;
    String newChangeUser = null;
    String newChangeSession = null;
    try
    {
      populateNames(rule);
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);

      newChgID = Counter.next();
      newChangeUser = getUser();
      newChangeSession = getSessionId();

      updatePS = SQLStatements.prepareStatement(conn, "rr.updateStatus");

      SystemLog2.log(6, 0, 2183, rule.getID());

      // Unlike update, the stored modification time is always the current time, not a value taken
      // from the rule.
      Timestamp time = new Timestamp(System.currentTimeMillis());
      SQLWrappers.setTimestamp(updatePS, 1, time);
      SQLWrappers.setBoolean(updatePS, 2, rule.isDisabled());
      SQLWrappers.setCharString(updatePS, 3, newChgID);
      SQLWrappers.setChoppedString(updatePS, 4, newChangeUser, "ProcessingRule.LastChangeUser");
      SQLWrappers.setChoppedString(updatePS, 5, newChangeSession, "ProcessiongRule.LastChangeSession");

      SQLWrappers.setCharString(updatePS, 6, rule.getID());
      SQLWrappers.setCharString(updatePS, 7, rule.getLastChangeID());

      int count = updatePS.executeUpdate();

      listModified(conn, newChgID, getUser(), getSessionId());

      if (count != 1) {
        conn.rollback();
        // This message is built from the rule name, while update builds its message from the rule
        // ID.
        throw new RoutingException(SystemLog2.clientFormat(5, 4241, rule.getName()));
      }

      ok = true;

      conn.commit();

      rule.setLastChangeID(newChgID);
      rule.setLastChangeUser(newChangeUser);
      rule.setLastChangeSession(newChangeSession);
      LAST_CHANGE_ID = newChgID;
    } finally {
      SQLStatements.releaseStatement(updatePS);

      if (!ok) {
        SQLWrappers.rollback(conn);
      }

      SQLWrappers.setAutoCommit(conn, true);
      Datastore.releaseConnection(conn);
    }
    return ok;
  }

  /**
   * Deletes several rules in one transaction and returns the new change ID. A stale chgID is
   * rejected before anything is written. ruleIDs and ruleIndexes are parallel arrays, and
   * ruleIndexes must have at least as many entries as ruleIDs.
   */
  public static String delete(String[] ruleIDs, String chgID, int[] ruleIndexes)
    throws SQLException, RoutingException, StaleRuleListException
  {
    Connection conn = null;
    PreparedStatement indexPS = null;
    PreparedStatement deletePS = null;
    PreparedStatement dlsPS = null;
    PreparedStatement eventsPS = null;

    boolean ok = false;
    StringBuffer changeUser = new StringBuffer();
    String newChgID = null;

    try
    {
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);

      if (!isListCurrent(conn, chgID, changeUser)) {
        throw new StaleRuleListException(SystemLog2.clientFormat(5, 4146));
      }

      indexPS = SQLStatements.prepareStatement(conn, "rr.update.index.forDelete");
      deletePS = SQLStatements.prepareStatement(conn, "rr.delete.byID");
      dlsPS = SQLStatements.prepareStatement(conn, "dls.delete.processingRuleTableAssociaton");
      eventsPS = SQLStatements.prepareStatement(conn, "events.del.routingRuleEvent");

      // Subtracting i accounts for rows already deleted earlier in the batch. For ascending
      // indexes 2 and 5, the batch gets 2 and 4, because once the rule at 2 is gone, the rule that
      // was at 5 sits at 4.
      for (int i = 0; i < ruleIDs.length; i++) {
        SQLWrappers.setCharString(eventsPS, 1, ruleIDs[i]);
        eventsPS.addBatch();

        SQLWrappers.setCharString(dlsPS, 1, ruleIDs[i]);
        dlsPS.addBatch();

        SQLWrappers.setCharString(deletePS, 1, ruleIDs[i]);
        deletePS.addBatch();

        indexPS.setInt(1, ruleIndexes[i] - i);
        indexPS.addBatch();
      }

      // Event rows and table-association rows for the rules are removed before the rule rows
      // themselves, and the index adjustments run last.
      eventsPS.executeBatch();
      dlsPS.executeBatch();
      deletePS.executeBatch();
      indexPS.executeBatch();

      // No catch is present, so on any SQLException this method neither returns an ID nor calls
      // handleSQLException; finally still rolls back.
      newChgID = Counter.next();

      listModified(conn, newChgID, getUser(), getSessionId());

      ok = true;

      conn.commit();
    }
    finally {
      SQLStatements.releaseStatement(indexPS);
      SQLStatements.releaseStatement(deletePS);
      SQLStatements.releaseStatement(dlsPS);
      SQLStatements.releaseStatement(eventsPS);

      if (!ok) {
        SQLWrappers.rollback(conn);
      }

      SQLWrappers.setAutoCommit(conn, true);
      Datastore.releaseConnection(conn);
    }

    return newChgID;
  }

  /**
   * Moves a contiguous block of rules to a new position. Each entry of rules is an ID at [0] and
   * its current index at [1], and rules[0][1] must be the lowest index in the block. A stale chgID
   * is rejected before anything changes. First the rules between the block and the target are
   * shifted by the block length, then the moved rules get consecutive indexes.
   */
  public static String move(String[][] rules, int moveTo, String chgID)
    throws SQLException, StaleRuleListException
  {
    Connection conn = null;
    Statement stmt = null;
    PreparedStatement updatePS = null;

    boolean ok = false;
    boolean listStillCurrent = false;
    StringBuffer changeUser = new StringBuffer();
    String newChgID = null;
    try {
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);
      if (!isListCurrent(conn, chgID, changeUser)) {
        throw new StaleRuleListException(SystemLog2.clientFormat(5, 4150));
      }

      // Moving up the list, for example rules at 5 and 6 to position 2: rows with index 2 to 4
      // become 4 to 6, then the moved rules get 2 and 3. A non-numeric index makes parseInt throw
      // NumberFormatException.
      if (moveTo < Integer.parseInt(rules[0][1]))
      {
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE ProcessingRule ");
        sql.append("SET RuleIndex = RuleIndex + ");
        sql.append(rules.length);
        sql.append(" WHERE RuleIndex >= ").append(moveTo);
        sql.append(" AND RuleIndex < ").append(rules[0][1]);

        stmt = conn.createStatement();
        stmt.executeUpdate(sql.toString());

        updatePS = SQLStatements.prepareStatement(conn, "rr.update.index.forMove");

        // index advances in the for header and i in the body, so each moved rule gets the next
        // index in turn.
        int i = 0; int index = moveTo;
        for (; i < rules.length; index++)
        {
          updatePS.setInt(1, index);
          SQLWrappers.setCharString(updatePS, 2, rules[i][0]);

          updatePS.addBatch();
          i++;
        }

        updatePS.executeBatch();
      }
      else
      {
        // Moving down the list, for example rules at 2 and 3 with moveTo 7: rows with index 4 to 6
        // become 2 to 4, and the moved rules get 5 and 6, so moveTo is an exclusive bound here.
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE ProcessingRule ");
        sql.append("SET RuleIndex = RuleIndex - ");
        sql.append(rules.length);
        sql.append(" WHERE RuleIndex >= ");
        sql.append(Integer.parseInt(rules[0][1]) + rules.length);
        sql.append(" AND RuleIndex < ").append(moveTo);

        stmt = conn.createStatement();
        stmt.executeUpdate(sql.toString());

        updatePS = SQLStatements.prepareStatement(conn, "rr.update.index.forMove");

        int i = 0; int index = moveTo - rules.length;
        for (; i < rules.length; index++)
        {
          updatePS.setInt(1, index);
          SQLWrappers.setCharString(updatePS, 2, rules[i][0]);

          updatePS.addBatch();
          i++;
        }

        updatePS.executeBatch();
      }

      newChgID = Counter.next();

      listModified(conn, newChgID, getUser(), getSessionId());

      // ok is set only after the commit returns, so a failing commit is followed by a rollback in
      // finally.
      conn.commit();
      ok = true;
    }
    catch (SQLException sqlex)
    {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLWrappers.close(stmt);
      SQLStatements.releaseStatement(updatePS);

      if (!ok) {
        SQLWrappers.rollback(conn);
      }

      SQLWrappers.setAutoCommit(conn, true);
      Datastore.releaseConnection(conn);
    }

    return newChgID;
  }

  /**
   * Reloads the store only when the stored change ID is present and differs from LAST_CHANGE_ID,
   * then returns the store's rule metadata with the stored ID under "metaDataList" and
   * "lastChangeId". getChangeId may create the modification row if none exists.
   */
  public static IData getMetaDataList()
    throws SQLException, RoutingException
  {
    String curChangeID = getChangeId();

    if ((curChangeID != null) && (!curChangeID.equals(LAST_CHANGE_ID))) {
      RoutingRuleStore.load();
    }

    IData out = IDataFactory.create(2);
    ValuesEmulator.put(out, "metaDataList", new RoutingRuleMetaDataList(RoutingRuleStore.getList()));
    ValuesEmulator.put(out, "lastChangeId", curChangeID);
    return out;
  }

  /**
   * With forceReload the store is reloaded regardless of change IDs; otherwise this delegates to
   * the no-argument version, which reads the change ID again.
   */
  public static IData getMetaDataList(boolean forceReload)
    throws SQLException, RoutingException
  {
    String curChangeID = getChangeId();

    if (forceReload) {
      RoutingRuleStore.load();
      IData out = IDataFactory.create(2);
      ValuesEmulator.put(out, "metaDataList", new RoutingRuleMetaDataList(RoutingRuleStore.getList()));
      ValuesEmulator.put(out, "lastChangeId", curChangeID);
      return out;
    }

    return getMetaDataList();
  }

  /**
   * Replaces the whole table with the given list: all rows are deleted, then each rule is inserted
   * with its list position as index, and the rule objects get that index too. Returns the sum of
   * the insert counts, for example 3 for a list of 3 rules.
   */
  public static int saveAll(RoutingRuleList ruleList)
    throws SQLException, IOException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    int count = 0;
    boolean done = false;
    try
    {
      conn = Datastore.getConnection();
      conn.setAutoCommit(false);

      stmt = SQLStatements.prepareStatement(conn, "rr.delete.all");
      stmt.executeUpdate();

      // The delete statement is released here because the variable is reused for the insert
      // statement, and finally releases only the last one.
      SQLStatements.releaseStatement(stmt);

      stmt = SQLStatements.prepareStatement(conn, "rr.insert");

      String newChgID = Counter.next();
      String newChgUser = getUser();
      String newChgSession = getSessionId();

      for (int i = 0; i < ruleList.size(); i++) {
        RoutingRule cur = (RoutingRule)ruleList.elementAt(i);
        populateNames(cur);

        SystemLog2.log(6, 0, 2046, new String[] { Integer.toString(i), cur.getName() });

        stmt.clearParameters();

        SQLWrappers.setCharString(stmt, 1, cur.getID());
        stmt.setInt(2, i);
        SQLWrappers.setChoppedString(stmt, 3, cur.getName(), "ProcessingRule.RuleName", (short)2);
        SQLWrappers.setChoppedString(stmt, 4, cur.getDescription(), "ProcessingRule.RuleDescription", (short)1);
        SQLWrappers.setBinaryStream(stmt, 5, ruleToBytes(cur));
        SQLWrappers.setNow(stmt, 6);
        SQLWrappers.setBoolean(stmt, 7, cur.isDisabled());
        // Each rule keeps its own change metadata when it has any; only rules without it get the
        // batch's new ID, user and session.
        SQLWrappers.setCharString(stmt, 8, cur.getLastChangeID() == null ? newChgID : cur.getLastChangeID());
        SQLWrappers.setChoppedString(stmt, 9, cur.getLastChangeUser() == null ? newChgUser : cur.getLastChangeUser(), "ProcessingRule.LastChangeUser");
        SQLWrappers.setChoppedString(stmt, 10, cur.getLastChangeSession() == null ? newChgSession : cur.getLastChangeSession(), "ProcessiongRule.LastChangeSession");

        count += stmt.executeUpdate();

        cur.setIndex(i);
        ruleList.set(i, cur);
      }

      listModified(conn, newChgID, getUser(), getSessionId());

      conn.commit();
      done = true;
      LAST_CHANGE_ID = newChgID;

      // The activity entry is logged after the commit, so a failure while logging cannot undo the
      // saved rules.
      ActivityLogEntry a = new ActivityLogEntry(2, "General", SystemLog2.serverFormat(0, 2003), SystemLog2.serverFormat(0, 2087, Integer.valueOf(ruleList.size())));

      EventOperations.log(conn, a);
    }
    catch (SQLException sqlex)
    {
      // The rollback comes before handleSQLException because that call may hand back a different
      // connection.
      SQLWrappers.rollback(conn);
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLStatements.releaseStatement(stmt);

      if (conn != null)
      {
        if (!done) {
          SQLWrappers.rollback(conn);
        }
        conn.setAutoCommit(true);
        Datastore.releaseConnection(conn);
      }
    }
    return count;
  }

  /**
   * Returns column 1 of the first row from rr.getRuleIndex, or 0 when there is no row. An SQL NULL
   * also reads as 0 through getInt.
   */
  public static int getMaxRuleIndex()
    throws SQLException, IOException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    int maxIndex = 0;
    try {
      conn = Datastore.getConnection();
      stmt = SQLStatements.prepareStatement(conn, "rr.getRuleIndex");
      set = stmt.executeQuery();

      if (set.next())
        maxIndex = set.getInt(1);
    }
    catch (SQLException sqlex)
    {
      SQLWrappers.rollback(conn);
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLStatements.releaseStatement(stmt);
      if (conn != null)
        Datastore.releaseConnection(conn);
    }
    return maxIndex;
  }

  /**
   * Loads every rule row in query order. The serialized object supplies the rule body, and the
   * table columns then override its ID, index, name, description, disabled flag, time and change
   * metadata. LAST_CHANGE_ID is read before the rows, on the same connection.
   */
  public static RoutingRuleList loadAll()
    throws SQLException, IOException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    RoutingRuleList sched = null;
    try
    {
      conn = Datastore.getConnection();

      sched = new RoutingRuleList();

      LAST_CHANGE_ID = getChangeId(conn);

      stmt = SQLStatements.prepareStatement(conn, "rr.select.all");
      set = stmt.executeQuery();

      int i = 0;
      while (set.next()) {
        byte[] data = set.getBytes(1);
        RoutingRule cur = (RoutingRule)bytesToRule(data);
        // Display names are filled from the sender, receiver and message-type fields that come
        // from the deserialized body, so this does not depend on the column values set after it.
        populateNames(cur);
        cur.setID(set.getString(2));
        cur.setIndex(set.getInt(3));
        cur.setName(set.getString(4));
        cur.setDescription(set.getString(5));
        cur.setDisabled(SQLWrappers.getBoolean(set, 6));
        cur.setLastModifiedTime(SQLWrappers.getTimestamp(set, 7));
        cur.setLastChangeID(set.getString(8));
        cur.setLastChangeUser(set.getString(9));
        cur.setLastChangeSession(set.getString(10));

        SystemLog2.log(6, 0, 2046, new String[] { Integer.toString(i++), cur.getName() });

        sched.addElement(cur);
      }
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLWrappers.close(set);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }

    return sched;
  }

  /**
   * Returns lightweight rules carrying only ID and name, ordered by name. A null, blank or "*"
   * pattern returns every rule; any other pattern becomes a WHERE clause on RuleName through
   * GenericSearchParser.
   */
  public static RoutingRuleList simpleRuleNameSearch(String ruleName)
    throws SQLException, IOException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    RoutingRuleList sched = null;
    try
    {
      conn = Datastore.getConnection();

      sched = new RoutingRuleList();

      StringBuffer childQuery = new StringBuffer("Select RuleID, RuleName FROM ProcessingRule ");

      if ((ruleName != null) && (ruleName.trim().length() > 0) && (!ruleName.trim().equalsIgnoreCase("*")))
      {
        childQuery.append(" WHERE ");
        String[] columnNames = new String[1];
        columnNames[0] = "RuleName";
        String whereClause = GenericSearchParser.getGenericSearchSQL(ruleName, columnNames);

        childQuery.append(whereClause);
      }

      childQuery.append(" ORDER BY RuleName");
      stmt = conn.prepareStatement(childQuery.toString());
      set = stmt.executeQuery();

      while (set.next())
      {
        RoutingRule cur = new RoutingRule();
        cur.setID(set.getString(1));
        cur.setName(set.getString(2));

        sched.addElement(cur);
      }
    }
    catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      SQLWrappers.close(set);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }

    return sched;
  }

  /**
   * Serializes the rule by placing it under "rule" in the shared IData and encoding that IData.
   * The lock covers reset, encode and toByteArray together, because all of them use the one shared
   * buffer; toByteArray returns a fresh array for the caller.
   */
  protected static byte[] ruleToBytes(RoutingRule r)
    throws IOException
  {
    SystemLog2.log(9, 0, 2092, r.getName());
    synchronized (CODER) {
      BYTES_OUT.reset();
      ValuesEmulator.put(DUMMY_IDATA, "rule", r);

      CODER.encode(BYTES_OUT, DUMMY_IDATA);

      return BYTES_OUT.toByteArray();
    }
  }

  /**
   * Reverses ruleToBytes by decoding an IData and returning its "rule" entry as a plain Object,
   * which callers cast. Null data throws NullPointerException at the log call.
   */
  protected static Object bytesToRule(byte[] data)
    throws IOException
  {
    SystemLog2.log(9, 0, 2076, Integer.toString(data.length));

    synchronized (CODER) {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);

      IData d = CODER.decode(bytesIn);

      return ValuesEmulator.get(d, "rule");
    }
  }

  /**
   * Checks the stored change ID against LAST_CHANGE_ID on a fresh connection. changeUser receives
   * the user of the newer change when the result is false.
   */
  public static boolean isListCurrent(StringBuffer changeUser)
    throws SQLException
  {
    Connection conn = null;
    try {
      conn = Datastore.getConnection();
      return isListCurrent(conn, LAST_CHANGE_ID, changeUser);
    } finally {
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Returns true when no modification row exists or its change ID equals chgID; otherwise appends
   * the user from column 2 to changeUser and returns false. chgID must not be null when a row
   * exists, or equals throws.
   */
  private static boolean isListCurrent(Connection conn, String chgID, StringBuffer changeUser)
    throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = SQLStatements.prepareStatement(conn, "rr.isListCurrent");
      rs = stmt.executeQuery();

      if (!rs.next())
      {
        return true;
      }
      if (chgID.equals(rs.getString(1)))
      {
        return true;
      }
      changeUser.append(rs.getString(2));

      return false;
    } finally {
      SQLWrappers.close(rs);
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Runs on the caller's connection and does not commit, so the new change ID becomes visible only
   * with the caller's own commit or is undone by its rollback.
   */
  public static void listModified(Connection conn, String chgID, String changeUser, String changeSession)
    throws SQLException
  {
    PreparedStatement updatePS = null;
    try
    {
      updatePS = SQLStatements.prepareStatement(conn, "rr.mod.update");
      SQLWrappers.setCharString(updatePS, 1, chgID);
      SQLWrappers.setChoppedString(updatePS, 2, changeUser, "ProcessingRule.LastChangeUser");
      SQLWrappers.setChoppedString(updatePS, 3, changeSession, "ProcessiongRule.LastChangeSession");
      updatePS.executeUpdate();
    } finally {
      SQLStatements.releaseStatement(updatePS);
    }
  }

  /**
   * May reload the store first, then returns the field as it stands after that reload.
   */
  public static String getLastChangeId()
    throws RoutingException, SQLException
  {
    String curChangeID = getChangeId();

    if ((curChangeID != null) && (!curChangeID.equals(LAST_CHANGE_ID))) {
      RoutingRuleStore.load();
    }
    return LAST_CHANGE_ID;
  }

  /**
   * Returns null when the invoke state has no current user; the same holds for sessions in
   * getSessionId.
   */
  public static String getUser()
  {
    User u = InvokeState.getCurrentUser();
    return u != null ? u.getName() : null;
  }

  public static String getSessionId() {
    Session s = InvokeState.getCurrentSession();
    return s != null ? s.getSessionID() : null;
  }

  private static String getChangeId()
    throws SQLException
  {
    Connection conn = null;
    try {
      conn = Datastore.getConnection();
      return getChangeId(conn);
    } finally {
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Reads the single stored change ID. When the table is empty, a fresh counter ID is inserted
   * with the current user and session and returned, so callers get null only if the stored value
   * itself is null.
   */
  private static String getChangeId(Connection conn)
    throws SQLException
  {
    Statement stmt = null;
    ResultSet rs = null;
    String changeId = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT LastChangeID FROM ProcessingRuleModification");
      if (!rs.next()) {
        changeId = Counter.next();

        insertRuleModification(conn, changeId, getUser(), getSessionId());
      } else {
        changeId = rs.getString(1);
      }
    } finally {
      SQLWrappers.close(rs);
      SQLWrappers.close(stmt);
    }
    return changeId;
  }

  private static boolean insertRuleModification(Connection conn, String changeId, String changeUser, String changeSession)
    throws SQLException
  {
    PreparedStatement stmt = null;
    boolean ok = false;
    try {
      stmt = SQLStatements.prepareStatement(conn, "rr.mod.insert");
      SQLWrappers.setCharString(stmt, 1, changeId);
      SQLWrappers.setChoppedString(stmt, 2, changeUser, "ProcessingRule.LastChangeUser");
      SQLWrappers.setChoppedString(stmt, 3, changeSession, "ProcessiongRule.LastChangeSession");
      ok = stmt.executeUpdate() == 1;
      // The insert is committed here only on a connection with auto-commit off, so it persists
      // even when the caller opened no transaction.
      if (!conn.getAutoCommit())
        conn.commit();
    }
    finally {
      SQLStatements.releaseStatement(stmt);
    }

    return ok;
  }

  /**
   * The connection is obtained outside the try, so if getConnection throws there is nothing to
   * release.
   */
  public static LinkedList<String> queryByName(String name)
    throws SQLException, IOException
  {
    Connection conn = Datastore.getConnection();
    try {
      return queryByName(conn, name);
    } catch (SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } finally {
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Returns IDs of rules whose names match the pattern, in RuleIndex order, filtered by the
   * caller's roles. Privileged users, or an allow-all setting, see every match. Otherwise an
   * include list is requested first, and only when that is null is an exclude list used instead.
   */
  public static LinkedList<String> queryByName(Connection conn, String name)
    throws SQLException, IOException
  {
    LinkedList<String> rules = new LinkedList<>();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      SystemLog2.log(8, "Querying Processing Rule with name criteria");

      String[] dlsRules = null;
      boolean dlsPassed = false;
      boolean includeProcOption = true;

      if ((RoleBasedAccess.isPrivilagedUser()) || (RoleBasedAccess.isAllowAllProcRulesEnabled()))
      {
        dlsPassed = true;
      }
      else {
        dlsRules = DLSOperations.getProcRulesWithExcludeOption(RoleBasedAccess.getRoles(), false);

        if (dlsRules == null) {
          includeProcOption = false;
          dlsRules = DLSOperations.getProcRulesWithExcludeOption(RoleBasedAccess.getRoles(), true);
        }
      }

      StringBuffer sql = new StringBuffer(SQLStatements.getSql("rr.select.query"));

      String[] columnNames = new String[1];
      columnNames[0] = "RuleName";
      String whereClause = GenericSearchParser.getGenericSearchSQL(name, columnNames);

      sql.append(whereClause);

      sql.append(" ORDER BY RuleIndex ASC");

      stmt = conn.prepareStatement(sql.toString());

      rs = stmt.executeQuery();

      // With an include list ["R1"], only R1 is kept; with an exclude list ["R1"], every match
      // except R1 is kept. Matching is case-insensitive through containsValue.
      while (rs.next()) {
        String ruleID = rs.getString(1);
        if (!dlsPassed) {
          if (includeProcOption) {
            if (containsValue(ruleID, dlsRules)) rules.add(ruleID); 
          }
          else if (!containsValue(ruleID, dlsRules))
            rules.add(ruleID);
        }
        else {
          rules.add(ruleID);
        }
      }

      return rules; } finally {
      if (rs != null) {
        rs.close();
      }
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Returns false for a null id or a null or empty array, and otherwise compares
   * case-insensitively, stopping at the first match.
   */
  public static boolean containsValue(String id, String[] ids)
  {
    boolean exists = false;
    if ((id != null) && (ids != null) && (ids.length > 0)) {
      for (int k = 0; k < ids.length; k++) {
        if (id.equalsIgnoreCase(ids[k])) {
          exists = true;
          break;
        }
      }
    }
    return exists;
  }

  /**
   * Fills display names for a rule: profile display names for sender and receiver IDs, and type
   * names for message type IDs, in arrays parallel to the ID arrays. An empty or null ID array
   * sets the matching name field to null. Lookup exceptions are ignored.
   */
  public static void populateNames(RoutingRule r)
  {
    ProfileSummary sum = null;
    String[] sender = r.getSender();
    if ((sender != null) && (sender.length > 0)) {
      String[] senderDisplayNames = new String[sender.length];
      for (int i = 0; i < sender.length; i++) {
        try {
          sum = ProfileStore.getProfileSummary(sender[i]);
        } catch (ProfileStoreException e) {
        }
        if (sum != null)
          senderDisplayNames[i] = sum.getDisplayName();
      }
      r.setSenderDisplayName(senderDisplayNames);
    }
    else {
      r.setSenderDisplayName(null);
    }

    String[] receiver = r.getReceiver();
    if ((receiver != null) && (receiver.length > 0)) {
      String[] receiverDisplayNames = new String[receiver.length];
      for (int i = 0; i < receiver.length; i++) {
        try {
          sum = ProfileStore.getProfileSummary(receiver[i]);
        } catch (ProfileStoreException e) {
        }
        if (sum != null)
          receiverDisplayNames[i] = sum.getDisplayName();
      }
      r.setReceiverDisplayName(receiverDisplayNames);
    }
    else {
      r.setReceiverDisplayName(null);
    }

    String[] typeIds = r.getMessageType();
    if ((typeIds != null) && (typeIds.length > 0)) {
      String[] typeNames = new String[typeIds.length];
      BizDocType type = null;
      // A type ID that is not found, or whose lookup throws, leaves null at that position, because
      // the name is assigned only inside the try after a non-null result.
      for (int i = 0; i < typeIds.length; i++) {
        try {
          type = BizDocTypeStore.get(typeIds[i]);

          if (type != null)
            typeNames[i] = type.getName();
        }
        catch (Exception e)
        {
        }
      }
      r.setMessageTypeName(typeNames);
    }
    else {
      r.setMessageTypeName(null);
    }
  }
}
