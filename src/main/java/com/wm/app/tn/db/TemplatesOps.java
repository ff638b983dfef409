/*
 * Stores and reads onboarding templates, their field groups and fields, and the questionnaire rows
 * tied to them, using named SQL statements from SQLStatements on connections borrowed from
 * Datastore. Most public methods that take no Connection borrow one and hand the real work to an
 * overload or private helper that uses the caller's connection. Several of the writers turn
 * auto-commit off, run a duplicate-name check and then the inserts or updates on the same
 * connection, and commit or roll back the whole unit before restoring the prior auto-commit. The
 * link between a template and a field stores its ordering as
 * "<fieldOrder>_<groupOrder>_<displayColumn>". insertTemplate and updateTemplate write that
 * string, and getTemplateGroups splits it back into numbers.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.onboarding.OnboardingException;
import com.wm.app.tn.onboarding.Template;
import com.wm.app.tn.onboarding.TemplateField;
import com.wm.app.tn.onboarding.TemplateGroup;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TemplatesOps {

	/**
	 * Adds one field on the caller's connection and does not commit, so the caller owns the
	 * transaction. checkDuplicateField gets no own ID, so any row in the same group with this name
	 * rejects the add. insertTemplateField then assigns a Counter ID if the field has none and
	 * writes it back to the field, which is why the returned getFieldID() is the stored ID. The
	 * name is trimmed only for the check; the insert writes getFieldName() as given. An
	 * IOException from the insert becomes an OnboardingException built from the field's ID and
	 * name.
	 */
	public static String addTemplateField(Connection conn,
			TemplateField templatefield) throws SQLException,
			OnboardingException {

		try {
			checkDuplicateField(conn, templatefield.getFieldName().trim(),
					null, templatefield.getTemplateGroupID());
			insertTemplateField(conn, templatefield);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} catch (IOException ioe) {
			String message = SystemLog2.serverFormat(3, 8052,
					templatefield.getFieldID(), templatefield.getFieldName());
			throw new OnboardingException(message, ioe);
		}

		return templatefield.getFieldID();
	}

	/**
	 * Runs the add in its own transaction. Any OnboardingException from the inner call is rolled
	 * back and wrapped again in a message formatted from the field ID and name, with the inner one
	 * kept as cause. This includes the duplicate-name error and the wrapped IOException.
	 */
	public static String addTemplateField(TemplateField templatefield)
			throws SQLException, OnboardingException {

		Connection conn = Datastore.getConnection();
		boolean priorAC = conn.getAutoCommit();

		// With auto-commit off, the duplicate check and the insert become one unit, so a failed
		// insert leaves no partial row.
		conn.setAutoCommit(false);

		try {
			addTemplateField(conn, templatefield);
			conn.commit();
		} catch (SQLException sqlex) {
			conn.rollback();
			// The connection returned by handleSQLException replaces conn, so finally restores
			// auto-commit on that connection and releases it.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} catch (OnboardingException obe) {
			conn.rollback();

			String message = SystemLog2.serverFormat(3, 8052,
					templatefield.getFieldID(), templatefield.getFieldName());
			throw new OnboardingException(message, obe);
		} finally {
			// conn can be null here only if handleSQLException returned null. An earlier null
			// would already have failed at getAutoCommit.
			if (conn != null) {
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}

		return templatefield.getFieldID();
	}

	/**
	 * Updates an existing field in its own transaction. The field's own ID is passed to the
	 * duplicate check so its current row is ignored. Example: a group holds F1 "Phone" and F2
	 * "Fax"; saving F1 as "Phone" passes, but saving F1 as "Fax" fails. An OnboardingException
	 * from the check is not caught here and reaches the caller unwrapped. Nothing has been written
	 * at that point because the check runs before the update.
	 */
	public static String updateTemplateField(TemplateField templatefield)
			throws SQLException, OnboardingException {
		Connection conn = Datastore.getConnection();
		boolean priorAC = conn.getAutoCommit();

		conn.setAutoCommit(false);

		try {
			checkDuplicateField(conn, templatefield.getFieldName().trim(),
					templatefield.getFieldID(),
					templatefield.getTemplateGroupID());
			updateTemplateField(conn, templatefield);
			conn.commit();
		} catch (SQLException sqlex) {
			conn.rollback();
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} catch (IOException ioe) {
			conn.rollback();

			String message = SystemLog2.serverFormat(3, 8053,
					templatefield.getFieldID(), templatefield.getFieldName());
			throw new OnboardingException(message, ioe);
		} finally {
			if (conn != null) {
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}
		return templatefield.getFieldID();
	}

	/**
	 * Reads a group's fields on a connection with auto-commit off. Nothing is written, so the
	 * rollback calls only end the read transaction. An OnboardingException from the helper is
	 * wrapped in a message built from both lookup keys.
	 */
	public static List<TemplateField> getFieldsByGroup(String groupID,
			String groupName) throws SQLException, OnboardingException {

		List<TemplateField> templatefields = null;

		Connection conn = Datastore.getConnection();
		boolean priorAC = conn.getAutoCommit();

		conn.setAutoCommit(false);

		try {
			templatefields = getFieldsByGroup(conn, groupID, groupName);
		} catch (SQLException sqlex) {
			conn.rollback();
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} catch (OnboardingException ioe) {
			conn.rollback();

			String message = SystemLog2.serverFormat(3, 8056, groupID,
					groupName);
			throw new OnboardingException(message, ioe);
		} finally {
			if (conn != null) {
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}

		return templatefields;
	}

	/**
	 * Updates a group's name and description by ID on the connection's current auto-commit
	 * setting. It returns true only when exactly one row changed, so an unknown ID gives false
	 * rather than an exception.
	 */
	public static boolean updateGroup(TemplateGroup templateGroup)
			throws Exception {
		PreparedStatement stmt = null;
		boolean ok = false;
		Connection conn = Datastore.getConnection();
		try {
			SystemLog2.log(8, SystemLog2.clientFormat(3, 8010));
			stmt = SQLStatements.prepareStatement(conn,
					"template.group.update.byID");
			stmt.clearParameters();
			stmt.setString(1, templateGroup.getGroupName());
			stmt.setString(2, templateGroup.getDescription());
			stmt.setString(3, templateGroup.getGroupID());

			ok = (stmt.executeUpdate() == 1);
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw e;

		} finally {
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
		return ok;
	}

	/**
	 * Looks a group up by ID, or by name when the ID is null; the ID wins when both are given. At
	 * least one of them must be non-null, because a statement is prepared only in those two
	 * branches.
	 */
	public static TemplateGroup viewGroup(String groupID, String groupName)
			throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		TemplateGroup templateGroup = null;

		try {
			conn = Datastore.getConnection();
			SystemLog2.log(8, SystemLog2.clientFormat(3, 8012));

			if (groupID != null) {
				stmt = SQLStatements.prepareStatement(conn,
						"template.group.select.byID");
				stmt.clearParameters();
				stmt.setString(1, groupID);
			} else if (groupName != null) {
				stmt = SQLStatements.prepareStatement(conn,
						"template.group.select.byName");
				stmt.clearParameters();
				stmt.setString(1, groupName);
			}

			rs = stmt.executeQuery();
			// Each row replaces templateGroup, so the last matching row is returned. No rows
			// leaves the result null.
			while (rs.next()) {
				templateGroup = new TemplateGroup();
				templateGroup.setGroupID(rs.getString(1));
				templateGroup.setGroupName(rs.getString(2));
				templateGroup.setGroupDescription(rs.getString(3));
			}
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw e;

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}

		return templateGroup;
	}

	/**
	 * Creates a group and its fields as one transaction. addGroup(conn, ...) writes getGroupID()
	 * as given, so the caller must set the ID, and that same ID is returned. Each field's ID is
	 * cleared so insertTemplateField gives it a fresh Counter ID. Its group ID is then set to the
	 * new group's, which also scopes the per-field duplicate check to this group. A duplicate
	 * group or field name rolls everything back and is rethrown unchanged.
	 */
	public static String addGroup(TemplateGroup templateGroup)
			throws IOException, SQLException, OnboardingException {
		Connection conn = Datastore.getConnection();
		boolean priorAC = conn.getAutoCommit();

		conn.setAutoCommit(false);
		try {
			checkDuplicateGroupName(conn, templateGroup.getGroupName());
			addGroup(conn, templateGroup);

			TemplateField[] templateFields = templateGroup.getGroupFields();

			// A null array and an empty array both skip field creation, so the group is committed
			// on its own.
			if (templateFields != null)
				if (templateFields.length > 0) {
					for (TemplateField templateField : templateFields) {
						templateField.setFieldID(null);
						templateField.setTemplateGroupID(templateGroup
								.getGroupID());
						addTemplateField(conn, templateField);
					}
				}
			conn.commit();
		} catch (SQLException sqlex) {
			conn.rollback();
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} catch (OnboardingException obe) {
			conn.rollback();
			throw obe;
		} finally {
			if (conn != null) {
				conn.setAutoCommit(priorAC);
				Datastore.releaseConnection(conn);
			}
		}

		return templateGroup.getGroupID();

	}

	/**
	 * Loads one field by ID, or returns null when no row matches. Column order here differs from
	 * getFieldsByGroup: the group ID is column 12 here, but column 10 there. A
	 * ProfileStoreException from the try block is swallowed, and the caller gets whatever
	 * templateField was at that point, which may be null.
	 */
	public static TemplateField getTemplateField(String fieldId)
			throws SQLException, OnboardingException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		TemplateField templateField = null;

		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.template.field.view");
			stmt.setString(1, fieldId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				templateField = new TemplateField();
				templateField.setFieldID(fieldId);
				templateField.setFieldName(rs.getString(1));
				templateField.setRequired(rs.getBoolean(2));
				templateField.setStandard(rs.getBoolean(3));
				templateField.setRegistration(rs.getBoolean(4));
				templateField.setValidValues(rs.getString(5));
				templateField.setDefaultValue(rs.getString(6));
				templateField.setDatatype(rs.getString(7));
				templateField.setDeleted(rs.getBoolean(8));
				templateField.setDescription(rs.getString(9));
				templateField.setMaxLength(rs.getInt(10));
				templateField.setDisplay(rs.getBoolean(11));
				templateField.setTemplateGroupID(rs.getString(12));
			}
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw e;

		} catch (ProfileStoreException e) {

			// NOP
		}

		finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}

		return templateField;
	}

	/**
	 * Inserts only the group row, on the caller's connection, without committing. The name and
	 * description pass through setChoppedString with a column key each, while the ID goes through
	 * setCharString.
	 */
	public static void addGroup(Connection conn, TemplateGroup templateGroups)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			String groupId = templateGroups.getGroupID();
			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.group.insert");
			stmt.clearParameters();

			SQLWrappers.setCharString(stmt, 1, groupId);
			SQLWrappers.setChoppedString(stmt, 2, templateGroups.getGroupName(),
					"Templatefieldgroupdefs.Name");
			SQLWrappers.setChoppedString(stmt, 3,
					templateGroups.getDescription(),
					"Templatefieldgroupdefs.Description");
			stmt.executeUpdate();
		} catch (SQLException sql) {
			Datastore.handleSQLException(conn, sql);
			throw sql;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Returns every group as a string made by PortalUtils.idataToString, in the order the
	 * "group.select.all" query yields them. An empty table gives an empty array.
	 */
	public static String[] listGroups() throws SQLException, IOException {
		PreparedStatement stmt = null;
		Connection conn = Datastore.getConnection();
		ResultSet rs = null;
		List<String> groups = new ArrayList<String>();
		try {
			stmt = SQLStatements.prepareStatement(conn, "group.select.all");
			stmt.clearParameters();
			rs = stmt.executeQuery();
			while (rs.next()) {
				TemplateGroup templateGroup = new TemplateGroup();
				templateGroup.setGroupID(rs.getString(1));
				templateGroup.setGroupName(rs.getString(2));
				templateGroup.setGroupDescription(rs.getString(3));
				groups.add(PortalUtils.idataToString(templateGroup));
			}
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}

		return groups.toArray(new String[0]);
	}

	/**
	 * Builds one IData per questionnaire row, covering all rows when userName is null or only that
	 * user's rows otherwise. Keys are inserted in the order templateId, templateName, partnerId,
	 * status, dateReceived. A template/partner pair with no status row is reported as "New" with a
	 * null dateReceived.
	 */
	public static IData[] getQuestionnares(String userName) throws Exception {
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		Connection conn = Datastore.getConnection();
		ResultSet rs = null;
		ResultSet rs1 = null;
		String partnerId = null;
		String templateId = null;
		String status = null;
		Timestamp dateReceived = null;
		List<IData> questionnares = new ArrayList<>();
		try {
			if (userName == null) {
				stmt = SQLStatements.prepareStatement(conn,
						"onboarding.questionnares.selectAll");
				rs = stmt.executeQuery();
			} else {
				stmt = SQLStatements.prepareStatement(conn,
						"onboarding.questionnares.selectByUserName");

				stmt.clearParameters();
				stmt.setString(1, userName);
				rs = stmt.executeQuery();
			}

			while (rs.next()) {
				IData questionnare = IDataFactory.create();
				IDataCursor curO = questionnare.getCursor();

				templateId = rs.getString(1);
				partnerId = rs.getString(2);

				curO.insertAfter("templateId", templateId);

				// getTemplate(templateId, null) borrows a second connection while this one is
				// still held. It also loads every group and field of the template, although only
				// the name is used here.
				Template template = getTemplate(templateId, null);

				curO.insertAfter("templateName", template.getTemplateName());

				curO.insertAfter("partnerId", partnerId);

				stmt1 = SQLStatements.prepareStatement(conn,
						"onboarding.questionnare.status.selectByPartnerIdAndTemplateId");
				stmt1.clearParameters();
				stmt1.setString(1, templateId);
				stmt1.setString(2, partnerId);
				rs1 = stmt1.executeQuery();
				if (rs1.next()) {
					status = rs1.getString(1);
					dateReceived = SQLWrappers.getTimestamp(rs1, 2);
				} else {
					status = "New";
					dateReceived = null;
				}
				// The status cursor and statement are closed on each row so only one is open at a
				// time. If a row fails midway, the finally block handles the last ones.
				rs1.close();
				SQLStatements.releaseStatement(stmt1);

				curO.insertAfter("status", status);
				curO.insertAfter("dateReceived", dateReceived);
				questionnares.add(questionnare);
			}
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw e;

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (rs1 != null) {
				rs1.close();
			}
			if (stmt1 != null) {
				SQLStatements.releaseStatement(stmt1);
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}

		return questionnares.toArray(new IData[0]);
	}

	/**
	 * A group ID is preferred over a name, and an empty string counts as absent. Column 10 here is
	 * the group ID and columns 11 to 13 are description, max length and display.
	 */
	private static List<TemplateField> getFieldsByGroup(Connection conn,
			String groupID, String groupName) throws SQLException,
			OnboardingException {
		List<TemplateField> templatefields = new ArrayList<TemplateField>();

		PreparedStatement pstmt = null;
		ResultSet rsField = null;
		try {

			// When both keys are null or empty, no statement is prepared. Callers must supply at
			// least one key.
			if (groupID != null && !groupID.isEmpty()) {
				// by group ID
				pstmt = SQLStatements.prepareStatement(conn,
						"onb.template.select.fields.bygroupid");
				pstmt.setString(1, groupID);
			} else if (groupName != null && !groupName.isEmpty()) {
				// by group name
				pstmt = SQLStatements.prepareStatement(conn,
						"onb.template.select.fields.bygroupname");
				pstmt.setString(1, groupName);
			}

			rsField = pstmt.executeQuery();

			while (rsField.next()) {
				TemplateField templateField = new TemplateField();
				templateField.setFieldID(rsField.getString(1));
				templateField.setFieldName(rsField.getString(2));
				templateField.setRequired(rsField.getBoolean(3));
				templateField.setStandard(rsField.getBoolean(4));
				templateField.setRegistration(rsField.getBoolean(5));
				templateField.setValidValues(rsField.getString(6));
				templateField.setDefaultValue(rsField.getString(7));
				templateField.setDatatype(rsField.getString(8));
				templateField.setDeleted(rsField.getBoolean(9));
				templateField.setTemplateGroupID(rsField.getString(10));
				templateField.setDescription(rsField.getString(11));
				templateField.setMaxLength(rsField.getInt(12));
				templateField.setDisplay(rsField.getBoolean(13));
				templatefields.add(templateField);
			}
		} catch (SQLException sqlExcep) {
			Datastore.handleSQLException(conn, sqlExcep);
			throw sqlExcep;
		} catch (ProfileStoreException prflExcep) {
			throw new OnboardingException(prflExcep.getLocalizedMessage(),
					prflExcep);
		} finally {
			if (rsField != null) {
				rsField.close();
			}

			if (pstmt != null) {
				SQLStatements.releaseStatement(pstmt);
			}
		}

		return templatefields;
	}

	/**
	 * A null or blank ID (for example "  ") is replaced by Counter.next() and stored back on the
	 * field. addTemplateField and addGroup rely on this to read the new ID afterwards. Parameter
	 * positions must match the SQL text named "onboarding.template.field.insert": ID first, group
	 * ID at 10, display at 13.
	 */
	private static void insertTemplateField(Connection conn,
			TemplateField templatefield) throws SQLException, IOException {

		PreparedStatement stmt = null;

		try {
			String fieldId = templatefield.getFieldID();

			if (fieldId == null || fieldId.trim().equals("")) {
				fieldId = Counter.next();
				templatefield.setFieldID(fieldId);
			}

			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.template.field.insert");

			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, fieldId);
			SQLWrappers.setChoppedString(stmt, 2,
					templatefield.getFieldName(), "TemplateField.Name");
			SQLWrappers.setBoolean(stmt, 3, templatefield.getRequired());
			SQLWrappers.setBoolean(stmt, 4, templatefield.getStandard());
			SQLWrappers.setBoolean(stmt, 5, templatefield.getRegistration());
			SQLWrappers.setChoppedString(stmt, 6,
					templatefield.getValidValueString(),
					"TemplateField.ValidValues");
			SQLWrappers.setChoppedString(stmt, 7,
					templatefield.getDefaultValue(),
					"TemplateField.DefaultValue");
			SQLWrappers.setString(stmt, 8, templatefield.getDatatype());
			SQLWrappers.setBoolean(stmt, 9, templatefield.getDeleted());
			SQLWrappers.setCharString(stmt, 10,
					templatefield.getTemplateGroupID());
			SQLWrappers.setChoppedString(stmt, 11,
					templatefield.getDescription(),
					"TemplateField.Description");
			// Max length is bound with stmt.setInt directly, unlike the other columns, so a 0
			// default is stored as 0.
			stmt.setInt(12, templatefield.getMaxLength());
			SQLWrappers.setBoolean(stmt, 13, templatefield.getDisplay());

			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

	}

	/**
	 * Binds the same columns as the insert, shifted down by one, with the field ID moved to the
	 * last parameter as the row key. The ID itself is never changed. The update count is not
	 * checked, so an unknown ID changes nothing and raises nothing.
	 */
	private static void updateTemplateField(Connection conn,
			TemplateField templatefield) throws SQLException, IOException {

		PreparedStatement stmt = null;

		try {
			String fieldId = templatefield.getFieldID();

			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.template.field.update");

			stmt.clearParameters();
			SQLWrappers.setChoppedString(stmt, 1,
					templatefield.getFieldName(), "TemplateField.Name");
			SQLWrappers.setBoolean(stmt, 2, templatefield.getRequired());
			SQLWrappers.setBoolean(stmt, 3, templatefield.getStandard());
			SQLWrappers.setBoolean(stmt, 4, templatefield.getRegistration());
			SQLWrappers.setChoppedString(stmt, 5,
					templatefield.getValidValueString(),
					"TemplateField.ValidValues");
			SQLWrappers.setChoppedString(stmt, 6,
					templatefield.getDefaultValue(),
					"TemplateField.DefaultValue");
			SQLWrappers.setString(stmt, 7, templatefield.getDatatype());
			SQLWrappers.setBoolean(stmt, 8, templatefield.getDeleted());
			SQLWrappers.setCharString(stmt, 9,
					templatefield.getTemplateGroupID());
			SQLWrappers.setChoppedString(stmt, 10,
					templatefield.getDescription(),
					"TemplateField.Description");
			stmt.setInt(11, templatefield.getMaxLength());
			SQLWrappers.setBoolean(stmt, 12, templatefield.getDisplay());
			SQLWrappers.setCharString(stmt, 13, fieldId);

			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

	}

	/**
	 * Rejects the name when any row with it in this group has an ID different from fieldId. A null
	 * fieldId means every match counts. Example: with row F7 "Email" present, adding "Email"
	 * fails, updating F7 passes, and updating F9 to "Email" fails.
	 */
	private static void checkDuplicateField(Connection conn, String fieldName,
			String fieldId, String groupID) throws OnboardingException,
			SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.template.field.selectbyname");
			SQLWrappers.setString(stmt, 1, fieldName);
			SQLWrappers.setString(stmt, 2, groupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (fieldId == null || !fieldId.equals(rs.getString(1))) {
					String message = SystemLog2.serverFormat(3, 8050,
							fieldName, null);
					throw new OnboardingException(message, 8050);
				}
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
		}
	}

	/**
	 * Uses the same name-in-group query as the duplicate check. It returns the ID of the last row
	 * read, or null when none match.
	 */
	private static String getTemplateFieldId(Connection conn, String fieldName,
			String groupID) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String fieldId = null;

		try {
			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.template.field.selectbyname");
			SQLWrappers.setString(stmt, 1, fieldName);
			SQLWrappers.setString(stmt, 2, groupID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				fieldId = rs.getString(1);
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
		}

		return fieldId;
	}

	/**
	 * Applies the same rule as checkDuplicateField to template names, but the query takes only the
	 * name, so names are compared across all templates.
	 */
	private static void checkTemplateExists(Connection conn,
			String templateName, String templateId) throws OnboardingException,
			SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.template.selectbyname");
			SQLWrappers.setString(stmt, 1, templateName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (templateId == null || !templateId.equals(rs.getString(1))) {
					String message = SystemLog2.serverFormat(3, 8057,
							templateName, null);
					throw new OnboardingException(message, 8057);
				}
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}

		}
	}

	/**
	 * Borrows a connection and releases it; insertTemplate does its own commit or rollback on it.
	 */
	public static String createTemplate(Template template) throws SQLException,
			Exception {
		Connection conn = Datastore.getConnection();
		String templateId = null;
		try {

			templateId = insertTemplate(conn, template);

		} catch (SQLException ex) {
			conn = Datastore.handleSQLException(conn, ex);
			throw ex;
		} finally {
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}

		return templateId;
	}

	/**
	 * The name check runs before auto-commit changes, so a duplicate name throws before any
	 * transaction starts. A blank ID is replaced by Counter.next(), but the new ID is only
	 * returned and is not written back to the Template. Each field is then linked with an order
	 * string built from its own order and its group's order and display column; for example field
	 * order 2, group order 1, column 0 gives "2_1_0". getGroupFields() must not be null for any
	 * group.
	 */
	public static String insertTemplate(Connection conn, Template template)
			throws Exception {

		String templateId = null;
		PreparedStatement pstmt = null;

		checkTemplateExists(conn, template.getTemplateName(), null);

		boolean priorAC = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			templateId = template.getTemplateId();

			if (templateId == null || templateId.trim().equals("")) {
				templateId = Counter.next();
			}

			pstmt = SQLStatements.prepareStatement(conn,
					"insert.template.data");

			SQLWrappers.setString(pstmt, 1, templateId);
			SQLWrappers.setString(pstmt, 2, template.getTemplateName());
			SQLWrappers.setString(pstmt, 3, template.getDescription());
			SQLWrappers.setString(pstmt, 4, template.getCustomService());
			pstmt.setInt(5, template.getEnabled());

			// The template row must have affected exactly one row before any field links are
			// written.
			if (pstmt.executeUpdate() == 1) {
				// valid template insertion, insert the template fields
				SQLStatements.releaseStatement(pstmt);
				TemplateGroup[] templateGroups = template.getTemplateGroups();
				if (templateGroups != null) {
					for (TemplateGroup group : templateGroups) {
						int groupOrder = group.getGroupOrder();
						int displayColumn = group.getDisplayColumn();
						TemplateField[] fields = group.getGroupFields();
						for (TemplateField field : fields) {

							int fieldOrder = field.getOrder();
							String templateFieldOrder = String
									.valueOf(fieldOrder).concat("_")
									.concat(String.valueOf(groupOrder))
									.concat("_")
									.concat(String.valueOf(displayColumn));

							addTemplateField(conn, templateId, field,
									templateFieldOrder);
						}
					}
				}
			} else {
				SQLStatements.releaseStatement(pstmt);
				// When the insert does not affect exactly one row, null is returned without
				// committing.
				return null;
			}
			// This one commit covers the template row, any newly inserted fields and all link
			// rows.
			conn.commit();

		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			// Auto-commit is restored, but the connection is not released; that stays with the
			// caller.
			conn.setAutoCommit(priorAC);
		}

		return templateId;
	}

	/**
	 * Links a field to a template without committing. When templatefieldExists finds no row for
	 * the field's ID, the field is inserted first. That insert keeps a non-blank given ID or
	 * assigns a Counter one. The ID is then read back by name and group, and if several rows share
	 * that name the last one read is used. No duplicate-name check runs on this path.
	 */
	public static void addTemplateField(Connection conn, String templateId,
			TemplateField field, String templateFieldOrder) throws Exception {

		PreparedStatement pstmt = null;

		String fieldId = field.getFieldID();

		if (!templatefieldExists(conn, fieldId)) {
			insertTemplateField(conn, field);
			fieldId = getTemplateFieldId(conn, field.getFieldName(),
					field.getTemplateGroupID());
		}

		try {
			pstmt = SQLStatements.prepareStatement(conn,
					"insert.template.field");
			SQLWrappers.setString(pstmt, 1, templateId);
			SQLWrappers.setString(pstmt, 2, fieldId);
			SQLWrappers.setString(pstmt, 3, templateFieldOrder);

			pstmt.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (pstmt != null) {
				SQLStatements.releaseStatement(pstmt);
			}
		}
	}

	/**
	 * Returns true when the count query's first column is above zero. A query with no row returns
	 * false.
	 */
	public static boolean templatefieldExists(Connection conn, String fldID)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			boolean exists = false;
			stmt = SQLStatements.prepareStatement(conn, "template.count.field");
			SQLWrappers.setString(stmt, 1, fldID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				exists = (rs.getInt(1) > 0);
			}

			return exists;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
		}
	}

	/**
	 * Borrows a connection for the update and releases it afterwards. updateTemplate(conn, ...)
	 * commits or rolls back on that connection.
	 */
	public static void updateTemplate(Template template) throws SQLException,
			Exception {

		Connection conn = Datastore.getConnection();
		try {
			updateTemplate(conn, template);
		} catch (SQLException ex) {
			conn = Datastore.handleSQLException(conn, ex);
			throw ex;
		} finally {
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * Replaces a template's data and field links in one transaction. When conn is null, a
	 * connection is taken from Datastore. The name check ignores the template's own row, so
	 * keeping the same name passes. All links for the template are deleted and then rebuilt from
	 * the groups passed in. Fields left out lose their link, but their field rows are not deleted.
	 * Fields with an existing ID are reused, and others are inserted.
	 */
	public static void updateTemplate(Connection conn, Template template)
			throws Exception {
		String templateId = null;
		PreparedStatement pstmt = null;

		if (conn == null) {
			conn = Datastore.getConnection();
		}

		checkTemplateExists(conn, template.getTemplateName(),
				template.getTemplateId());

		boolean priorAC = conn.getAutoCommit();
		conn.setAutoCommit(false);

		try {
			templateId = template.getTemplateId();
			pstmt = SQLStatements.prepareStatement(conn,
					"update.template.data");

			SQLWrappers.setString(pstmt, 1, template.getTemplateName());
			SQLWrappers.setString(pstmt, 2, template.getDescription());
			SQLWrappers.setString(pstmt, 3, template.getCustomService());
			pstmt.setInt(4, template.getEnabled());
			SQLWrappers.setString(pstmt, 5, templateId);

			pstmt.executeUpdate();
			// The update statement is released before pstmt is reused for the delete. The finally
			// block then releases the delete statement.
			SQLStatements.releaseStatement(pstmt);

			// Delete the old fields of the template before re-adding them.

			pstmt = SQLStatements.prepareStatement(conn,
					"delete.template.fields");

			SQLWrappers.setString(pstmt, 1, templateId);
			pstmt.executeUpdate();

			TemplateGroup[] templateGroups = template.getTemplateGroups();

			if (templateGroups != null) {
				for (TemplateGroup group : templateGroups) {
					int groupOrder = group.getGroupOrder();
					int displayColumn = group.getDisplayColumn();
					TemplateField[] fields = group.getGroupFields();
					for (TemplateField field : fields) {
						int fieldOrder = field.getOrder();
						String templateFieldOrder = String.valueOf(fieldOrder)
								.concat("_").concat(String.valueOf(groupOrder))
								.concat("_")
								.concat(String.valueOf(displayColumn));

						addTemplateField(conn, templateId, field,
								templateFieldOrder);
					}
				}
			}

			conn.commit();

		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {

			SQLStatements.releaseStatement(pstmt);
			conn.setAutoCommit(priorAC);

		}

	}

	/**
	 * Borrows a connection for the read and releases it afterwards, whether the read succeeds or
	 * fails.
	 */
	public static Template getTemplate(String templateId, String templateName)
			throws Exception {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			return getTemplate(conn, templateId, templateName);
		} catch (SQLException ex) {
			conn = Datastore.handleSQLException(conn, ex);
			throw ex;
		} finally {
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * Looks up by ID when one is given, otherwise by name. A Template is always returned, never
	 * null. If no row matches, it keeps its defaults and groups are queried with the default
	 * getTemplateId() value.
	 */
	public static Template getTemplate(Connection conn, String templateId,
			String templateName) throws Exception {
		Template template = new Template();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		if (conn == null) {
			conn = Datastore.getConnection();
		}
		try {
			if (templateId != null) {
				pstmt = SQLStatements.prepareStatement(conn,
						"template.select.ById");
				SQLWrappers.setString(pstmt, 1, templateId);
			} else {
				pstmt = SQLStatements.prepareStatement(conn,
						"template.select.ByName");
				SQLWrappers.setString(pstmt, 1, templateName);
			}
			rs = pstmt.executeQuery();

			if (rs.next()) {
				template.setTemplateId(rs.getString(1));
				template.setTemplateName(rs.getString(2));
				template.setDescription(rs.getString(3));
				template.setCustomService(rs.getString(4));
				template.setEnabled(rs.getInt(5));
			}

			// Groups are loaded with the ID read from the row, so a lookup by name still finds the
			// template's groups.
			templateId = template.getTemplateId();

			TemplateGroup[] groups = getTemplateGroups(conn, templateId);
			template.setTemplateGroups(groups);

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				SQLStatements.releaseStatement(pstmt);
			}

		}

		return template;
	}

	/**
	 * Runs one query for the template's groups, then one field query per group keyed by group ID
	 * and template ID. Both group order and display column are overwritten by every field row, so
	 * the last field's values remain. A group with no fields keeps the defaults of a new
	 * TemplateGroup.
	 */
	public static TemplateGroup[] getTemplateGroups(Connection conn,
			String templateId) throws SQLException, ProfileStoreException,
			Exception {

		List<TemplateGroup> groups = new ArrayList<TemplateGroup>();

		PreparedStatement pstmt = null;
		PreparedStatement pstmtField = null;
		ResultSet rsGroup = null;
		ResultSet rsField = null;

		try {
			pstmt = SQLStatements.prepareStatement(conn,
					"template.select.groups");
			SQLWrappers.setString(pstmt, 1, templateId);

			rsGroup = pstmt.executeQuery();

			while (rsGroup.next()) {
				TemplateGroup templateGroup = new TemplateGroup();
				templateGroup.setGroupID(rsGroup.getString(1));
				templateGroup.setGroupName(rsGroup.getString(2));
				templateGroup.setGroupDescription(rsGroup.getString(3));

				List<TemplateField> templatefields = new ArrayList<TemplateField>();

				pstmtField = SQLStatements.prepareStatement(conn,
						"template.select.group.fields");
				SQLWrappers.setString(pstmtField, 1, rsGroup.getString(1));
				SQLWrappers.setString(pstmtField, 2, templateId);

				rsField = pstmtField.executeQuery();

				while (rsField.next()) {
					TemplateField templateField = new TemplateField();
					templateField.setFieldID(rsField.getString(1));
					templateField.setFieldName(rsField.getString(2));
					templateField.setRequired(rsField.getBoolean(3));
					templateField.setStandard(rsField.getBoolean(4));
					templateField.setRegistration(rsField.getBoolean(5));
					templateField.setValidValues(rsField.getString(6));
					templateField.setDefaultValue(rsField.getString(7));
					templateField.setDatatype(rsField.getString(8));
					templateField.setDeleted(rsField.getBoolean(9));
					templateField.setDescription(rsField.getString(10));
					templateField.setMaxLength(rsField.getInt(11));
					templateField.setDisplay(rsField.getBoolean(12));

					// stored as "<fieldOrder>_<groupOrder>_<displayColumn>"
					String templateFieldOrder = rsField.getString(13).trim();

					// Example: "3_2_1" gives field order 3, group order 2 and display column 1.
					// The string must have at least three integer parts, or the parse throws and
					// the exception propagates.
					int fieldOrder = Integer
							.valueOf(templateFieldOrder.split("_")[0]);
					int groupOrder = Integer
							.valueOf(templateFieldOrder.split("_")[1]);
					int displayColumn = Integer
							.valueOf(templateFieldOrder.split("_")[2]);

					templateField.setOrder(fieldOrder);
					templateGroup.setGroupOrder(groupOrder);
					templateGroup.setDisplayColumn(displayColumn);

					templatefields.add(templateField);
				}
				// The field cursor is closed on each group so only one is open at a time.
				rsField.close();
				SQLStatements.releaseStatement(pstmtField);

				templateGroup.setGroupFields(templatefields
						.toArray(new TemplateField[0]));
				groups.add(templateGroup);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rsField != null) {
				rsField.close();
			}

			if (rsGroup != null) {
				rsGroup.close();
			}

			if (pstmtField != null) {
				SQLStatements.releaseStatement(pstmtField);
			}

			if (pstmt != null) {
				SQLStatements.releaseStatement(pstmt);
			}
		}

		return groups.toArray(new TemplateGroup[0]);
	}

	/**
	 * Any row with this name and a non-empty ID rejects it. The query takes only the name, so
	 * group names are unique across all groups.
	 */
	private static void checkDuplicateGroupName(Connection conn, String groupName)
			throws OnboardingException, SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.group.selectbyname");
			SQLWrappers.setString(stmt, 1, groupName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String groupID = rs.getString(1);
				if (!groupID.isEmpty()) {
					String message = SystemLog2.serverFormat(3, 8055,
							groupName, null);
					throw new OnboardingException(message, 8055);
				}
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				SQLStatements.releaseStatement(stmt);
			}
		}

	}

	/**
	 * Borrows a connection; the private overload releases it in its finally block.
	 */
	public static IData[] getSubmittedQuestionnares(String queryString)
			throws Exception {

		Connection conn = Datastore.getConnection();
		try {
			return getSubmittedQuestionnares(conn, queryString);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A null, blank or "*" query uses the stored questionnaire query unchanged. Any other query
	 * appends " AND " and a GenericSearchParser clause over corporation name and template name, so
	 * the stored SQL must already end in a condition. That combined text is prepared directly on
	 * the connection. Only rows whose status is exactly "Submitted" are returned.
	 */
	private static IData[] getSubmittedQuestionnares(Connection conn,
			String queryString) throws SQLException {
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		String templateId = null;
		String templateName = null;
		String partnerId = null;
		String corporationName = null;

		String status = null;
		Timestamp dateReceived = null;
		List<IData> questionnares = new ArrayList<IData>();
		try {
			if (queryString == null || queryString.trim().length() == 0
					|| queryString.trim().equals("*")) {
				SystemLog2.log(8, SystemLog2.clientFormat(3, 8008));
				stmt1 = SQLStatements.prepareStatement(conn,
						"query.onboarding.questionnares");
				stmt1.clearParameters();
				rs = stmt1.executeQuery();
			} else {
				SystemLog2.log(8, SystemLog2.clientFormat(3, 8009));

				// The appended search text is used as plain SQL text, not bound as a parameter.
				StringBuffer sql = new StringBuffer(
						SQLStatements.getSql("query.onboarding.questionnares"));
				sql.append(" AND ");
				String[] columns = new String[2];
				columns[0] = "ptr.CorporationName";
				columns[1] = "tmp.TemplateName";
				String searchClause = GenericSearchParser
						.getGenericSearchSQL(queryString, columns);
				sql.append(searchClause);
				stmt1 = conn.prepareStatement(sql.toString());
				rs = stmt1.executeQuery();
			}

			while (rs.next()) {
				IData questionnare = IDataFactory.create();
				IDataCursor curO = questionnare.getCursor();

				templateId = rs.getString(1);
				templateName = rs.getString(2);
				partnerId = rs.getString(3);
				corporationName = rs.getString(4);

				stmt = SQLStatements.prepareStatement(conn,
						"onboarding.questionnare.status.selectByPartnerIdAndTemplateId");
				stmt.clearParameters();

				stmt.setString(1, templateId);
				stmt.setString(2, partnerId);
				rs1 = stmt.executeQuery();
				if (rs1.next()) {
					status = rs1.getString(1);
					dateReceived = SQLWrappers.getTimestamp(rs1, 2);
				}
				rs1.close();
				SQLStatements.releaseStatement(stmt);

				// status carries over between rows when a row has no status row. Resetting it
				// after each add stops a later row from inheriting "Submitted"; a carried-over
				// non-Submitted value is filtered out anyway.
				if (status != null && status.equals("Submitted")) {
					curO.insertAfter("templateId", templateId);
					curO.insertAfter("templateName", templateName);
					curO.insertAfter("partnerId", partnerId);
					curO.insertAfter("partnerName", corporationName);
					curO.insertAfter("dateReceived", dateReceived);
					questionnares.add(questionnare);
					status = null;
				}
			}
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw e;

		} finally {
			if (rs != null)
				rs.close();
			if (rs1 != null)
				rs1.close();

			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (stmt1 != null)
				SQLStatements.releaseStatement(stmt1);

			if (conn != null)
				Datastore.releaseConnection(conn);
		}

		return questionnares.toArray(new IData[0]);
	}

	/**
	 * Borrows a connection; the private overload releases it in its finally block.
	 */
	public static boolean isTemplateDisabled(String templateId) throws Exception {
		Connection conn = Datastore.getConnection();
		try {
			return isTemplateDisabled(conn, templateId);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns true as soon as the invite query for this template returns any row, and false when
	 * it returns none. The connection it was given is released in finally.
	 */
	private static boolean isTemplateDisabled(Connection conn, String templateId)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = SQLStatements.prepareStatement(conn,
					"onboarding.invite.select.byTemplateId");
			stmt.clearParameters();
			stmt.setString(1, templateId);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			Datastore.handleSQLException(conn, e);
			throw e;

		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				SQLStatements.releaseStatement(stmt);
			if (conn != null)
				Datastore.releaseConnection(conn);
		}

		return false;

	}

}
