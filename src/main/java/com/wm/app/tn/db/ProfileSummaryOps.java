package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers that read partner profile summaries from the datastore; the two-argument forms
 * take a caller's connection and never release it.
 */
public class ProfileSummaryOps {

	
	/**
	 * Returns a Vector of ProfileSummary objects representing trading networks partner profiles.
	 */
	public static Vector getProfileSummaries(boolean deleted, boolean sorted) throws java.sql.SQLException, ProfileStoreException {
		Connection conn = null;
		Vector vec = null;

		try {
			conn = Datastore.getConnection();
			vec = getProfileSummaries(conn, deleted, sorted);
		}
		catch (java.sql.SQLException sqlex) {
			// The connection is passed through handleSQLException before release, and the returned
			// value replaces it, so the finally block releases whatever that call hands back.
			conn = Datastore.handleSQLException(conn, sqlex);
			// do not shield callers from these types of errors
			throw sqlex;
		}
		finally {
			if (conn != null)
				Datastore.releaseConnection(conn);
		}

		return vec;
	}
	

	/**
	 * Returns a Vector of ProfileSummary objects representing trading networks partner profiles.
	 */
	public static Vector getProfileSummaries(Connection conn, boolean deleted, boolean sorted) throws SQLException, ProfileStoreException {
		
		Vector summaries = new Vector();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int sortType = 0;
		
		// Sorting needs both the tn.sort.idType property and a matching external ID type; when
		// getSortingIDType returns -1 the unsorted query is used instead.
		if(sorted) {
			sortType = getSortingIDType();
			if(sortType == -1)
				sorted = false;
		}
		
		if(sorted) {
			// Parameter 1 of the sorted query is always true and parameter 2 carries the deleted
			// flag, so the bind order here must match the SQL under this key and its .ora variant.
			String sqlKey = "pro.select.summaries.extid";
	    	// Oracle requires special SQL
	    	if (Datastore.DBTYPE == Datastore.DBTYPE_ORA)
	    		sqlKey += ".ora";
	    	stmt = SQLStatements.prepareStatement(conn, sqlKey);
	    	SQLWrappers.setBoolean(stmt, 1, true);
	    	SQLWrappers.setBoolean(stmt, 2, deleted);
	    	stmt.setInt(3, sortType );
		} else {
			stmt = SQLStatements.prepareStatement(conn, "pro.select.summaries");
	    	SQLWrappers.setBoolean(stmt, 1, deleted);
		}

    	// On an exception from here on, the statement and result set are not released by this
    	// method, because there is no finally block.
    	rs = stmt.executeQuery();
    	
		// The groups query runs on this same connection while rs is still open, so the connection
		// must allow two open statements.
		summaries = summariesFromResultSet(conn, rs); 
		rs.close();
		SQLStatements.releaseStatement(stmt);
		return summaries;
	}
	
	/**
	 * returns count of existing trading network partner profiles
	 * 
	 */
	public static int getProfileCount() {
		
		SystemLog2.log(8,"PIE-22436: Counting existing profiles ");
		int profCount = 0;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "pro.count.pIds.by.delstatus");
			SQLWrappers.setBoolean(stmt, 1, false);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				profCount = rs.getInt(1);
			}
			// The stored count is reduced by 3, so a count query returning 10 yields 7; with no
			// row or on an SQLException the result is -3.
			profCount = profCount - 3;
		} catch (java.sql.SQLException sqlex) {
			// The exception is logged through handleSQLException and swallowed, so callers cannot
			// tell a failure from a small count.
			conn = Datastore.handleSQLException(conn, sqlex);
		}
		finally {
			if (rs != null)
			{
				SQLWrappers.close(rs);
			}
			if(stmt != null) 
			{
				SQLStatements.releaseStatement(stmt);
			}

			if(conn != null) {
				Datastore.releaseConnection(conn);
			}
		}
		SystemLog2.log(8,"PIE-22436: Done Counting existing profiles ");
		return profCount;
	}


	/**
	 * Returns a Vector of ProfileSummary objects representing all trading networks partner profiles.
	 */
	public static Vector getAllProfileSummaries() throws java.sql.SQLException, ProfileStoreException {
		// The no-argument form includes deleted profiles.
		return getAllProfileSummaries(true);
	}
	
	/**
	 * Returns a Vector of ProfileSummary objects representing all trading networks partner profiles.
	 */
	public static Vector getAllProfileSummaries(boolean includeDeletedProfiles) throws java.sql.SQLException, ProfileStoreException {
		
		Vector summaries = new Vector();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = Datastore.getConnection();
			if(includeDeletedProfiles) {
				stmt = SQLStatements.prepareStatement(conn, "pro.select.all.summaries");
			}else{
				stmt = SQLStatements.prepareStatement(conn, "pro.select.all.active.summaries");
			}
			rs = stmt.executeQuery();
			summaries = summariesFromResultSet(conn, rs);
		}
		catch (java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}
		finally {
			if (rs != null)
				SQLWrappers.close(rs);
			
			if(stmt != null)
				SQLStatements.releaseStatement(stmt);
			
			if(conn != null)
				Datastore.releaseConnection(conn);
		}
		return summaries;
	}

	/**
	 * returns a ProfileSummary object for the specified partnerID
	 * 
	 */
	public static ProfileSummary getProfileSummary(String partnerID) throws java.sql.SQLException {
		Connection conn = null;
		ProfileSummary summary = null;

		try {
			conn = Datastore.getConnection();
			summary = getProfileSummary(conn, partnerID);
		}
		catch (java.sql.SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			/* do not shield callers from these types of errors */
			throw sqlex;
		}
		finally {
			if(conn != null) {
				Datastore.releaseConnection(conn);
			}
		}

		return summary;
	}

	/**
	 * returns a ProfileSummary object for the specified partnerID, using the existing connection
	 * 
	 */
	public static ProfileSummary getProfileSummary(Connection conn, String partnerID) throws java.sql.SQLException {
		Vector summaries = new Vector();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProfileSummary summary = null;

		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.select.summary");
			SQLWrappers.setString(stmt, 1, partnerID);
			rs = stmt.executeQuery();
			// No matching row leaves summary null, and no group lookup is done.
			if(rs.next()) {
				summary = summaryFromRow(rs);
				// also add the groups of which this profile is a member	
				summary.setProfileGroups(ProfileGroupOps.getProfileGroups(conn, partnerID));
			}
		}
		finally {
			if(rs != null) {
				rs.close();
			}
			if(stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
		}
		return summary;
	}


	/**
	 * Prepares the query for the deleted flags of the profiles with the given corp name and unit;
	 * a null or blank corpUnit is routed to the null-unit query.
	 */
	private static PreparedStatement prepareDeletedQuery(Connection conn, String corpName, String corpUnit)
		throws java.sql.SQLException {
		PreparedStatement stmt;
		if (corpUnit == null || corpUnit.trim().isEmpty()) {
			stmt = SQLStatements.prepareStatement(conn, "deleted.corpName.corpUnitIsNull");
			SQLWrappers.setString(stmt, 1, corpName);
		} else {
			stmt = SQLStatements.prepareStatement(conn, "deleted.corpName.corpUnit");
			SQLWrappers.setString(stmt, 1, corpName);
			SQLWrappers.setString(stmt, 2, corpUnit);
		}
		return stmt;
	}

	/**
	 * return a boolean value indicating whether or not the profile with the display name of the 
	 * "corpName" and "corpUnit" specified has been deleted.
	 * 
	 */
	public static boolean isProfileDeletedByCorpNameAndUnit(String corpName, String corpUnit) {
		
		int deleted = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			stmt = prepareDeletedQuery(conn, corpName, corpUnit);
			rs = stmt.executeQuery();
			if(rs.next()) {
				// Only a stored value of exactly 1 counts as deleted; any other value, no row, or
				// a swallowed SQLException gives false.
				deleted = rs.getInt(1);
			}
		}
		catch (java.sql.SQLException e) {
			Datastore.handleSQLException(conn, e);
		}
		finally {
			if (rs != null)
				SQLWrappers.close(rs);
			
			if(stmt != null)
			SQLStatements.releaseStatement(stmt);
			
			if(conn != null)
				Datastore.releaseConnection(conn);
		}

		if(deleted == 1)
			return true;
		else
			return false;
		
	} // isProfileDeletedByCorpNameAndUnit()


	/**
	* Returns a Boolean value indicating whether the given corpName and corpUnit combination is
	* not already used by a profile that is not deleted.
	* 
	* @param corpName the corp name to be checked
	* @param corpUnit the corp unit to be checked
	* 
	* @return true if the given corpName and corpUnit combination is unique; false otherwise
	*/
	public static boolean isDisplayNameUnique(String corpName, String corpUnit) {
		
		// Despite its name, this holds the deleted flag of a profile with the same corp name and
		// unit.
		int deleted = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			conn = Datastore.getConnection();
			stmt = prepareDeletedQuery(conn, corpName, corpUnit);
			rs = stmt.executeQuery();

			while(rs.next()) {
				deleted = rs.getInt(1);
				// Every matching row is checked: if any matching profile is not deleted the name
				// is taken; no row, only deleted rows, or an SQLException all report unique.
				if(deleted == 0) {
					return false;
				}
			}
		}
		catch (java.sql.SQLException e) {
			Datastore.handleSQLException(conn, e);
		}
		finally {
			if (rs != null)
				SQLWrappers.close(rs);
			
			if(stmt != null)
				SQLStatements.releaseStatement(stmt);
			
			if(conn != null) 
				Datastore.releaseConnection(conn);
		}

		return true;
	}


	/* constructs a Vector of ProfileSummary objects using the specified ResultSet,
	 * attaching the profile groups of each partner
	 */
		private static Vector summariesFromResultSet(Connection conn, ResultSet rsSummaries) throws SQLException {
			PreparedStatement stmt = null;
			HashMap groups = null;
			ResultSet rsGroups = null;
			ArrayList list = null;
			
			try {
				// All partner-to-group rows are loaded once into a map keyed by partner ID instead
				// of one group query per summary.
				stmt = SQLStatements.prepareStatement(conn, "select.partner.prof.groups");
				rsGroups = stmt.executeQuery();
				groups = new HashMap();
				
				String pid = null;
				String prior_pid = null;
				while(rsGroups.next()) {
					// A null partner ID here would throw NullPointerException on equals.
					pid = rsGroups.getString(1); 
					// Rows for one partner must arrive consecutively; if a partner's rows were
					// split, its later run would replace the earlier list in the map.
					if(pid.equals(prior_pid)) {
						list.add(rsGroups.getString(2));
					}else{
						list = new ArrayList();
						list.add(rsGroups.getString(2));
						prior_pid = pid;
					}
					groups.put(pid, list);
				}
			}
			catch (java.sql.SQLException sqlex) {
				conn = Datastore.handleSQLException(conn, sqlex);
				// do not shield caller from this type of error
				throw sqlex;
			}
			finally {
				if(rsGroups != null)
					SQLWrappers.close(rsGroups);
				if(stmt != null)
					SQLStatements.releaseStatement(stmt);
			}
			
			Vector summaries = new Vector();
			ProfileSummary summ = null;

			// rsSummaries is read to the end but not closed here; the caller owns it.
			while(rsSummaries.next()) {
				summ = summaryFromRow(rsSummaries);
				list = (ArrayList) groups.get(summ.getProfileID()); 
				// Partners with no group rows keep whatever group value ProfileSummary starts
				// with.
				if(list != null) {
					String[] array = new String[list.size()];
					list.toArray(array);
					summ.setProfileGroups(array);
				}
				summaries.add(summ);
			}
			return summaries;
		}


	/* constructs a Vector of ProfileSummary objects using the specified ResultSet,
	 * attaching the profile groups of each partner read over a new connection
	 */
	private static Vector summariesFromResultSet(ResultSet rsSummaries) throws SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;
		HashMap groups = null;
		ResultSet rsGroups = null;
		ArrayList list = null;

 		// This variant borrows and releases its own connection just for the group lookup.
 		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "select.partner.prof.groups");
			rsGroups = stmt.executeQuery();
			groups = new HashMap();
			
			String pid = null;
			String prior_pid = null;
			while(rsGroups.next()) {
				pid = rsGroups.getString(1); 
				if(pid.equals(prior_pid)) {
					list.add(rsGroups.getString(2));
				}else{
					list = new ArrayList();
					list.add(rsGroups.getString(2));
					prior_pid = pid;
				}
				groups.put(pid, list);
			}
		}
		catch (java.sql.SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			// do not shield caller from this type of error
			throw sqlex;
		}
		finally {
			if(rsGroups != null) {
				rsGroups.close();
			}
			// releaseStatement and releaseConnection are called without null checks, so they run
			// even if getConnection or prepareStatement failed.
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		
		Vector summaries = new Vector();
		ProfileSummary summ = null;

		while(rsSummaries.next()) {
			summ = summaryFromRow(rsSummaries);
			list = (ArrayList) groups.get(summ.getProfileID()); 
			if(list != null) {
				String[] array = new String[list.size()];
				list.toArray(array);
				summ.setProfileGroups(array);
			}
			summaries.add(summ);
		}
		
		return summaries;
	}


	/* constructs a ProfileSummary object using the "current row" upon which the ResultSet is
	 * currently positioned
	 */
	 private static ProfileSummary summaryFromRow(ResultSet rs) throws SQLException {

	 	// Column positions 1 to 16 must match the select list of every summaries query that feeds
	 	// this method.
	 	String type;
		String partnerId = rs.getString(1);
		ProfileSummary ps = new ProfileSummary();

		ps.setProfileID(partnerId);

		ps.setCorporationName(rs.getString(2));
		ps.setOrgUnitName(rs.getString(3));

		type = rs.getString(4);
		// The type column is trimmed, which removes padding a fixed-width column may return.
		ps.setType(type == null? null :type.trim());

		ps.setSelf(SQLWrappers.getBoolean(rs, 5));

		ps.setStatus(rs.getString(6));
		ps.setRemoteStatus(rs.getString(7));
		ps.setPreferredProtocol(ProfileOps.dbProtocolToUserProtocol(rs.getString(8)));
		ps.setPollingProtocol(ProfileOps.dbProtocolToUserProtocol(rs.getString(9)));
		ps.setTNVersion(rs.getString(10));
		ps.setDeleted(SQLWrappers.getBoolean(rs, 11));

		ps.setDeliveryWait(rs.getInt(12));
		ps.setDeliveryRetries(rs.getShort(13));
		ps.setRetryFactor(rs.getInt(14));
		ps.setRoutingOffStatus(SQLWrappers.getBoolean(rs,15));

		ps.setSubstatus(rs.getString(16));
	    return ps;
		
	 }// summaryFromRow()
	 
	 public static byte[] getPartnerBinary(Connection conn, String partnerID, int binaryType) throws java.sql.SQLException, ProfileStoreException {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Contact cont = null;
			try {
				stmt = SQLStatements.prepareStatement(conn, "pro.select.binary");
				SQLWrappers.setString(stmt, 1, partnerID);
				// The binary type is bound as its decimal string, so 3 is sent as "3".
				stmt.setString(2,"" + binaryType);
				rs = stmt.executeQuery();
				// Only the first matching row is used; null is returned when none exists.
				if(rs.next()) {
					return rs.getBytes(1);
				}
				return null;
			}finally {
				if(rs!=null) {
					rs.close();
				}
				if(stmt!=null) {
					SQLStatements.releaseStatement(stmt);
				}
			}	 

		}
	 
		public static Hashtable getLogos() throws SQLException, LookupStoreException {
			return null;

		}
     /*
      * This method returns the sorting type - specified as property 'tn.sort.idType', else returns -1
      */
	 public static int getSortingIDType() throws ProfileStoreException {
		 Integer sortID = null;
		 
		 // Without the system property the result is -1 and no lookup is made.
		 String idtype = System.getProperty("tn.sort.idType");
		 if(idtype == null)
			 return -1;
		 
		 Hashtable types = null;
		 try {
			 types = LookupStore.getExternalIDTypes();
			}catch(LookupStoreException e) {
				// A lookup failure is rethrown as ProfileStoreException with the original as
				// cause.
				throw new ProfileStoreException(e.getLocalizedMessage(), e);
		}
		if(types != null) {
			// The property value is the key into the external ID type table; an unknown name also
			// yields -1.
			sortID = (Integer)types.get(idtype);
		}
		
		if(sortID != null) {
			return sortID.intValue();
		}else{
			return -1;
		}
	 }

}
