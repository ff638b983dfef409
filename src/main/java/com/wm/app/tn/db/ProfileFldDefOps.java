package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/** Data access object to <code> ProfileField</code> table. Contains methods 
    to perform CRUD operations on this table. */
public class ProfileFldDefOps
{
    /**
     * Label bundle for the server locale. It stays null when the bundle cannot be found, because
     * the error is only logged and class loading still completes.
     */
    public static ResourceBundle fldNames = null;

    static
    {
        try 
        {
            // This block runs once, when the class is initialized, so the locale read here fixes
            // which bundle is used.
            Locale loc = Datastore.getLocale();
            SystemLog2.log(6, 2, 2011, loc.toString());
            fldNames = ResourceBundle.getBundle("com.wm.app.tn.resources.TNLabelsRes", loc);     
        } catch (MissingResourceException mre) {
            // Log error
            SystemLog2.logError(mre);
        }
    }

    /** Iterates through the collection of field definitions.
       @param groupID Integer representation of profile group. 
       @param extended True returns extended fields only, 
                       false returns standard fields only.
       @param deleted True inactive fields only,
                      false returns active fields only. 
       @return Collection of type <code> ProfileFieldMetaData</code>.*/
    public static Enumeration getGroupFieldDefs(int groupID, boolean extended, boolean deleted)
        throws SQLException, ProfileStoreException 
    {
        Connection conn = null;
        Enumeration en = null;

        try 
        {
            conn = Datastore.getConnection();
            en = getGroupFieldDefs(conn, groupID, extended, deleted);       
        } catch (SQLException sqlex) {
            // The connection returned by handleSQLException replaces conn, and the finally block
            // releases that one, not the original. A null return means nothing is released. The
            // original exception is rethrown either way.
            conn = Datastore.handleSQLException(conn, sqlex);      
            throw sqlex;
        } finally {
            if (conn != null) 
                Datastore.releaseConnection(conn);
        }
        return en;
    }  
    
    /** Iterates through the collection of field definitions.
       @param conn Connection object.
       @param groupID Integer representation of profile group. 
       @param extended True returns extended fields only, 
                       false returns standard fields only.
       @param deleted True inactive fields only,
                      false returns active fields only. 
       @return Collection of type <code> ProfileFieldMetaData</code>.*/
    public static Enumeration getGroupFieldDefs(Connection conn, int groupID, boolean extended, boolean deleted)
        throws SQLException, ProfileStoreException 
    {
        // The caller owns conn. Only the statement and result set are released here.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Vector defs = new Vector();

        try 
        {
            // Retrieve field definitions for the specified group.
            if (extended) 
            {
                // Both queries bind the group ID first and the deleted flag second. The extended
                // flag only chooses which query runs.
                stmt = SQLStatements.prepareStatement(conn, "pro.select.extflddefs");
                stmt.setInt(1, groupID);
                SQLWrappers.setBoolean(stmt, 2, deleted);
			        } else {
                stmt = SQLStatements.prepareStatement(conn, "pro.select.stdflddefs");
                stmt.setInt(1, groupID);
                SQLWrappers.setBoolean(stmt, 2, deleted);
            }
            rs = stmt.executeQuery();

            // Put each field into a new ProfileFieldMetaData object
            ProfileFieldMetaData pfmd;
            while (rs.next()) 
            {
                pfmd = new ProfileFieldMetaData();
                pfmd.setFieldID(rs.getString(1));
                String name = rs.getString(2);
                if (name != null) 
                {
                    // The name is trimmed so surrounding blanks in the stored value do not break
                    // the resource-key match.
                    name = name.trim();
                    String n = null;
                    try {
                        // A key with no entry in the bundle throws MissingResourceException. It is
                        // swallowed so the stored name is used instead.
                        n = fldNames.getString(name);
                    } catch (MissingResourceException mre) {
						// Ignore
					}
                    // Without a label the trimmed stored name is shown. A null stored name leaves
                    // the field name unset.
                    pfmd.setFieldName(n != null ? n : name);
                }
                pfmd.setTable(rs.getString(3));
                pfmd.setColumn(rs.getString(4));
                pfmd.setRegistration(SQLWrappers.getBoolean(rs, 5));
                pfmd.setRequired(SQLWrappers.getBoolean(rs, 6));
                pfmd.setMaxLength(rs.getInt(7));
                pfmd.setGroupID(rs.getShort(8));
                // The short group ID becomes its decimal string for the lookup; for example, group
                // 3 is passed as "3".
                pfmd.setGroupName(LookupStore.getFieldGrpName(Short.valueOf(rs.getShort(8)).toString())); 
                pfmd.setDatatype(rs.getString(9));
                pfmd.setDescription(rs.getString(10));
                pfmd.setDisplayable(SQLWrappers.getBoolean(rs, 11));
				// An empty or null table column marks an extended field. Only extended rows read
				// columns 12 to 14, and delete() is never called for a standard row.
				if (pfmd.getTable() == null || pfmd.getTable().length() == 0) 
				{
                    pfmd.setExtended(true);
                    pfmd.setValidValues(rs.getString(12));
                    pfmd.setDefaultValue(rs.getString(13));
                    if (SQLWrappers.getBoolean(rs, 14)) pfmd.delete();
                } else {
                    pfmd.setExtended(false);
				}
				defs.addElement(pfmd);
            }
          
        } finally {	
            if (rs != null) 
                rs.close();
            SQLStatements.releaseStatement(stmt);
        }

        // The result is an enumeration over a new Vector. No matching rows give an empty
        // enumeration, never null.
        return defs.elements();
    }
  
	/** Get the field definition object for the specified extended field.
        @param name Name of extended field.
        @return <code> ProfileFieldMetaData</code> object. */
    public static ProfileFieldMetaData getFieldDefinition(String name) throws SQLException, ProfileStoreException 
    {
        Connection conn = null;
        ProfileFieldMetaData md = null;

        try 
        {
            conn = Datastore.getConnection();
            md = getFieldDefinition(conn, name);       
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);      
            throw sqlex;
        } finally {
            if (conn != null) 
                Datastore.releaseConnection(conn);
        }

        return md;
    }
  
    /** Get the field definition object for the specified extended field.
    @param name Name of extended field.
    @param grpId Group ID of the field.
    @return <code> ProfileFieldMetaData</code> object. */
    public static ProfileFieldMetaData getFldDefinition(String name , String grpId)
    throws SQLException, ProfileStoreException {

        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ProfileFieldMetaData pfmd = null;

        try {

            conn = Datastore.getConnection();

            stmt = SQLStatements.prepareStatement(conn, "pro.select.extfielddef");
            stmt.setString(1, name);
            // Integer.parseInt throws NumberFormatException for a null or non-numeric grpId. That
            // is not an SQLException, so handleSQLException is skipped, though the finally block
            // still frees the connection.
            stmt.setInt(2, Integer.parseInt(grpId));
            rs = stmt.executeQuery();

            // Only the first matching row is read. With none, null is returned.
            if (rs.next()) {
                pfmd = new ProfileFieldMetaData();
                pfmd.setFieldID(rs.getString(1));
                // Unlike getFieldDefinition, the stored name is used as is, without trimming or a
                // label lookup.
                pfmd.setFieldName(rs.getString(2));
                pfmd.setTable(rs.getString(3));
                pfmd.setColumn(rs.getString(4));
                pfmd.setRegistration(SQLWrappers.getBoolean(
                                rs, 5));
                pfmd.setRequired(SQLWrappers.getBoolean(
                        rs, 6));
                pfmd.setMaxLength(rs.getInt(7));
                pfmd.setGroupID(rs.getShort(8));
                pfmd.setGroupName(LookupStore.getFieldGrpName(Short.valueOf(rs.getShort(8)).toString()));
                pfmd.setDatatype(rs.getString(9));
                pfmd.setDescription(rs.getString(10));
                pfmd.setDisplayable(SQLWrappers.getBoolean(
                        rs, 11));
                if (pfmd.getTable() == null || pfmd.getTable().length() == 0) {
                    pfmd.setExtended(true);
                    pfmd.setValidValues(rs.getString(12));
                    pfmd.setDefaultValue(rs.getString(13));
                    if (SQLWrappers.getBoolean(rs, 14)) {
                        pfmd.delete();
                    }
                } else {
                    pfmd.setExtended(false);
                }
            }

        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null) rs.close();
            SQLStatements.releaseStatement(stmt);
            if (conn != null) Datastore.releaseConnection(conn);
        }

        return pfmd;
    } 

    /**
     * Get the field definition object with the specified field ID.
     * @param fieldId ID of the field.
     * @return ProfileFieldMetaData
     */
    public static ProfileFieldMetaData getFieldDefFromId(String fieldId)
    throws SQLException, ProfileStoreException {

        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ProfileFieldMetaData pfmd = null;

        try {

            conn = Datastore.getConnection();

            stmt = SQLStatements.prepareStatement(conn, "pro.select.extflddef.id");
            stmt.setString(1, fieldId);

            rs = stmt.executeQuery();

            // Only the first row for this ID is read. An unknown ID returns null.
            if (rs.next()) {
                pfmd = new ProfileFieldMetaData();
                pfmd.setFieldID(rs.getString(1));
                pfmd.setFieldName(rs.getString(2));
                pfmd.setTable(rs.getString(3));
                pfmd.setColumn(rs.getString(4));
                pfmd.setRegistration(SQLWrappers.getBoolean(
                                rs, 5));
                pfmd.setRequired(SQLWrappers.getBoolean(
                        rs, 6));
                pfmd.setMaxLength(rs.getInt(7));
                pfmd.setGroupID(rs.getShort(8));
                pfmd.setGroupName(LookupStore.getFieldGrpName(Short.valueOf(rs.getShort(8)).toString()));
                pfmd.setDatatype(rs.getString(9));
                pfmd.setDescription(rs.getString(10));
                pfmd.setDisplayable(SQLWrappers.getBoolean(
                        rs, 11));
                if (pfmd.getTable() == null || pfmd.getTable().length() == 0) {
                    pfmd.setExtended(true);
                    pfmd.setValidValues(rs.getString(12));
                    pfmd.setDefaultValue(rs.getString(13));
                    if (SQLWrappers.getBoolean(rs, 14)) {
                        pfmd.delete();
                    }
                } else {
                    pfmd.setExtended(false);
                }
            }

        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (rs != null)
                rs.close();
            SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }

        return pfmd;
    }  	

	/** Get the field definition object for the specified extended field.
        @param conn Connection object.
        @param name Name of extended field.
        @return <code> ProfileFieldMetaData</code> object. */
    public static ProfileFieldMetaData getFieldDefinition(Connection conn, String name) throws SQLException, ProfileStoreException 
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProfileFieldMetaData pfmd = null;

        try 
        { 
			// Retrieve the specified field.
            stmt = SQLStatements.prepareStatement(conn, "pro.select.extflddef");
			// The same name is bound to both parameters, and only the short arguments 1 and 2
			// differ.
			SQLWrappers.setString(stmt, 1, name, (short)1);
            SQLWrappers.setString(stmt, 2, name, (short)2);
            rs = stmt.executeQuery();

            // Only the first matching row is used. If nothing matches, null is returned.
            if (rs.next()) 
            {
                // Put fields into a new ProfileFieldMetaData object.
                pfmd = new ProfileFieldMetaData();
                pfmd.setFieldID(rs.getString(1));
                String pfmdName = rs.getString(2);
                if (pfmdName != null) 
                {
                    pfmdName = pfmdName.trim();
                    String n = null;
                    try {
                        n = fldNames.getString(pfmdName);
                    } catch (MissingResourceException mre) {
							// Ignore
						}
                    pfmd.setFieldName(n != null ? n : pfmdName);
                }
                pfmd.setTable(rs.getString(3));
                pfmd.setColumn(rs.getString(4));
                pfmd.setRegistration(SQLWrappers.getBoolean(rs, 5));
                pfmd.setRequired(SQLWrappers.getBoolean(rs, 6));
                pfmd.setMaxLength(rs.getInt(7));
                pfmd.setGroupID(rs.getShort(8));
                pfmd.setGroupName(LookupStore.getFieldGrpName(Short.valueOf(rs.getShort(8)).toString()));
                pfmd.setDatatype(rs.getString(9));
                pfmd.setDescription(rs.getString(10));
				pfmd.setDisplayable(SQLWrappers.getBoolean(rs, 11));
				if (pfmd.getTable() == null || pfmd.getTable().length() == 0) 
				{
					pfmd.setExtended(true);
					pfmd.setValidValues(rs.getString(12));
					pfmd.setDefaultValue(rs.getString(13));
					if (SQLWrappers.getBoolean(rs, 14)) pfmd.delete();
                } else {
                    pfmd.setExtended(false);
				}
			}
          
        } finally {
            if (rs != null) 
               rs.close();
            SQLStatements.releaseStatement(stmt);
        }
        
        return pfmd;
    }
    
    /** Get the field definition object for the specified standard field.
        @param table Table containing the field.
        @param column Column of the table. 
        @return <code> ProfileFieldMetaData</code> object. */
    public static ProfileFieldMetaData getFieldDefinition(String table, String column) throws SQLException, ProfileStoreException 
    {
        Connection conn = null;
        ProfileFieldMetaData md = null;

        try 
        {
            conn = Datastore.getConnection();
            md = getFieldDefinition(conn, table, column);       
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);      
            throw sqlex;
        } finally {
            if (conn != null) 
				Datastore.releaseConnection(conn);
        }

        return md;
    }
   
	/** Get the field definition object for the specified standard field.
        @param conn Connection object.
        @param table Table containing the field.
        @param column Column of the table. 
        @return <code> ProfileFieldMetaData</code> object. */
    public static ProfileFieldMetaData getFieldDefinition(Connection conn, String table, String column) throws SQLException, ProfileStoreException 
    {        
		// Set group ID based upon the profile table of the field.
		short groupID = -1;
		
		// Standard-field tables map to fixed group IDs: Partner 1, Contact 2, Destination 3,
		// PartnerID 5, Address 6. Any other table throws before a statement is prepared.
		if (I18NUtil.isEqual(table, "Partner")) 
		{
			groupID = 1;
		} else if (I18NUtil.isEqual(table, "Contact")) {
			groupID = 2;
		} else if (I18NUtil.isEqual(table, "Address")) {
			groupID = 6;
        } else if (I18NUtil.isEqual(table, "Destination")) {
            groupID = 3;
		} else if (I18NUtil.isEqual(table, "PartnerID")) {
			groupID = 5;
		} else {
			throw new ProfileStoreException(SystemLog2.clientFormat(0, 2008, table));
		}

	    PreparedStatement stmt = null;
        ResultSet rs = null;
        ProfileFieldMetaData pfmd = null;

        try 
        { 
			// Retrieve the specified field.
            stmt = SQLStatements.prepareStatement(conn, "pro.select.stdflddef");
			SQLWrappers.setString(stmt, 1, table);
            SQLWrappers.setString(stmt, 2, column);
			// The group ID derived above is bound as a third condition alongside table and column.
			stmt.setShort(3, groupID);
			rs = stmt.executeQuery();

            if (rs.next()) 
            {
                // Put fields into a new ProfileFieldMetaData object.
                pfmd = new ProfileFieldMetaData();
                pfmd.setFieldID(rs.getString(1));
                String name = rs.getString(2);
                if (name != null) 
                {
                    name = name.trim();
                    String n = null;
                    try {
                        n = fldNames.getString(name);
                    } catch (MissingResourceException mre) {
						// Ignore
					}
                    pfmd.setFieldName(n != null ? n : name);
                }
                pfmd.setTable(rs.getString(3));
                pfmd.setColumn(rs.getString(4));
                pfmd.setRegistration(SQLWrappers.getBoolean(rs, 5));
                pfmd.setRequired(SQLWrappers.getBoolean(rs, 6));
                pfmd.setMaxLength(rs.getInt(7));
                pfmd.setGroupID(rs.getShort(8));
                pfmd.setGroupName(LookupStore.getFieldGrpName(Short.valueOf(rs.getShort(8)).toString()));
                pfmd.setDatatype(rs.getString(9));
                pfmd.setDescription(rs.getString(10));
				pfmd.setDisplayable(SQLWrappers.getBoolean(rs, 11));
				if (pfmd.getTable() == null || pfmd.getTable().length() == 0) 
				{
					pfmd.setExtended(true);
					pfmd.setValidValues(rs.getString(12));
					pfmd.setDefaultValue(rs.getString(13));
					if (SQLWrappers.getBoolean(rs, 14)) pfmd.delete();
                } else {
                    pfmd.setExtended(false);
				}
			}
          
        } finally {
            if (rs != null) 
               rs.close();
            SQLStatements.releaseStatement(stmt);
        }
        
        return pfmd;
    }

    /** Adds new field definition.
        @param md <code>ProfileFieldMetaData</code> object. */
    public static void addFieldDefinition(ProfileFieldMetaData md) throws SQLException, ProfileStoreException 
    {
        Connection conn = null;

        try 
        {
            conn = Datastore.getConnection();
            addFieldDefinition(conn, md);       
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);      
            throw sqlex;
        } finally {
            if (conn != null) 
                Datastore.releaseConnection(conn);
        }
    }
    
    /** Adds new field definition.
        @param conn Connection object.
        @param md <code>ProfileFieldMetaData</code> object. */
    public static void addFieldDefinition(Connection conn, ProfileFieldMetaData md) throws SQLException, ProfileStoreException 
    {
        // Get ID for the definition fields - existing or from counter
        String id = md.getFieldID();
        if (id == null) 
        {
            // Only a null ID draws a new one from Counter, and an empty string is kept as it is.
            // The new ID is written into md before the insert, so md keeps it even when the insert
            // fails.
            id = Counter.next();
            md.setFieldID(id);
        }
        
        // Check to make sure this group ID exists.
        int groupID = md.getGroupID();
        // The group is checked before any statement is prepared, so an unknown group fails without
        // touching ProfileField.
        if (!ProfileChecker.groupExists(conn, groupID))       
            throw new ProfileStoreException(SystemLog2.clientFormat(
                   3, 4113, Integer.toString(groupID)));

        PreparedStatement stmt = null;

        try 
        {
            // Insert field definition into ProfileField table.
            stmt = SQLStatements.prepareStatement(conn, "pro.insert.flddef");		
            // Parameter positions 1 to 14 must follow the placeholder order of the
            // pro.insert.flddef statement.
            SQLWrappers.setCharString(stmt, 1, id);
            SQLWrappers.setCharString(stmt, 2, md.getFieldName(),(short)1);
            SQLWrappers.setBoolean(stmt, 3, md.isRegistration());
            SQLWrappers.setBoolean(stmt, 4, md.isRequired());
            SQLWrappers.setChoppedString(stmt, 5, md.getDatatype(), "ProfileField.DataType");
            SQLWrappers.setString(stmt, 6, md.getValidValueString(),(short)2);
            SQLWrappers.setChoppedString(stmt, 7, md.getDefaultValue(), "ProfileField.DefaultValue",(short)2);
            SQLWrappers.setChoppedString(stmt, 8, md.getTable(), "ProfileField.ProfileTbl");
            SQLWrappers.setChoppedString(stmt, 9, md.getColumn(), "ProfileField.ProfileCol");	
            SQLWrappers.setBoolean(stmt, 10, md.isDeleted());		
            stmt.setInt(11, groupID);
            stmt.setInt(12, md.getMaxLength());
            SQLWrappers.setChoppedString(stmt, 13, md.getDescription(), "ProfileField.Description",(short)1);	
			SQLWrappers.setBoolean(stmt, 14, md.isDisplayable());
			int rows = stmt.executeUpdate();

			// Zero inserted rows is reported as an error instead of returning silently.
			if (rows == 0) 
				throw new ProfileStoreException(SystemLog2.clientFormat(0, 2012));
        } finally {
            SQLStatements.releaseStatement(stmt);	
        }
    }
   
	/** Updates field definition.
        @param md <code>ProfileFieldMetaData</code> object. */
    public static void updateFieldDefinition(ProfileFieldMetaData md) throws SQLException, ProfileStoreException 
    {
        Connection conn = null;

        try 
        {
            conn = Datastore.getConnection();
            updateFieldDefinition(conn, md);       
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);      
            throw sqlex;
        } finally {
            if (conn != null) 
                Datastore.releaseConnection(conn);
        }
    }

    /** Updates field definition.
        @param conn Connection object.
        @param md <code>ProfileFieldMetaData</code> object. */
    public static void updateFieldDefinition(Connection conn, ProfileFieldMetaData md) throws SQLException, ProfileStoreException 
    {
        // The group must exist before the row is rewritten; otherwise this throws without
        // preparing a statement.
        int groupID = md.getGroupID();
        if (!ProfileChecker.groupExists(conn, groupID))       
            throw new ProfileStoreException(SystemLog2.clientFormat(
                3, 4113, Integer.toString(groupID)));

        PreparedStatement stmt = null;

        try 
        {
            // Update field definition into ProfileField table.
            stmt = SQLStatements.prepareStatement(conn, "pro.updt.flddef");		
            // These are the insert bindings shifted down one position, without displayable. The
            // field ID is bound last, at 13.
            SQLWrappers.setCharString(stmt, 1, md.getFieldName(),(short)1);
            SQLWrappers.setBoolean(stmt, 2, md.isRegistration());
            SQLWrappers.setBoolean(stmt, 3, md.isRequired());
            SQLWrappers.setChoppedString(stmt, 4, md.getDatatype(), "ProfileField.DataType");
            SQLWrappers.setString(stmt, 5, md.getValidValueString(),(short)2);
            SQLWrappers.setChoppedString(stmt, 6, md.getDefaultValue(), "ProfileField.DefaultValue",(short)2);
            SQLWrappers.setChoppedString(stmt, 7, md.getTable(), "ProfileField.ProfileTbl");
            SQLWrappers.setChoppedString(stmt, 8, md.getColumn(), "ProfileField.ProfileCol");	
            SQLWrappers.setBoolean(stmt, 9, md.isDeleted());		
            stmt.setInt(10, groupID);
            stmt.setInt(11, md.getMaxLength());
            SQLWrappers.setChoppedString(stmt, 12, md.getDescription(), "ProfileField.Description",(short)1);
            SQLWrappers.setString(stmt, 13, md.getFieldID());
			int rows = stmt.executeUpdate();
            // Exactly one row must change. Zero and several both throw, with the count in the
            // message.
            if (rows != 1) 			
    			throw new ProfileStoreException(SystemLog2.clientFormat(0, 2040, "Field Definition", I18NUtil.formatNumber(rows)));        
        } finally {
            SQLStatements.releaseStatement(stmt);	
        }
    }

	/** Marks field as deleted, then updates field definition.
        @param md <code>ProfileFieldMetaData</code> object. */
    public static void safeDeleteFieldDefinition(ProfileFieldMetaData md) throws SQLException, ProfileStoreException 
    {
        Connection conn = null;

        try 
        {
            conn = Datastore.getConnection();
            safeDeleteFieldDefinition(conn, md);       
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);      
            throw sqlex;
        } finally {
            if (conn != null) 
                Datastore.releaseConnection(conn);
        }
    }

    /** Marks field as deleted, then updates field definition.
        @param conn Connection object.
        @param md A <code>ProfileFieldMetaData</code> object. */
    public static void safeDeleteFieldDefinition(Connection conn, ProfileFieldMetaData md) throws SQLException, ProfileStoreException 
    {
        // md is marked deleted before the update and stays marked if the update throws. This path
        // updates the row, unlike deleteFieldDefinition, which runs a delete statement.
        md.delete();
        updateFieldDefinition(conn, md);
    }
  
    /** Deletes field definition.
        @param fldID ID of the field.
    @see com.wm.app.tn.profile.ProfileFieldMetaData */
    public static void deleteFieldDefinition(String fldID) throws SQLException, ProfileStoreException 
    {
        Connection conn = null;

        try 
        {
            conn = Datastore.getConnection();
            deleteFieldDefinition(conn, fldID);       
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);      
            throw sqlex;
        } finally {
            if (conn != null) 
                Datastore.releaseConnection(conn);
        }
    }

    /** Deletes field definition from ProfileField table.
        @param conn Connection object.
        @param fldID ID of the field. */
    public static void deleteFieldDefinition(Connection conn, String fldID) throws SQLException, ProfileStoreException 
    {
        PreparedStatement stmt = null;
        
		try 
		{
            stmt = SQLStatements.prepareStatement(conn, "pro.del.flddef");
            SQLWrappers.setString(stmt, 1, fldID);
            int rows = stmt.executeUpdate();

			// Throwing here skips ProfileDictionary.init, so dictionaries are reloaded only after
			// exactly one row was removed.
			if (rows != 1) 
    			throw new ProfileStoreException(SystemLog2.clientFormat(0, 2006, "ProfileField", I18NUtil.formatNumber(rows)));
        
			// Refresh all dictionaries so that none still refers to the deleted field.
			ProfileDictionary.init();
		} finally {
            SQLStatements.releaseStatement(stmt);	
        }
    }
 
    /** Collects the standard fields, the active extended fields and the
        deleted extended fields of a group.
        @param groupID Group ID of the dictionary.
    @return Collection of type <code> ProfileFieldMetaData</code>. */
    public static Enumeration getGroupFieldDefs(int groupID)
    throws SQLException, ProfileStoreException {
        
        Connection conn = null;
        Enumeration en;
		Vector v = new Vector();
        
        try {
            conn = Datastore.getConnection();
            
			// One connection serves all three reads, so the result lists active standard fields,
			// then active extended fields, then deleted extended fields. Deleted standard fields
			// are never requested. A group with no fields yields an empty enumeration rather than
			// an error.
			en = getGroupFieldDefs(conn, groupID, false, false);
			while (en.hasMoreElements()) v.addElement(en.nextElement());
			en = getGroupFieldDefs(conn, groupID, true, false);
			while (en.hasMoreElements()) v.addElement(en.nextElement());
			en = getGroupFieldDefs(conn, groupID, true, true);
			while (en.hasMoreElements()) v.addElement(en.nextElement());

        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (conn != null) Datastore.releaseConnection(conn);
        }	
		
        return v.elements();
    }
   
	/** 
	 * Checks for existence of a field. If the table and column are not set
	 * then that indicates that the field being check for is extended field.
	 * @param name - name of field to check for
	 * @param table - name of table for standard field
	 * @param col - name of column in table for standard field
	 * @return - true if the field exists
	 */
	public static boolean doesFieldExists(String name, String table, String col) throws SQLException
	{
		Connection conn = null;
		boolean exists = false;

		try
		{
			conn = Datastore.getConnection();
			exists = doesFieldExists(conn, name, table, col);
		}
		catch (SQLException sqlex)
		{
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		}
		finally
		{
			if (conn != null)
				Datastore.releaseConnection(conn);
		}
		return exists;
	}
	
	/**
	 * This is the connection-taking form. The caller owns conn, which is not released here.
	 */
	public static boolean doesFieldExists(Connection conn, String name, String table, String col) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;

		try 
		{
			// The field is looked up as extended only when both table and col are empty. If just
			// one is empty, the standard query runs with that empty value.
			if (Strings.isEmpty(table) && Strings.isEmpty(col))
			{
				//field is extended field
				stmt = SQLStatements.prepareStatement(conn, "pro.extflddef.exists");
				SQLWrappers.setString(stmt, 1, name, (short)1);
				SQLWrappers.setString(stmt, 2, name, (short)2);
			}
			else
			{
				// field is standard field
				stmt = SQLStatements.prepareStatement(conn, "pro.stdflddef.exists");
				SQLWrappers.setString(stmt, 1, name, (short)1); 
				SQLWrappers.setString(stmt, 2, table, (short)1);
				SQLWrappers.setString(stmt, 3, col, (short)1);
			}
			// Run the query
			rs = stmt.executeQuery();
			// A count above zero means the field exists. No row leaves exists false.
			if (rs != null && rs.next())
			{
				int count = rs.getInt(1); //count will only be 1 column.					
				exists = (count > 0);				
			}
			// Returning inside try still runs the finally block, which closes the result set and
			// statement.
			return exists;
		} 
		finally 
		{
			if (rs != null) rs.close();
			SQLStatements.releaseStatement(stmt);
		}
	}
	
	/**
	 * Executes Query on ProfileField table and returns the field names
	 * matching the search pattern.
	 * @param regexName search pattern for the field name
	 * @return String array
	 */
	public static String[] queryFieldDefsByName(String regexName)
	{				
		StringBuffer query = new StringBuffer();
		query.append("select name from ProfileField");
		
		String whereClause = 
				GenericSearchParser.getGenericSearchSQL(regexName, new String[]{"name"});
		
		// A null clause from the parser means no filter, so every field name in ProfileField is
		// returned.
		if (whereClause != null) {
			query.append(" where ");
			query.append(whereClause);
		}
		
		String[] str=null;
		try
		{
			IData result = QueryResult.RunQuery(query.toString(), new String[]{"name"}, -1);
			Vector rows = (Vector) ValuesEmulator.get(result, "results");
			int count = ValuesEmulator.getInt(result, "resultCount");
			IData[] ids = new IData[count];
			// copyInto throws when results holds more entries than resultCount. Like a missing
			// results vector, that lands in the catch below, and the method returns null.
			rows.copyInto(ids);	
			str = new String[count];
			for(int i=0;i<count;i++)
			{
				str[i] = ValuesEmulator.getString(ids[i], "name");
			}
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Null, not an empty array, signals any failure. Errors are only printed to standard
		// error, never rethrown.
		return str;
	}
}
