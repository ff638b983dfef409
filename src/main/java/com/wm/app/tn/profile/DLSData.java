package com.wm.app.tn.profile;

import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * This class handles all the database access needed for Document List Service data
 *
 */
public class DLSData
{

  /**
   * This static method retrieves all of the DLSInfo objects from the database
   * and adds them to a vector.
   *
   * @throws SQLException if an error occurs while executing the query
   * @throws ProfileStoreException - if the server encounters an error while
   * connecting to the database.
   *
   * @return Vector - A vector containing all of the DLSInfo objects found
   * in the database
   *
   */
  public static Vector<DLSInfo> getAllDLS()
  throws SQLException, ProfileStoreException
  {
    // The result is empty, not null, when the table has no rows.
    Vector<DLSInfo> infos = new Vector<DLSInfo>();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      conn = Datastore.getConnection();

      // LOAD DLS RULES
      stmt = conn.prepareStatement("SELECT * FROM DLSRule");
      rs = stmt.executeQuery();
      // Each row triggers further queries through dlsInfoFromRow(), and each of those queries gets
      // its own pooled connection while this one is still held.
      infos = dlsFromResultSet(rs);

    }
    catch(SQLException sqlex)
    {
      // Determine if connection failed because it had gone stale,
      // and if so, open a new connection.
      conn = Datastore.handleSQLException( conn, sqlex );
      // The stale-connection check runs and the exception is rethrown. The finally block still
      // releases the connection.
      throw sqlex;
    }
    finally
    {
      if(rs   != null) SQLWrappers.close(rs);
      if(stmt != null) SQLWrappers.close(stmt);
      // This runs after the result set and statement are closed, because they belong to this
      // connection.
      if(conn != null) Datastore.releaseConnection(conn);
    }

    return infos;
  }

  /**
   * This static method takes a vector of DLSInfo objects that you provide to
   * it and puts them in the database.
   *
   * @param infos - Vector - the vector of DLSInfo objects to be put in the
   * database.
   *
   * @throws SQLException - if an error occurs while executing the query
   * @throws ProfileStoreException - if the server encounters an error while
   * connecting to the database.
   *
   */
  public static void puttAllDLS(Vector<DLSInfo> infos)
  throws SQLException, ProfileStoreException
  {
    Connection conn = Datastore.getConnection();
    // Auto-commit is turned off so that all rules in the vector are written in one transaction.
    conn.setAutoCommit(false);
    boolean done = false;
    try
    {
      for(DLSInfo info : infos)
      {
        try
        {
          dlsToDB(conn, info);
        }
        catch(SQLException sqlex)
        {
          // The rollback happens before handleSQLException(), so it applies to the connection that
          // failed. The exception is then rethrown to the caller.
          conn.rollback();
          // Determine if connection failed because it had gone stale,
          // and if so, open a new connection.
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        }
      }
      done = true;
    }
    finally
    {
      if(conn != null)
      {
        // Commits only when every rule was written; autocommit is restored before release.
        if(done)
          conn.commit();
        else
          conn.rollback();
        conn.setAutoCommit(true);
      }
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * dlsFromResultSet
   *
   * This method extracts the DLSInfo objects from the ResultSet object that is passed
   * in to it.
   *
   * @param dlsInfos -- ResultSet object containing the DLSInfo Objects
   *
   * @return Vector - a vector containing the DLSInfo objects.
   *
   * @throws SQLException - if an error occurs while executing the query
   */
  private static Vector<DLSInfo> dlsFromResultSet(ResultSet dlsInfos) throws SQLException
  {
    Vector<DLSInfo> dls = new Vector<DLSInfo>();
    DLSInfo data = null;

    // The rows are returned in the order the result set delivers them.
    while(dlsInfos.next())
    {
      data = dlsInfoFromRow(dlsInfos);
      dls.add(data);
    }

    return dls;
  }

  /**
  * Writes the information of a DLSInfo object to the
  * database.
  *
  * @param conn - the connection to write with
  * @param info - DLSInfo - a DLSInfo object containing the document list
  * service information.
  *
  * @throws SQLException - if an error occurs while executing the query
  *
  */
  public static void dlsToDB(Connection conn, DLSInfo info)
  throws SQLException
  {
    // The boolean flags are written as the strings "true" or "false" from Boolean.toString().
    DLSOperations.addRule(conn, info.getDLSRuleID(), info.getName(),
      Boolean.toString(info.isAllowAny()), Boolean.toString(info.isAllowSelf()),
      Boolean.toString(info.isAllowAll()), Boolean.toString(info.isAllowAllProcRules()),
      Boolean.toString(info.isExcludePartners()), Boolean.toString(info.isExcludeDocTypes()),
      Boolean.toString(info.isExcludeProcRules()), info.getDescription());

    IData pc = info.getDLSPartnerCriteria();
    IDataCursor dataC = pc.getCursor();
    // Each partner criterion key is its criteria ID and each value is its partner ID, matching
    // what getDLSPartnerCriteria() reads back.
    while(dataC.next())
    {
      DLSOperations.addPartner(conn, (String)dataC.getKey(), info.getDLSRuleID(), (String)dataC.getValue());
    }
    dataC.destroy();

    // Each profile group criterion key is its criteria ID and each value is its group ID.
    IData gc = info.getDLSProfGrpCriteria();
    if(gc != null)
    {
      dataC = gc.getCursor();
      while(dataC.next())
      {
        DLSOperations.addProfileGroup(conn, (String)dataC.getKey(), info.getDLSRuleID(), (String)dataC.getValue());
      }
      dataC.destroy();
    }

    Vector roles = info.getDLSRoles();
    // The rule row must already exist before its partners and roles are written, because they are
    // inserted under its rule ID.
    rolesToDB(conn, roles, info.getDLSRuleID());
  }

  /**
   * rolesToDB
   *
   * This method writes the given roles, their permissions and their
   * privileges to the database.
   *
   * @param roles - a vector containing all of the roles
   * @param pk - the ID of the rule the roles belong to
   *
   * @throws SQLException - if an error occurs while executing the query
   *
   */
  public static void rolesToDB(Connection conn, Vector<ArrayList> roles, String pk)
  throws SQLException
  {
    try
    {
      for(ArrayList role : roles)
      {
        // Each role list holds a role ID at index 0, a role name at index 1, permissions as IData
        // at index 2 and privileges as IData at index 3. This layout matches what getRoles()
        // builds.
        DLSOperations.addRole(conn, (String)role.get(0), pk, (String)role.get(1));

        IData permissions = (IData) role.get(2);
        IDataCursor dataC = permissions.getCursor();
        while(dataC.next())
        {
          DLSOperations.addPermission(conn, (String)dataC.getKey(), (String)role.get(0), (String)dataC.getValue());
        }
        dataC.destroy();

        IData privileges = (IData) role.get(3);
        // Privileges are written with the role name from index 1 as their key, not with the rule
        // ID.
        privilegesToDB(conn, privileges, (String)role.get(1));
      }
    }
    catch(SQLException sqlex)
    {
      // Determine if connection failed because it had gone stale,
      // and if so, open a new connection.
      conn = Datastore.handleSQLException( conn, sqlex );
      // The exception is rethrown so that the caller, such as puttAllDLS(), can roll back.
      throw sqlex;
    }
  }

  /**
   *  privilegesToDB
   *
   *  This method writes the privileges to the database.
   *
   */
  public static void privilegesToDB(Connection conn, IData pc, String pk) throws SQLException
  {
    PreparedStatement stmt = null;
    IDataCursor dataC = pc.getCursor();

    try
    {
      // prepare a statement
      stmt = SQLStatements.prepareStatement(conn, "fp.insert.functionalPrivilege");

			// One prepared statement is reused for every privilege, and its three parameters are
			// overwritten on each pass.
			stmt.clearParameters();

			while(dataC.next())
			{
				stmt.setString(1, (String) dataC.getKey());
				stmt.setString(2, (String) dataC.getValue());
				stmt.setString(3, pk);

				// One insert is made per privilege entry. An empty IData writes nothing.
				stmt.executeUpdate();
			}
      dataC.destroy();
    }
    finally
    {
      if(stmt != null)
      {
        // The statement is handed back through SQLStatements rather than closed directly, because
        // it came from SQLStatements.prepareStatement().
        SQLStatements.releaseStatement(stmt);
      }
    }
  }


  /**
   *  dlsInfoFromRow
   *
   *  This method takes a row from the resultset passed in as the parameter --
   *  and extracts the Document List Service information from it.
   *
   *  @param rs -- ResultSet object containing the document list service rows
   *
   */
  private static DLSInfo dlsInfoFromRow(ResultSet rs) throws SQLException
  {
    // The rule ID is trimmed before it is used as the key for the role and criteria lookups.
    String ruleID = rs.getString(1).trim();

    DLSInfo di = new DLSInfo();
    di.setDLSRuleID(ruleID);
    di.setName(rs.getString(2));
    di.setDescription(rs.getString(3));
    // The flags follow in table order: AllowAny, AllowSelf, AllowAllTransactions,
    // AllowAllProcRules, PartnerCriteria, DocTypeCriteria, ProcRuleCriteria.
    di.setAllowAny(SQLWrappers.getBoolean(rs, 4));
    di.setAllowSelf(SQLWrappers.getBoolean(rs, 5));
    di.setAllowAll(SQLWrappers.getBoolean(rs, 6));
    di.setAllowAllProcRules(SQLWrappers.getBoolean(rs, 7));
    di.setExcludePartners(SQLWrappers.getBoolean(rs, 8));
    di.setExcludeDocTypes(SQLWrappers.getBoolean(rs, 9));
    di.setExcludeProcRules(SQLWrappers.getBoolean(rs, 10));

    // Each of these three calls opens its own connection and runs its own query.
    di.setDLSRoles(getRoles(ruleID));
    di.setDLSProfGrpCriteria(getDLSProfGrpCriteria(ruleID));
    di.setDLSPartnerCriteria(getDLSPartnerCriteria(ruleID));

    return di;
  }

  /**
   *  getRoles
   *
   *  This method executes a query and retrieves all of the roles associated
   *  with the given document list service rule.
   *
   */
  public static Vector<ArrayList> getRoles(String ruleID) throws SQLException
  {
    Vector<ArrayList> roles = new Vector<ArrayList>();

    Connection         conn = null;
    PreparedStatement  stmt = null;
    ResultSet            rs = null;

    try
    {
      conn = Datastore.getConnection();
      stmt = conn.prepareStatement("SELECT DLSRuleRoleID, RoleName FROM DLSRuleRole WHERE DLSRuleID = ?");
      stmt.setString(1, ruleID);
      rs = stmt.executeQuery();

      while(rs.next())
      {
        // The list order must stay ID, name, permissions, privileges, because rolesToDB() reads it
        // by index.
        ArrayList al = new ArrayList();
        al.add(rs.getString(1));
        al.add(rs.getString(2));
        al.add(getPermissions(rs.getString(1)));
        // Privileges are looked up by role name, while permissions at the line above are looked up
        // by role ID.
        al.add(getPrivileges(rs.getString(2)));
        roles.add(al);
      }

    }
    catch(SQLException sqlex)
    {
      // Determine if connection failed because it had gone stale,
      // and if so, open a new connection.
      conn = Datastore.handleSQLException( conn, sqlex );
      throw sqlex;
    }
    finally
    {
      if( rs   != null ) SQLWrappers.close(rs);
      if( stmt != null ) SQLWrappers.close(stmt);
      if( conn != null )
      {
        Datastore.releaseConnection(conn);
      }
    }

    return roles;
  }

  /**
   *  getPermissions
   *
   *  This method executes a query and retrieves all of the permissions of the
   *  given role.
   *
   */
  public static IData getPermissions(String roleID) throws SQLException
  {
    // Permissions are keyed by permission ID with the permission text as the value. The initial
    // size of 3 is only a capacity hint.
    IData roles = IDataFactory.create(3);
    IDataCursor cur = roles.getCursor();

    Connection         conn = null;
    PreparedStatement  stmt = null;
    ResultSet            rs = null;

    try
    {
      conn = Datastore.getConnection();
      stmt = conn.prepareStatement("SELECT DLSPermissionID, Permission FROM DLSPermission WHERE DLSRuleRoleID = ?");
      stmt.setString(1, roleID);
      rs = stmt.executeQuery();

      while(rs.next())
      {
        // Each insertAfter() moves the cursor to the new entry, so entries keep the row order of
        // the result set.
        cur.insertAfter(rs.getString(1), rs.getString(2));
      }
    }
    catch(SQLException sqlex)
    {
      // Determine if connection failed because it had gone stale,
      // and if so, open a new connection.
      conn = Datastore.handleSQLException( conn, sqlex );
      throw sqlex;
    }
    finally
    {
      if(  rs   != null ) SQLWrappers.close(rs);
      if(  stmt != null ) SQLWrappers.close(stmt);
      if( conn != null )
      {
        Datastore.releaseConnection(conn);
      }
      // The cursor is destroyed in finally so it is released even when the query fails. The IData
      // it filled is still returned.
      cur.destroy();
    }
    return roles;
  }

  /**
   *  getPrivileges
   *
   *  This method executes a query and retrieves all of the functional
   *  privileges of the given role.
   *
   */
  public static IData getPrivileges(String role) throws SQLException
  {
    IData roles = IDataFactory.create(3);
    IDataCursor cur = roles.getCursor();

    // A null role name returns an empty IData without touching the database.
    if (role == null)
      return roles;
    // The role name is trimmed so that padded values still match RoleName.
    role = role.trim();

    Connection         conn = null;
    PreparedStatement  stmt = null;
    ResultSet            rs = null;

    try
    {
      conn = Datastore.getConnection();
      stmt = conn.prepareStatement("SELECT FunctionalPrivilegeID, Permission FROM RBAFunctionalPrivileges WHERE RoleName = ?");
      stmt.setString(1, role);
      rs = stmt.executeQuery();

      while(rs.next())
      {
        cur.insertAfter(rs.getString(1), rs.getString(2));
      }
    }
    catch(SQLException sqlex)
    {
      // Determine if connection failed because it had gone stale,
      // and if so, open a new connection.
      conn = Datastore.handleSQLException( conn, sqlex );
      throw sqlex;
    }
    finally
    {
      if(  rs   != null ) SQLWrappers.close(rs);
      if(  stmt != null ) SQLWrappers.close(stmt);
      if( conn != null )
      {
        Datastore.releaseConnection(conn);
      }
      cur.destroy();
    }
    return roles;
  }

  /**
   *  getDLSProfGrpCriteria
   *
   *  This method executes a query and retrieves all of the DLS profile group
   *  criteria of the given rule from the database.
   *
   */
  public static IData getDLSProfGrpCriteria(String ruleID) throws SQLException
  {
    IData roles = IDataFactory.create(3);
    IDataCursor cur = roles.getCursor();

    Connection         conn = null;
    PreparedStatement  stmt = null;
    ResultSet            rs = null;

    try
    {
      conn = Datastore.getConnection();
      stmt = conn.prepareStatement("SELECT DLSProfileGroupCriteriaID, GroupID FROM DLSProfileGroupCriteria WHERE DLSRuleID = ?");
      stmt.setString(1, ruleID);
      rs = stmt.executeQuery();

      while(rs.next())
      {
        // Entries are keyed by criteria ID with the group ID as the value.
        cur.insertAfter(rs.getString(1), rs.getString(2));
      }
    }
    catch(SQLException sqlex)
    {
      // Determine if connection failed because it had gone stale,
      // and if so, open a new connection.
      conn = Datastore.handleSQLException( conn, sqlex );
      throw sqlex;
    }
    finally
    {
      if(  rs   !=  null ) SQLWrappers.close(rs);
      if(  stmt != null ) SQLWrappers.close(stmt);
      if( conn != null )
      {
        Datastore.releaseConnection(conn);
      }
      cur.destroy();
    }
    return roles;
  }

  /**
   *  getDLSPartnerCriteria
   *
   *  This method executes a query and retrieves all of the DLS partner criteria
   *  of the given rule from the database.
   *
   */
  public static IData getDLSPartnerCriteria(String ruleID) throws SQLException
  {
    IData roles = IDataFactory.create(3);
    IDataCursor cur = roles.getCursor();

    Connection         conn = null;
    PreparedStatement  stmt = null;
    ResultSet            rs = null;

    try
    {
      conn = Datastore.getConnection();
      stmt = conn.prepareStatement("SELECT DLSPartnerCriteriaID, PartnerID FROM DLSPartnerCriteria WHERE DLSRuleID = ?");
      stmt.setString(1, ruleID);
      rs = stmt.executeQuery();

      while(rs.next())
      {
        // Entries are keyed by criteria ID with the partner ID as the value. dlsToDB() writes them
        // back in the same shape.
        cur.insertAfter(rs.getString(1), rs.getString(2));
      }
    }
    catch(SQLException sqlex)
    {
      // Determine if connection failed because it had gone stale,
      // and if so, open a new connection.
      conn = Datastore.handleSQLException( conn, sqlex );
      throw sqlex;
    }
    finally
    {
      if(  rs   != null ) SQLWrappers.close(rs);
      if(  stmt != null ) SQLWrappers.close(stmt);
      if( conn != null )
      {
        Datastore.releaseConnection(conn);
      }
      cur.destroy();
    }
    return roles;
  }
}
