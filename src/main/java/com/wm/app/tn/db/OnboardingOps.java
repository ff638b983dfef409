package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.repo.RepositoryException;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.onboarding.Invite;
import com.wm.app.tn.onboarding.InviteSchedule;
import com.wm.app.tn.onboarding.OnboardingException;
import com.wm.app.tn.onboarding.Template;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnboardingOps
{ 
	
	/**
	 * <P>Adds a single Invite to the RDBMS database.  First, the name is checked
	 * for duplicates.  Then the record for the Invite itself is added, followed by
	 * the records for its templates and its partners.  All of these operations are
	 * done in a single transaction.
	 *
	 * @param invite the Invite being added
	 * @returns the ID of the added Invite.
	 */
	public static String addInvite(Invite invite)
		throws SQLException, OnboardingException
	{
		//use a dedicated connection so we can turn-off auto commit mode
		Connection conn = Datastore.getConnection();
		boolean priorAC = conn.getAutoCommit();
		conn.setAutoCommit(false);

		try
		{
		    // Check for duplicate invite name
			checkDuplicateInvite(conn, invite.getInviteName().trim(), null);
			// The invite row is inserted before its template and partner rows, and all of them
			// share one transaction. Any failure rolls back the whole invite.
			insertInvite(conn, invite);
			insertInviteTemplates(conn, invite);
			insertInvitePartners(conn, invite);
			conn.commit();
		}
		catch (SQLException sqlex)
		{
			// The rollback comes before handleSQLException, because that call may replace conn.
			// The same rollback-then-handle order is used in every transactional method here.
			conn.rollback();
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		catch (IOException ioe)
		{
			conn.rollback();
			String message =
				SystemLog2.serverFormat(3, 4456,
								       invite.getInviteId(), invite.getInviteName());
			throw new OnboardingException(message, ioe);
		}
		catch (OnboardingException obe)
		{
			// OnboardingException, raised for a duplicate name, is rethrown without a rollback.
			// Nothing has been written yet at that point, and releasing the connection ends the
			// transaction.
			throw obe;
		}
		finally
		{
			if (conn != null)
			{
				// The caller-visible auto-commit mode is restored before the pooled connection
				// goes back, so later users see the mode it had.
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}

		return invite.getInviteId();
	}

	public static String getSubStatus(String partnerID) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String status = null;
		
		try
		{
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "onboarding.substatus.select");
			stmt.setString(1, partnerID);
			rs = stmt.executeQuery();

			SQLWrappers.setString(stmt, 1, partnerID);
			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				status = rs.getString(1);
			}
		}
		catch (SQLException sqlex)
		{
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null)
			{
				Datastore.releaseConnection(conn);
			}
		}
		return status;
	}
	
	/**
	 * <P>Updates the invitation-sent flag of a single Invite in the RDBMS database.
	 * The update is done in a single transaction.
	 *
	 * @param invite the Invite being updated
	 * @returns the ID of the updated Invite.
	 */
	public static String updateInvitationSent(Invite invite)
		throws SQLException, OnboardingException
	{
		//use a dedicated connection so we can turn-off auto commit mode
		Connection conn = Datastore.getConnection();
		boolean priorAC = conn.getAutoCommit();
		conn.setAutoCommit(false);

		try
		{
			updateInvitationSent(conn, invite);
			conn.commit();
		}
		catch (SQLException sqlex)
		{
			conn.rollback();
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		catch (IOException ioe)
		{
			conn.rollback();
			String message =
				SystemLog2.serverFormat(3, 4456,
								       invite.getInviteId(), invite.getInviteName());
			throw new OnboardingException(message, ioe);
		}
		finally
		{
			if (conn != null)
			{
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}

		return invite.getInviteId();
	}
	
	/**
	 * <P>Retrieves information about an Invite by a unique identifier assigned
	 * by the system.</P>
	 *
	 * @param inviteId system-assigned unique identifier of the Invite to be found
	 * @return the Invite, or null if none is found
	 * @throws SQLException when persistent storage access produces an error
	 */
	public static Invite getInvite(String inviteId)
		throws SQLException, OnboardingException
	{
		return getInvite(inviteId, null);
	}

	
	/**
	 * <P>Retrieves information about an Invite by Partner.
	 *
	 * @param partnerID unique identifier of the Partner
	 * @return the Invite, or null if none is found
	 * @throws SQLException when persistent storage access produces an error
	 */
	public static Invite getInviteByPartner(String partnerID)
		throws SQLException, OnboardingException
	{
		return getInvite(null, partnerID);
	}
	
	/**
	 * <P>Retrieves information about an Invite either by its unique identifier
	 * or, if that is null, by Partner.</P>
	 *
	 * @param inviteId system-assigned unique identifier of the Invite to be found
	 * @param partnerID unique identifier of the Partner, used when inviteId is null
	 * @return the Invite, or null if none is found
	 * @throws SQLException when persistent storage access produces an error
	 */
	private static Invite getInvite(String inviteId, String partnerID)
		throws SQLException, OnboardingException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		Invite invite = null;

		try 
		{
			conn = Datastore.getConnection();
			// inviteId takes priority. partnerID is consulted only when inviteId is null.
			if (inviteId != null)
			{
				stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.select");
				stmt.setString(1, inviteId);
			}
			else
			{
				if (partnerID != null)
				{
					stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.selectbypartner");
					stmt.setString(1, partnerID);
				}
			}
			rs = stmt.executeQuery();
			if (rs.next())
			{
				invite = new Invite();
				// The select by partner does not return the ID: it is found by the invite's name,
				// which is unique.
				if (inviteId == null)
				{
					PreparedStatement idStmt = SQLStatements.prepareStatement(conn, "onboarding.invite.selectbyname");
					try
					{
						SQLWrappers.setString(idStmt, 1, rs.getString(1));
						ResultSet idRs = idStmt.executeQuery();
						if (idRs.next()) inviteId = idRs.getString(1);
						idRs.close();
					}
					finally
					{
						SQLStatements.releaseStatement(idStmt);
					}
				}
				invite.setInviteId(inviteId);
				invite.setInviteName(rs.getString(1));
				invite.setDescription(rs.getString(2));
				invite.setEmailFrom(rs.getString(3));
				invite.setSubject(rs.getString(4));
				invite.setInviteText(rs.getString(5));
				invite.setStatus(rs.getString(6));
                invite.setSendDate(SQLWrappers.getTimestamp(rs, 7));
                invite.setExpiryDate(SQLWrappers.getTimestamp(rs, 8));
                invite.setAlertDate(SQLWrappers.getTimestamp(rs, 9));
                // Stored as BLOB
				byte[] scheduleBytes = rs.getBytes(10);
				// The schedule column may be null, and decoding may yield null. In either case the
				// invite is returned without schedule data rather than with an empty schedule.
				if(scheduleBytes != null){
					IData d = IDataCodingUtil.binDecode(scheduleBytes);
					if(d != null) {
						InviteSchedule ds = new InviteSchedule();
						ds.setIData(d);
						invite.setScheduleData(ds);
					}
				}
				Timestamp lastSent = rs.getTimestamp(11);
				if(lastSent != null){
					invite.setLastSent(lastSent.toString());
				}
				// Columns 12 to 14 of the select are skipped here; only the two flags at 15 and 16
				// are read.
				invite.setIsInvitationSent(SQLWrappers.getBoolean(rs, 15));
				invite.setIsReminderSet(SQLWrappers.getBoolean(rs, 16));
				// Partners and templates are read on the same connection before it is released in
				// the finally block.
				invite.setPartners(getInvitePartners(conn, inviteId));
				invite.setTemplates(getInviteTemplates(conn, inviteId));	
			}
			
		}
		catch (SQLException sqlex)
		{
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		catch (IOException e)
		{
			String message = SystemLog2.serverFormat(
					3,
					4458, inviteId,
					null);
			throw new OnboardingException(message, e);
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null)
			{
				Datastore.releaseConnection(conn);
			}
		}

		return invite;
	}

	public static void updateInvite(Invite invite) throws SQLException,
			OnboardingException
	{
		// use a dedicated connection so we can turn-off auto commit mode
		Connection conn = Datastore.getConnection();
		boolean priorAC = conn.getAutoCommit();
		conn.setAutoCommit(false);

		try
		{
			// Make sure we don't try to rename an item to another item's
			// name
			checkDuplicateInvite(conn, invite.getInviteName().trim(),
					invite.getInviteId());

			updateInvite(conn, invite);
			// Templates and partners are replaced wholesale: every existing row for the invite is
			// deleted and the current set is re-inserted.
			updateInviteTemplates(conn, invite);
			updateInvitePartners(conn, invite);

			conn.commit();
		} catch (SQLException sqlex)
		{
			conn.rollback();
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} catch (IOException ioe)
		{
			conn.rollback();
			String message = SystemLog2
					.serverFormat(3,
							4457,
							invite.getInviteId(), invite.getInviteName());
			throw new OnboardingException(message, ioe);
		} finally
		{
			if (conn != null)
			{
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * <P>Deletes an Invite, together with its templates and partners, from the
	 * system by a unique identifier assigned by the system.</P>
	 *
	 * @param inviteId system-assigned unique identifier of the Invite to be deleted
	 * @return true if exactly one Invite was deleted
	 * @throws SQLException when persistent storage access produces an error
	 */
	public static boolean deleteInvite(String inviteId) throws SQLException
	{
		// use a dedicated connection so we can turn-off auto commit mode
		Connection conn = Datastore.getConnection();

		int deleteCount = 0;
		boolean priorAC = conn.getAutoCommit();
		conn.setAutoCommit(false);

		try
		{
			// Child rows are deleted before the invite row, so the parent row is removed last.
			deleteInviteTemplates(conn, inviteId);
			deleteInvitePartners(conn, inviteId);
			deleteCount = deleteInvite(conn, inviteId);
			conn.commit();
		}
		catch (SQLException sqlex)
		{
			conn.rollback();
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally
		{
			if (conn != null)
			{
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}

		// Returns true only when exactly one invite row was removed. Zero means the ID was not
		// found. Child deletions are committed even when the count is zero.
		return deleteCount == 1;
	}

	public static IData[] getTemplates() throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		List<IData> templates = new ArrayList<IData>();

		try
		{
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "onboarding.template.selectall");
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				IData template = IDataFactory.create();
				ValuesEmulator.put(template, "id", rs.getString(1));
				ValuesEmulator.put(template, "name", rs.getString(2));
				templates.add(template);
			}
		}
		catch (SQLException e)
		{
			Datastore.handleSQLException(conn, e);
			throw e;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null)
			{
				Datastore.releaseConnection(conn);
			}
		}

		return templates.toArray(new IData[]{});
	}

	/**
	 * <P>Inserts a new Invite into the RDBMS database.  This is a private
	 * utility method; it assumes that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param invite - the Invite object containing the information for the record
	 */
	private static void insertInvite(Connection conn, Invite invite)
		throws SQLException, IOException
	{
		PreparedStatement stmt = null;	
		try
		{
			String inviteId = invite.getInviteId();
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.insert");
			stmt.clearParameters();

			// Parameter order must match the "onboarding.invite.insert" SQL: 17 values. The
			// last-sent time is null for a new invite, and created and modified both get the same
			// current time.
			SQLWrappers.setCharString(stmt, 1, inviteId);
			// The name and description are cut to the lengths configured under these property
			// keys.
			SQLWrappers.setChoppedString(stmt, 2, invite.getInviteName(),
					"ArchivalService.ServiceName");
			SQLWrappers.setChoppedString(stmt, 3, invite.getDescription(),
					"ArchivalService.ServiceDescription");
			SQLWrappers.setString(stmt, 4, invite.getEmailFrom());
			SQLWrappers.setString(stmt, 5, invite.getSubject());
			SQLWrappers.setString(stmt, 6, invite.getInviteText());
			SQLWrappers.setString(stmt, 7, invite.getStatus());
			SQLWrappers.setTimestamp(stmt, 8, getTimeStamp(invite.getSendDate()));
			SQLWrappers.setTimestamp(stmt, 9, getTimeStamp(invite.getExpiryDate()));
			SQLWrappers.setTimestamp(stmt, 10, getTimeStamp(invite.getAlertDate()));
			InviteSchedule sched = invite.getScheduleData();
			// A null schedule is stored as a null column, which getInvite reads back as no
			// schedule.
			SQLWrappers.setBytes(stmt, 11, sched == null ? null : sched.getIData());
			SQLWrappers.setTimestamp(stmt, 12, null);
			Timestamp currentTime = new Timestamp(new java.util.Date(System.currentTimeMillis()).getTime());
			SQLWrappers.setTimestamp(stmt, 13, currentTime);
			SQLWrappers.setTimestamp(stmt, 14, currentTime);
			// The creating user is stored, or null when no current user can be found.
			SQLWrappers.setString(stmt, 15, getB2BUser());
			SQLWrappers.setBoolean(stmt, 16, invite.getIsInvitationSent());
			SQLWrappers.setBoolean(stmt, 17, invite.getIsReminderSet());

			stmt.executeUpdate();
		}
		finally 
		{
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Inserts a new Invite Partners into the RDBMS database.  This is a private
	 * utility method; it assumes that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param invite - the Invite object containing the information for the record
	 */
	private static void insertInvitePartners(Connection conn, Invite invite)
		throws SQLException
	{
		PreparedStatement stmt = null;
		String inviteId = invite.getInviteId();
		IData partners = invite.getPartners();
		IDataCursor cur = null;
		try
		{
			// A null or empty partners document inserts nothing. Each key of the document becomes
			// one partner row; values are ignored.
			if (partners != null)
				cur = partners.getCursor();
			if ((cur != null) && (cur.first()))
			{
				do
				{
					// A statement is prepared for every key and released once its row is
					// inserted.
					stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.partner.insert");
					stmt.clearParameters();

					SQLWrappers.setCharString(stmt, 1, inviteId);
					SQLWrappers.setCharString(stmt, 2, cur.getKey());

					stmt.executeUpdate();
					SQLStatements.releaseStatement(stmt);
					stmt = null;
				}
				while (cur.next());
			}
		}
		finally 
		{
			if (cur != null)
				cur.destroy();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Inserts a new Invite Templates into the RDBMS database.  This is a private
	 * utility method; it assumes that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param invite - the Invite object containing the information for the record
	 */
	private static void insertInviteTemplates(Connection conn, Invite invite)
		throws SQLException
	{
		PreparedStatement stmt = null;
		String inviteId = invite.getInviteId();
		IData templates = invite.getTemplates();
		IDataCursor cur = null;
		try
		{
			// Same rule as for partners: each template key becomes one row, and a null or empty
			// document inserts nothing.
			if (templates != null)
				cur = templates.getCursor();
			if ((cur != null) && (cur.first()))
			{
				do
				{
					stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.template.insert");
					stmt.clearParameters();

					SQLWrappers.setCharString(stmt, 1, inviteId);
					SQLWrappers.setCharString(stmt, 2, cur.getKey());

					stmt.executeUpdate();
					SQLStatements.releaseStatement(stmt);
					stmt = null;
				}
				while (cur.next());
			}
		}
		finally 
		{
			if (cur != null)
				cur.destroy();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Retrieves Invite Partners from the RDBMS database.  This is a private
	 * utility method.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param inviteId - the ID of the Invite whose partners are read
	 */
	private static IData getInvitePartners(Connection conn, String inviteId)
		throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Invite invite = null;
		// The result is keyed by column 1 and holds column 2 as its value. This matches
		// insertInvitePartners, which writes keys, and yields an empty document when no rows
		// exist.
		IData partners = IDataFactory.create();
		IDataCursor cur = partners.getCursor();

		try 
		{
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.partner.select");
			stmt.setString(1, inviteId);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				invite = new Invite();
				// Read in values
				cur.insertAfter(rs.getString(1), rs.getString(2));
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if (cur != null)
				cur.destroy();
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
		}
		return partners;
	}

	/**
	 * <P>Retrieves Invite Templates from the RDBMS database.  This is a private
	 * utility method.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param inviteId - the ID of the Invite whose templates are read
	 */
	private static IData getInviteTemplates(Connection conn, String inviteId)
		throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Invite invite = null;
		// The result keys are template IDs from column 1. An empty document is returned when no
		// rows exist.
		IData templates = IDataFactory.create();
		IDataCursor cur = templates.getCursor();

		try 
		{
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.template.select");
			stmt.setString(1, inviteId);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				invite = new Invite();
				// Read in values
				cur.insertAfter(rs.getString(1), rs.getString(2));
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if (cur != null)
				cur.destroy();
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
		}
		return templates;
	}

	/**
	 * <P>Updates a single Invite in the RDBMS database.  This is a private
	 * utility method; it assumes that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param invite - the Invite object containing the information for the record
	 */
	private static void updateInvite(Connection conn, Invite invite)
		throws SQLException, IOException
	{
		PreparedStatement stmt = null;
		try
		{
			String inviteId = invite.getInviteId();
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.update");
			stmt.clearParameters();

			// The update sets 13 columns plus the ID in position 14 for the WHERE clause. Creation
			// time and creating user are not touched; only the modified time is refreshed.
			SQLWrappers.setChoppedString(stmt, 1, invite.getInviteName(),
					"ArchivalService.ServiceName");
			SQLWrappers.setChoppedString(stmt, 2, invite.getDescription(),
					"ArchivalService.ServiceDescription");
			SQLWrappers.setString(stmt, 3, invite.getEmailFrom());
			SQLWrappers.setString(stmt, 4, invite.getSubject());
			SQLWrappers.setString(stmt, 5, invite.getInviteText());
			SQLWrappers.setString(stmt, 6, invite.getStatus());
			SQLWrappers.setTimestamp(stmt, 7,
					getTimeStamp(invite.getSendDate()));
			SQLWrappers.setTimestamp(stmt, 8,
					getTimeStamp(invite.getExpiryDate()));
			SQLWrappers.setTimestamp(stmt, 9,
					getTimeStamp(invite.getAlertDate()));
			InviteSchedule sched = invite.getScheduleData();
			SQLWrappers.setBytes(stmt, 10,
					sched == null ? null : sched.getIData());		
			Timestamp currentTime = new Timestamp(new java.util.Date(
					System.currentTimeMillis()).getTime());
			SQLWrappers.setTimestamp(stmt, 11, currentTime);
			SQLWrappers.setBoolean(stmt, 12, invite.getIsInvitationSent());
			SQLWrappers.setBoolean(stmt, 13, invite.getIsReminderSet());
			SQLWrappers.setCharString(stmt, 14, inviteId);
			stmt.executeUpdate();
		} finally
		{
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Updates the invitation-sent flag of a single Invite in the RDBMS database.
	 * This is a private utility method; it assumes that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param invite - the Invite object containing the information for the record
	 */
	private static void updateInvitationSent(Connection conn, Invite invite)
		throws SQLException, IOException
	{
		PreparedStatement stmt = null;
		try
		{
			String inviteId = invite.getInviteId();
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.invitationsent.update");
			stmt.clearParameters();

			// Only the invitation-sent flag changes; every other column is left as it is.
			SQLWrappers.setBoolean(stmt, 1, invite.getIsInvitationSent());
			SQLWrappers.setCharString(stmt, 2, inviteId);
			stmt.executeUpdate();
		} finally
		{
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Updates the Partners of a single Invite in the RDBMS database.  This is a private
	 * utility method; it assumes that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param invite - the Invite object containing the information for the record
	 */
	private static void updateInvitePartners(Connection conn, Invite invite)
		throws SQLException
	{
		// First, delete any records that might exist in the partner table for this ID
		deleteInvitePartners(conn, invite.getInviteId());
		// Now insert the current list of partners
		insertInvitePartners(conn, invite);
	}

	/**
	 * <P>Updates the Templates of a single Invite in the RDBMS database.  This is a private
	 * utility method; it assumes that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param invite - the Invite object containing the information for the record
	 */
	private static void updateInviteTemplates(Connection conn, Invite invite)
		throws SQLException
	{
		// First, delete any records that might exist in the template table for this ID
		deleteInviteTemplates(conn, invite.getInviteId());
		// Now insert the current list of templates
		insertInviteTemplates(conn, invite);
	}
	
	/**
	 * <P>Delete a single invite in RDBMS private utility method. It assumes
	 * that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param inviteId - unique identifier of the Invite to be deleted
	 * @throws SQLException - if database transaction fails
	 * @returns the number of records deleted
	 */
	private static int deleteInvite(Connection conn, String inviteId)
		throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.delete");
			SQLWrappers.setCharString(stmt, 1, inviteId);
			int rowCount = stmt.executeUpdate();
			return rowCount;
		}
		finally
		{
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Delete the partners of a single invite in RDBMS private utility method. It assumes
	 * that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param inviteId - unique identifier of the Invite whose partners are deleted
	 * @throws SQLException - if database transaction fails
	 */
	private static void deleteInvitePartners(Connection conn, String inviteId)
		throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.partner.delete");
			SQLWrappers.setCharString(stmt, 1, inviteId);
			stmt.executeUpdate();
		}
		finally
		{
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Delete the templates of a single invite in RDBMS private utility method. It assumes
	 * that SQL auto-commit is turned off.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param inviteId - unique identifier of the Invite whose templates are deleted
	 * @throws SQLException - if database transaction fails
	 */
	private static void deleteInviteTemplates(Connection conn, String inviteId)
		throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.template.delete");
			SQLWrappers.setCharString(stmt, 1, inviteId);
			stmt.executeUpdate();
		}
		finally
		{
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * <P>Checks for duplicate Invite names. Uses the passed-in RDBMS
	 * connection to make it possible to use this method when changing auto-commit mode.
	 *
	 * @param conn - the RDBMS connection on which to perform the query
	 * @param inviteName - String representing the name of the new Invite
	 * @param inviteId - String representing the ID of the Invite to be checked against (null means to check all Invite names)
	 * @throws SQLException when persistent storage access produces an error
	 * @throws OnboardingException - when there is a duplicate name.
	 */
	private static void checkDuplicateInvite(Connection conn, String inviteName,
			String inviteId) throws OnboardingException, SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = SQLStatements.prepareStatement(conn, "onboarding.invite.selectbyname");
			SQLWrappers.setString(stmt, 1, inviteName);
			rs = stmt.executeQuery();
			// Any row whose ID differs from inviteId is a clash. When inviteId is null, every row
			// with this name is one, which is the add case.
			while (rs.next())
			{
				// If current ID is the same as the one we're checking, ignore
				if (inviteId == null || !inviteId.equals(rs.getString(1)))
				{
					String message =
						SystemLog2.serverFormat(3, 4446,
										       inviteName, null);
					// The message code is also passed as the error code, so callers can tell a
					// duplicate-name failure apart from others.
					throw new OnboardingException(message, 4446);
				}
			}
		}
		finally 
		{
			if (rs != null) rs.close();
			if (stmt != null) SQLStatements.releaseStatement(stmt);
		}
	}
	
	/**
	 * <P>Attempts to return the current B2B username. If not found, returns null.</p>
	 *
	 * @return the name of the current user
	 */
	private static String getB2BUser()
	{
		try
		{
			User u = InvokeState.getCurrentUser();
			// Null is returned both when there is no current user and when the lookup throws.
			return u == null? null: u.getName();
		}
		catch (Exception e)
		{
			// Assume exception means no access to user or user doesn't exist, return null
			return null;
		}
	}

	/**
	 * <P>Retreive information about which Invites match the given criteria.  The 
	 * matching Invite records are returned in the id-data pairs of the returned IData
	 * document, but only the ID+column information is returned.  The caller must then
	 * request the actual component data, if needed, using the returned Invite IDs.
	 *
	 * @param criteria - the Invite query object holding query criteria and
	 *                   result display information.
	 * @param rowsPerPage - the number of rows to be included in the result
	 * @param p_maxRows - the maximum number of rows to return (the dataset is
	 *                    clipped to this size).
	 * @param queryType - which type of query to perform, count or actual query
	 * @param queryThreshold - the number of rows to consider the query a big 
	 *							one for statistical purposes.
	 * @param queryID - the unique ID to assign the query result returned back to
	 *					the user.
	 * @return the query result data in a IData document.
	 */
    public static IData query( InviteQuery	criteria,
							   int			rowsPerPage,
			                   int			p_maxRows,
			                   int			queryType,
			                   int			queryThreshold,
			                   String		queryID )
		throws SQLException, IOException, RepositoryException, ServiceException
	{	
		// The generated SQL is logged before running. Paging and clipping to p_maxRows happen in
		// QueryResult.
		String sql = criteria.toSql();
		SystemLog2.log( 8,  
						0,
						2115);
		SystemLog2.log(9, 
				       0, 
				       2097, 
				       sql);
		IData data = QueryResult.RunQuery( criteria,
				                           criteria.getVisibleColumns(),
				                           rowsPerPage,
				                           p_maxRows,
				                           queryType,
				                           queryThreshold,
				                           queryID );

    	return data;
	}

	/**
	 * <P>Converts a Java Date to java.sql.Timestamp.</P>
	 *
	 * @param date java.util.Date
	 * @return Timestamp Java Timestamp, or null if date is null
	 */
	private static Timestamp getTimeStamp(java.util.Date date)
	{
		// Null dates map to null timestamps, which the setters store as SQL NULL.
		if (date != null)
		{
			return new java.sql.Timestamp(date.getTime());
		}

		return null;
	}

	/**
	 * <P>queryTemplates is the public method to call to query the Templates
	 * If the templateName is '*' or null or empty then get All the available
	 * Templates.
	 * It creates a connection and calls the private method that returns the
	 * required Template
	 * </P>
	 *
	 * @param templateName String
	 * @return IData - Array of Templates
	 */
	public static IData[] queryTemplates(String templateName) throws Exception
	{
		Connection conn = null;
		IData[] templates = null;

		// Obtain a connection to the database
		conn = Datastore.getConnection();

		try
		{
			templates = queryTemplates(conn, templateName);
		} 
		catch(Exception e) 
		{
			throw e;
		}
		return templates;
	}

	
	/**
	 * <P>Queries the Database and returns all the templates if the argument is null or "*" or empty string else the matching templates.
	 * The connection is released when done.
	 *
	 * @param conn - Connection object
	 * @param templateName - name of the template
	 * @return IData - array of templates
	 */
	private static IData[] queryTemplates(Connection conn, String templateName)
			throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IData template = null;
		IDataCursor curO = null;
		List<IData> templates = new ArrayList<IData>();
		try
		{
		// A null name, a name that is empty after trimming, or "*" all select every template. For
		// example, "  * " trims to "*" and matches all.
		if(templateName == null || templateName.trim().length() == 0 ||
				templateName.trim().equals("*"))
		{
			
			SystemLog2.log(8, SystemLog2
					.clientFormat(3, 8008));
			stmt = SQLStatements.prepareStatement(conn , "template.select.all" );
			stmt.clearParameters();	
		}
		else
		{
			SystemLog2
					.log(
							8,
							SystemLog2
									.clientFormat(
											3,
											8009));
			
			// The WHERE clause is built from the user's pattern and appended to the base SQL. This
			// statement is created directly on the connection rather than taken from
			// SQLStatements, although it is still handed to releaseStatement.
			StringBuffer querySQL = new StringBuffer(SQLStatements.getSql("template.select.name"));
			String[] str = new String[1];
			str[0] = "TemplateName";
			String whereClause = GenericSearchParser.getGenericSearchSQL(templateName,str);
			querySQL.append(whereClause);
			stmt = conn.prepareStatement(querySQL.toString());
		}

			rs = stmt.executeQuery();

			while (rs.next())
			{
				 template = IDataFactory.create();
				 curO = template.getCursor();
				 curO.insertAfter("templateID",rs.getString(1));
				 curO.insertAfter("templateName",rs.getString(2));
				 curO.insertAfter("templateDesc",rs.getString(3));
				 curO.insertAfter("templateCust",rs.getString(4));
				 // The enabled flag is stored as an int read from column 5, not as a string like
				 // the other fields.
				 curO.insertAfter("templateEnabled",rs.getInt(5));
				 templates.add(template);
			}
		}
			catch(SQLException e)
			{
				Datastore.handleSQLException(conn, e);
				throw e;
			} 
			finally
			{
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
			}
		return templates.toArray(new IData[]{});
	}

	
	public static void saveQuestionnaireData(String partnerID, String templateID, String questionnaireBytes, String status) throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int count = 0;
		
		try
		{
			conn = Datastore.getConnection();
			pstmt = SQLStatements.prepareStatement(conn, "onboarding.questionnaire.partner.count");
			SQLWrappers.setString(pstmt, 1, templateID);
			SQLWrappers.setString(pstmt, 2, partnerID);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				count = rs.getInt(1);
			}
			// The count statement is released before pstmt is reassigned. Without this, only the
			// second statement would be released in the finally block.
			SQLStatements.releaseStatement(pstmt);
			
			// A zero count means no questionnaire row exists yet for this template and partner
			// pair, so one is inserted. Any other count, including more than one, takes the update
			// path, which is keyed on the same pair.
			if (count == 0)
			{
				pstmt = SQLStatements.prepareStatement(conn, "onboarding.questionnaire.partner.insert");
				SQLWrappers.setString(pstmt, 1, templateID);
				SQLWrappers.setString(pstmt, 2, partnerID);
				// The questionnaire text becomes bytes using the platform default charset.
				// getQuestionnaireData rebuilds it with new String(bytes), also using the default
				// charset, so both sides must run with the same default for the text to survive.
				SQLWrappers.setBinaryStream(pstmt, 3, (questionnaireBytes.getBytes()));
				SQLWrappers.setString(pstmt, 4, status);
				SQLWrappers.setTimestamp(pstmt, 5, getTimeStamp(new Date()));
			}
			else
			{
				pstmt = SQLStatements.prepareStatement(conn, "onboarding.questionnaire.partner.update");
				SQLWrappers.setBinaryStream(pstmt, 1, (questionnaireBytes.getBytes()));
				SQLWrappers.setString(pstmt, 2, status);
				SQLWrappers.setTimestamp(pstmt, 3, getTimeStamp(new Date()));
				SQLWrappers.setString(pstmt, 4, templateID);
				SQLWrappers.setString(pstmt, 5, partnerID);
			}
			// The partner's substatus is read and possibly moved to "Responded" before the
			// prepared insert or update below runs. A failure here therefore leaves the
			// questionnaire row unwritten. getSubStatus and ProfileStore use their own calls, not
			// this connection.
			try	// a submitted questionnaire moves an invited partner to "Responded"
			{
				String Substatus = getSubStatus(partnerID);
				if (Substatus != null
						&& (Substatus.equalsIgnoreCase("Invited") || Substatus.equalsIgnoreCase("ReInvited"))
  					    && status.equalsIgnoreCase("Submitted"))
				{
					ProfileStore.updateSubstatus(partnerID, "Responded");
				}
			}
			catch (SQLException e)
			{
				Datastore.handleSQLException(conn, e);
				throw e;
			}
			pstmt.executeUpdate();
			conn.commit();
		}
		finally
		{
			if (rs != null)
				rs.close();
			SQLStatements.releaseStatement(pstmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
		return;
	}

	public static String getQuestionnaireData(String partnerID, String templateID) throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String questionnaire = null;
		
		try
		{
			conn = Datastore.getConnection();
			pstmt = SQLStatements.prepareStatement(conn, "onboarding.questionnaire.select.partner");
			SQLWrappers.setString(pstmt, 1, templateID);
			SQLWrappers.setString(pstmt, 2, partnerID);
			rs = pstmt.executeQuery();
			// A row with null bytes and no row at all give the same result: the template itself,
			// rendered as a string, is returned in place of saved answers.
			if (rs.next())
			{
				byte[] questionnaireBytes = rs.getBytes(1);
				if (questionnaireBytes != null)
				{
					questionnaire = new String(questionnaireBytes);
				}
				else	//retrieve template and send it
				{
					// The name is passed as null, so the template is looked up by ID alone.
					String templateName = null;
					Template template = TemplatesOps.getTemplate(templateID, templateName);
					questionnaire = PortalUtils.idataToString(template);
				}
			}
			else	//template
			{
				String templateName = null;
				Template template = TemplatesOps.getTemplate(templateID, templateName);
				questionnaire = PortalUtils.idataToString(template);
			}
		}
		catch (SQLException sqlex)
		{
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (pstmt != null)
				SQLStatements.releaseStatement(pstmt);
			if (conn != null)
				Datastore.releaseConnection(conn);			
		}
		return questionnaire;
	}
	
	public static ActivityLogEntry createActivityLog(String partnerID, String questionnaire)
	{
		//user information
		ActivityLogEntry actLog = new ActivityLogEntry();
		User usrCurr = InvokeState.getCurrentUser();
		// This requires a current user; a null user would throw here.
		actLog.setB2BUser(usrCurr.getName());
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		actLog.setEntryTimestamp(ts);
		actLog.setEntryClass("Partner Onboarding");
		actLog.setRelatedPartnerId(partnerID);
		
		//message
		String partnerName = partnerID;
		try
		{
			// If the profile lookup fails for any reason, the message falls back to using the
			// partner ID as the name.
			partnerName = ProfileOps.getProfile(partnerID).getDisplayName();
		}
		catch (Exception e) {} // fall back to the partner ID
		String fullMsg = SystemLog2.clientFormat(
				3,
				8141,
				questionnaire,
				partnerName);
		actLog.setBriefMessage(SystemLog2.clientFormat(3, 8140));
		actLog.setFullMessage(fullMsg);
		return actLog;
	}
	
	public static void insertActivityLog(String partnerID, String questionnaire)
	{
		EventOperations.log(OnboardingOps.createActivityLog(partnerID, questionnaire));

	}

	public static void updateQuestionnaireStatus(String partnerID, String templateID, String approvalStatus)
	throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = Datastore.getConnection();
			pstmt = SQLStatements.prepareStatement(conn, "onboarding.questionnaire.status.update");
			SQLWrappers.setString(pstmt, 1, approvalStatus);
			SQLWrappers.setString(pstmt, 2, templateID);
			SQLWrappers.setString(pstmt, 3, partnerID);
			pstmt.executeUpdate();
			// The status change is committed explicitly, whatever auto-commit mode the pooled
			// connection has.
			conn.commit();
		}
		catch (SQLException sqlex)
		{
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally
		{
			if (pstmt != null)
				SQLStatements.releaseStatement(pstmt);
			if (conn != null)
				Datastore.releaseConnection(conn);			
		}
		return;
	}
}
