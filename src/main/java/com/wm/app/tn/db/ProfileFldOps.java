package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

/**
	Defines the persistence operations for extended (custom) profile fields.
 */
public class ProfileFldOps {	
	
	/**
	 * Cache of profile group definitions, loaded once so that the group
	 * names need not be looked up again.
	 */
	public static Hashtable profGroups = null;
	/***
		Retrieves standard profile fields and/or extended fields.
		@param pid the PartnerID owning the fields.
		@param groupID the ID of the field group being retrieved, or -1 for all groups.
		@param extended whether to return the extended fields instead of the standard ones.
		@return an Enumeration of the fields
		@exception java.sql.SQLException a database error ocurred
		@exception com.wm.app.tn.profile.ProfileStoreException re-thrown exception
	 */
	public static Enumeration getGroupFields(String pid, int groupID, boolean extended)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
	  Connection conn = null;
	  Enumeration en = null;

	  try {
	      conn = Datastore.getConnection();
	      en = getGroupHelper(conn,pid,groupID,extended);
	  }
	  catch (SQLException sqlex) {
	      // The connection returned by handleSQLException is the one released in finally, so a
	      // replaced connection is not leaked.
	      conn = Datastore.handleSQLException(conn,sqlex);
	      throw sqlex; 
	  }
	  finally {
	      if ( conn != null )
		  Datastore.releaseConnection(conn);
	  }

	  return en; 
	}
	/**
	 * The caller owns conn; it is neither released nor passed through handleSQLException here.
	 */
	public static Enumeration getGroupFields(Connection conn, String pid, int groupID, boolean extended)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
	    return getGroupHelper(conn,pid,groupID,extended);
	}



	private static Enumeration getGroupHelper(Connection conn, String pid, int groupID, boolean extended)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  Vector flds = new Vector();

	  try {
	    if (extended) {
	      // A groupID of -1 selects the statement without a group filter, and parameter 3 is then
	      // not bound.
	      if (groupID != -1) {
		stmt = SQLStatements.prepareStatement(conn, "optimized.pro.select.extflddefs.groupid");
	      }
	      else {
		stmt = SQLStatements.prepareStatement(conn, "optimized.pro.select.extflddefs");
	      }
	      SQLWrappers.setCharString(stmt, 1, pid);
	      // Parameter 2 set to false keeps fields marked deleted out of the result.
	      SQLWrappers.setBoolean(stmt,2, false); // don't return deleted fields

	      if (groupID != -1) 
		{
		  stmt.setInt(3, groupID);
		}

	      rs = stmt.executeQuery();
		
		IData pf  = IDataFactory.create();
		IDataCursor pfCur = pf.getCursor();
		ProfileFieldMetaData pfmd = null;
		 
	      while ( rs.next() )
		{
		    pfmd = new ProfileFieldMetaData(); // get new, gc will reclaim

		    pfmd.setFieldID(rs.getString(1));		    
		    String name = rs.getString(2);
		    if (name != null) {
			 name = name.trim();
				String n = null;
				 try 
				 {
					// The stored name is used as a resource key; if no localized name exists, the
					// trimmed stored name is kept.
					n = ProfileFldDefOps.fldNames.getString(name);
				 }
				 catch (MissingResourceException mre)
				 {					  
				 }
				 pfmd.setFieldName((n==null)?name:n);
		    }
		    pfmd.setTable(rs.getString(3));
		    pfmd.setColumn(rs.getString(4));
		    pfmd.setRegistration(SQLWrappers.getBoolean(rs,5));
		    pfmd.setRequired(SQLWrappers.getBoolean(rs,6));
		    pfmd.setMaxLength(rs.getInt(7));
		    pfmd.setGroupID(rs.getShort(8));		    
              pfmd.setGroupName(LookupStore.getFieldGrpName(String.valueOf(Short.valueOf(rs.getShort(8)).intValue()))); // this call might need optimizing,
						// might be possible to cache the group ID name pairs ???
		    pfmd.setDatatype(rs.getString(9));
		    pfmd.setDescription(rs.getString(10));
		    pfmd.setDisplayable(SQLWrappers.getBoolean(rs,11));

		    // Set the extended field properties. If a table is defined,
		    // the field must be a standard field. 
		    if (pfmd.getTable() == null || pfmd.getTable().length() == 0) {
			pfmd.setExtended(true);		    
			pfmd.setValidValues(rs.getString(12));
			pfmd.setDefaultValue(rs.getString(13));
			if (SQLWrappers.getBoolean(rs, 14)) {
			    pfmd.delete();
			}
		    }
		    else {
			pfmd.setExtended(false); // it's standard
		    }

		   
		    ExtendedProfileField epf = new ExtendedProfileField(pid,pfmd);
		    // Same column order as the batch export method: String value in column 15, Binary in
		    // 16. "String" and "Char" both read the string column; other datatypes leave the
		    // value unset.
		    if (I18NUtil.isEqual(pfmd.getDatatype(), "String")
		    		|| I18NUtil.isEqual(pfmd.getDatatype(), "Char")) {
			epf.setValue(rs.getString(15));
		    }
		    else if (I18NUtil.isEqual(pfmd.getDatatype(), "Binary")) {
			epf.setValue(rs.getBytes(16));
		    }
		    flds.addElement(epf);

		  
		}

	      rs.close();
		if(pfCur != null)
		 {
			pfCur.destroy();
		 }

	    }
	    else {

	      // The standard field query filters only by groupID; pid is only copied into each
	      // resulting IData.
	      stmt = SQLStatements.prepareStatement(conn,"pro.select.stdflds");
	      stmt.setInt(1, groupID);
	      rs = stmt.executeQuery();

	      while ( rs.next() ) {
		  IData fld = IDataFromRow(rs,pid,extended); //create new on each iter.
		  flds.addElement(fld);
	      }

	      rs.close();
	    }        
	  }
	 catch (Throwable t)
	  {
		t.printStackTrace(); // debugging		
		if (t instanceof SQLException) throw (SQLException) t;
		if (t instanceof ProfileStoreException) throw (ProfileStoreException) t;
	  }
	  finally {
	      SQLWrappers.close(rs);
	      SQLStatements.releaseStatement(stmt);
	  }    

	  return flds.elements();
	}

	/**
	 * Retrieves a single extended ProfileField
	 *
	 	@param pid the PartnerID owning the fields
		@param name display or column name of the required field
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static ExtendedProfileField getExtendedField(String pid, String name)
	throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{ 
		Connection conn=null;
		ExtendedProfileField pf=null;
		try {
			conn = Datastore.getConnection();
			pf = getExtendedField(conn,pid,name);
		}
		catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn,sqlex);
			throw sqlex; 
		}
		finally {
			if ( conn != null ) 
				Datastore.releaseConnection(conn);
		}
		return pf;
	}

	/**
	 * Retrieves a single extended ProfileField
	 *
	 	@param pid the PartnerID owning the fields
		@param name display or column name of the required field
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static ExtendedProfileField getExtendedField(Connection conn, String pid, String name)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;           
		ExtendedProfileField pf = new ExtendedProfileField();

		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.select.extfld");
			// The same name is bound twice, once for each of the two name columns the query may
			// match.
			SQLWrappers.setString(stmt,1,name,(short) 1);
			SQLWrappers.setString(stmt,2,name,(short) 2);
			SQLWrappers.setCharString(stmt,3,pid);

			rs = stmt.executeQuery();
	      
			// Only the first matching row is used; if none matches, an empty ExtendedProfileField
			// is returned rather than null.
			if ( rs.next() ) { /* just grab first record, if found */

	  			ProfileFieldMetaData pfmd = new ProfileFieldMetaData();

	  			pfmd.setFieldID(rs.getString(1));
	  
	  			String fldName = rs.getString(2);
	  			if (fldName != null) {
					fldName = fldName.trim();
					String n = null;
					try 
					{
						n = ProfileFldDefOps.fldNames.getString(fldName);
					}
					catch (MissingResourceException mre)
					{
					}
					pfmd.setFieldName((n==null)?fldName:n);
	  			}

	  			pfmd.setTable(rs.getString(3));
	  			pfmd.setColumn(rs.getString(4));
	  			pfmd.setRegistration(SQLWrappers.getBoolean(rs,5));
	  			pfmd.setRequired(SQLWrappers.getBoolean(rs,6));
	  			pfmd.setMaxLength(rs.getInt(7));
	  			pfmd.setGroupID(rs.getShort(8));
	  			pfmd.setGroupName(LookupStore.getFieldGrpName(String.valueOf(Short.valueOf(rs.getShort(8)).intValue()))); // this call might need optimizing, 
						// might be possible to cache the group ID name pairs ???
	  			pfmd.setDatatype(rs.getString(9));
	  			pfmd.setDescription(rs.getString(10));
	  			pfmd.setDisplayable(SQLWrappers.getBoolean(rs,11));

	  			// Set the extended field properties. If a table is defined,
	  			// the field must be a standard field.

				if (pfmd.getTable() == null || pfmd.getTable().length() == 0)
				{
					pfmd.setExtended(true);
					pfmd.setValidValues(rs.getString(12));
					pfmd.setDefaultValue(rs.getString(13));
					if (SQLWrappers.getBoolean(rs, 14))
					{
						pfmd.delete();
					}
				}
				else
				{
					pfmd.setExtended(false); // it's standard

				}

				// Check for field type
				String type = pfmd.getDatatype();

				// In pro.select.extfld the string value is column 16 and binary column 15;
				// "String" and "Char" both read the string column.
				if (I18NUtil.isEqual(type, "String")) // done in this manner
					// as the value could be null
					// and the type cannot be determined from it
				{
					pf.setValue(rs.getString(16)); //string case
				}
				else if (I18NUtil.isEqual(type, "Char")) {
					pf.setValue(rs.getString(16));
				}
				else if (I18NUtil.isEqual(type, "Binary"))
				{
					pf.setValue(rs.getBytes(15)); //binary case
				}       

				pf.setMetaData(pfmd);
				// The field is stamped with the requested pid whatever partner the row belongs to.
				pf.setPartnerID(pid); // set pid
				// as it might not be owned
				// by the calling partner
	    }
		}
		finally
		{
			if ( rs != null )
				rs.close();
			SQLStatements.releaseStatement(stmt);
		}
      
		return pf;
	}



	/***
	* Get an extended field by ID for a specific trading partner
	*
	* @param pid the PartnerID owning the fields
	* @param ID the ID attribute of the ProfileFieldMetaData object
 	* @throws SQLException
 	* @throws com.wm.app.tn.profile.ProfileStoreException
	*/
	public static ExtendedProfileField getExtendedFieldByID(String pid, String ID)
	throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
		Connection conn=null;
		PreparedStatement stmt=null;
		ResultSet rs = null;  
		ExtendedProfileField pf=null;

		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "pro.select.extfld.id");
			SQLWrappers.setString(stmt,1,ID);
			SQLWrappers.setCharString(stmt, 2, pid);
			rs = stmt.executeQuery();

	  		if ( rs.next() ) { /* just grab first record, if found */
	    		ProfileFieldMetaData pfmd = new ProfileFieldMetaData();

	    		pfmd.setFieldID(rs.getString(1));

	    		String fldName = rs.getString(2);
	    		if (fldName != null) {
					fldName = fldName.trim();
					String n = null;
					try 
					{
						n = ProfileFldDefOps.fldNames.getString(fldName);
					}
					catch (MissingResourceException mre)
					{				    		 
					}
					pfmd.setFieldName((n==null)?fldName:n);
	    		}

	    		pfmd.setTable(rs.getString(3));
	    		pfmd.setColumn(rs.getString(4));
	    		pfmd.setRegistration(SQLWrappers.getBoolean(rs,5));
	    		pfmd.setRequired(SQLWrappers.getBoolean(rs,6));
	    		pfmd.setMaxLength(rs.getInt(7));
	    		pfmd.setGroupID(rs.getShort(8));
	    		pfmd.setGroupName(LookupStore.getFieldGrpName(String.valueOf(Short.valueOf(rs.getShort(8)).intValue()))); // this call might need optimizing,
						// might be possible to cache the group ID name pairs ???
	    		pfmd.setDatatype(rs.getString(9));
	    		pfmd.setDescription(rs.getString(10));
	    		pfmd.setDisplayable(SQLWrappers.getBoolean(rs,11));

	    		// Set the extended field properties. If a table is defined,
	    		// the field must be a standard field.
				if (pfmd.getTable() == null || pfmd.getTable().length() == 0)
				{
					pfmd.setExtended(true);
					pfmd.setValidValues(rs.getString(12));
					pfmd.setDefaultValue(rs.getString(13));
					if (SQLWrappers.getBoolean(rs, 14))
					{
						pfmd.delete();
					}
				}
				else
				{
					pfmd.setExtended(false); // it's standard
				}

				String type = pfmd.getDatatype();

				// Unlike the name lookup, no match here leaves pf null, which
				// getExtendedFieldValue relies on.
				pf = new ExtendedProfileField();

				if (I18NUtil.isEqual(type, "String")) // done in this manner
					// as the value could be null
					// and the type cannot be determined from it
				{
					pf.setValue(rs.getString(16)); //string case
				}
				else if (I18NUtil.isEqual(type, "Char")) {
					pf.setValue(rs.getString(16));
				}
				else if (I18NUtil.isEqual(type, "Binary"))
				{
					pf.setValue(rs.getBytes(15)); //binary case
				}

				pf.setMetaData(pfmd);
				pf.setPartnerID(pid);
	   		}
		}
		catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn,sqlex);
			throw sqlex; 
		}
	  	finally {
	  		if ( rs != null )
				rs.close();
	  		if ( stmt != null )
				SQLStatements.releaseStatement(stmt);
	  		if ( conn != null )
				Datastore.releaseConnection(conn);
		}

		return pf;
	}

	/*
	* Retrieves a single extended ProfileField value. 
	*
	* @param pid the PartnerID owning the fields
	* @param ID the ID attribute of the ProfileFieldMetaData object
	* @return an Object that corresponds to a Trading Networks field value 
	* 			(e.g., String, byte[])
 	* @throws SQLException
 	* @throws com.wm.app.tn.profile.ProfileStoreException
	*
	*/
	public static Object getExtendedFieldValue(String pid, String ID)
	throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
	  	ExtendedProfileField pf = ProfileFldOps.getExtendedFieldByID(pid, ID);
	  	Object value = null;
	  	// A missing field and a field with no stored value both give null.
	  	if (pf != null) {
			value = pf.getValue();
		}
	  	return value;
	}

	/**
	 * Creates an ExtendedProfileField object from the parameters contained
	 * in a row resulting from a JDBC connection.
	 *
	 * @param rs the ResultSet to transform
	 * @param pid the PartnerID of the field
	 * @return the instantiated field
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	private static ExtendedProfileField fieldFromRow(ResultSet rs, String pid)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
       
	      ExtendedProfileField pf = new ExtendedProfileField();
	      ProfileFieldMetaData pfmd = new ProfileFieldMetaData();

	      pfmd.setFieldID(rs.getString(1));
	      
	      String name = rs.getString(2);
	      if (name != null) {
		  name = name.trim();
		  String n = null;
		  try 
			 {
				 n = ProfileFldDefOps.fldNames.getString(name);
			 }
			 catch (MissingResourceException mre)
			 {
			 }   
			 pfmd.setFieldName((n==null)?name:n);
	      }

	      pfmd.setTable(rs.getString(3));
	      pfmd.setColumn(rs.getString(4));
	      pfmd.setRegistration(SQLWrappers.getBoolean(rs,5));
	      pfmd.setRequired(SQLWrappers.getBoolean(rs,6));
	      pfmd.setMaxLength(rs.getInt(7));
	      pfmd.setGroupID(rs.getShort(8));
          pfmd.setGroupName(LookupStore.getFieldGrpName(String.valueOf(Short.valueOf(rs.getShort(8)).intValue()))); // this call might need optimizing, 
						// might be possible to cache the group ID name pairs ???
	      pfmd.setDatatype(rs.getString(9));
	      pfmd.setDescription(rs.getString(10));
	      pfmd.setDisplayable(SQLWrappers.getBoolean(rs,11));

	      // Set the extended field properties. If a table is defined,
	      // the field must be a standard field.
	      if (pfmd.getTable() == null || pfmd.getTable().length() == 0) {
		  pfmd.setExtended(true);
		  pfmd.setValidValues(rs.getString(12));
		  pfmd.setDefaultValue(rs.getString(13));
		  if (SQLWrappers.getBoolean(rs, 14)) {
		      pfmd.delete();
		  }
	      }
	      else {
		  pfmd.setExtended(false); // it's standard
	      }

	      // Check for field type 
	      String type = pfmd.getDatatype();
	      if (I18NUtil.isEqual(type, "String")) { // done in this manner
		  // as the value could be null
		  // and the type cannot be determined from it
		  pf.setValue(rs.getString(16));//string case
	      }
	      else if (I18NUtil.isEqual(type, "Char")) { 
		  pf.setValue(rs.getString(16));
	      }
	      else if (I18NUtil.isEqual(type, "Binary")) {
		  pf.setValue(rs.getBytes(15)); //binary case
	      }
      
	      pf.setMetaData(pfmd);
	      pf.setPartnerID(pid); // set pid as it might not be owned by the calling partner
      
	      return pf;

	}

	/**
	 * Creates an IData object from the parameters contained
	 * in a row resulting from a JDBC connection.
	 *
	 * @param rs the ResultSet to transform
	 * @param pid the PartnerID of the field
	 * @param extended whether extended fields were requested
	 * @return the instantiated field
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	private static  IData IDataFromRow(ResultSet rs, String pid,
		boolean extended) 
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{

		IData pf  = IDataFactory.create();
		IDataCursor pfCur = pf.getCursor();
		
		// PartnerID is inserted first so it precedes Value and MetaData in the IData.
		pfCur.insertAfter("PartnerID", pid);
		ProfileFieldMetaData pfmd = new ProfileFieldMetaData();

		pfmd.setFieldID(rs.getString(1));

		String name = rs.getString(2);
		if (name != null) {
			name = name.trim();
			String n = null;
			try 
			{
				n = ProfileFldDefOps.fldNames.getString(name);
			}
			catch (MissingResourceException mre)
			{			 
			}			
			pfmd.setFieldName((n==null)?name:n);
		}

		pfmd.setTable(rs.getString(3));
		pfmd.setColumn(rs.getString(4));
		pfmd.setRegistration(SQLWrappers.getBoolean(rs,5));
		pfmd.setRequired(SQLWrappers.getBoolean(rs,6));
		pfmd.setMaxLength(rs.getInt(7));
		pfmd.setGroupID(rs.getShort(8));
        pfmd.setGroupName(LookupStore.getFieldGrpName(String.valueOf(Short.valueOf(rs.getShort(8)).intValue()))); // this call might need optimizing, 
						// might be possible to cache the group ID name pairs ???
		pfmd.setDatatype(rs.getString(9));
		pfmd.setDescription(rs.getString(10));
		pfmd.setDisplayable(SQLWrappers.getBoolean(rs,11));

		// Set the extended field properties. If a table is defined,
		// the field must be a standard field.
		if (pfmd.getTable() == null || pfmd.getTable().length() == 0) {
			pfmd.setExtended(true);
			pfmd.setValidValues(rs.getString(12));
			pfmd.setDefaultValue(rs.getString(13));
			if (SQLWrappers.getBoolean(rs, 14)) {
				pfmd.delete();
			}
		}
		else {
			pfmd.setExtended(false); // it's standard
		}


		// Only extended fields get a "Value" entry; a datatype other than "String" or "Binary"
		// stores null.
		if (pfmd.isExtended()) {
			String type = pfmd.getDatatype();
			if (I18NUtil.isEqual(type, "String")) { // done in this manner
				// as the value could be null
				// and the type cannot be determined from it
				pfCur.insertAfter("Value", rs.getString(1));//string case
			}
			else if (I18NUtil.isEqual(type, "Binary")) {
				pfCur.insertAfter("Value",  rs.getBytes(2)); //binary case
			}
			else {
				pfCur.insertAfter("Value",  null); //bad case
			}
		}

		pfCur.insertAfter("MetaData",pfmd);		

		return pf;

	}

	//------------------------------------- INSERT, UDPATE or DELETE stuff ---------------------------------------//
	/** 
	   Add an extended profile field to the database.
		@param pid the PartnerID owning the field.
		@param fld the field being added.
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static void addExtendedField(String pid, ExtendedProfileField fld)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{       
		Connection conn=null;

		try {
			conn = Datastore.getConnection();
			addExtendedField(conn,pid,fld);
		}
		catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn,sqlex);
			throw sqlex; 
		}
		finally {
			if ( conn != null )
				Datastore.releaseConnection(conn);
		}
	}

	/** 
	   Add an extended profile field to the database.
		@param conn the physical database connnection.
		@param pid the PartnerID owning the field.
		@param fld the field being added.
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static void addExtendedField(Connection conn, String pid, ExtendedProfileField fld)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
		PreparedStatement stmt = null;
		// ID and name are read before the value checks so they are at hand for the error message
		// if the insert fails.
		String fldID =  fld.getMetaData().getFieldID();			// backup in case of error
		String fldNm =  fld.getName();							// backup in case of error
		byte[] valBinary = null;
		String valString = null;
		
		// A field with no value is skipped without checking that its definition exists, and
		// nothing is inserted.
		if(fld.getValue() == null)
		{
			return;		
		}

		// Only String and byte[] values can be stored; any other value type is refused before the
		// database is touched.
		if(fld.getValue() instanceof String)
		{		  						
			valString = (String)fld.getValue();
		}
		else
                if (fld.getValue() instanceof byte[]) {
                    valBinary = (byte[])fld.getValue();            
                }
		else
		{
			throw new com.wm.app.tn.profile.ProfileStoreException(SystemLog2.clientFormat(0, 2026,
					fld.getMetaData().getFieldName(), fld.getMetaData().getDatatype()));
		}

		// The field definition must exist before a value row is inserted; otherwise a
		// ProfileStoreException is raised instead of an SQL error.
		if (! ProfileChecker.fieldExists(conn,fldID)) {
			throw new com.wm.app.tn.profile.ProfileStoreException(SystemLog2.clientFormat(
				3, 4006, fldID));
		}

		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.insert.extfld");
			SQLWrappers.setCharString(stmt, 1, fldID);
			SQLWrappers.setCharString(stmt, 2, pid);

			// Database type 3 binds the text through setString; all other types bind it through
			// setLongString.
			if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)
			{
				SQLWrappers.setString(stmt, 3, valString, (short) 1);
			}
			else
			{
				SQLWrappers.setLongString(stmt, 3, valString, (short) 1);
			}

			// Exactly one of valString and valBinary is non-null here, so one value column is
			// always bound to null.
			SQLWrappers.setBinaryStream(stmt, 4, valBinary);
			SQLWrappers.setCharString(stmt, 5, fldNm);
	    
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			// The failure is logged with partner, field ID and name before the exception is
			// rethrown to the caller.
			SystemLog2.logWarning(0, 2121, new String[]{pid, fldID, fldNm, e.toString()});
	    	SystemLog2.log(8, e);
			// The returned connection is not kept; the caller still holds conn and must release
			// it.
			Datastore.handleSQLException(conn,e);
			throw e; // rethrow
		}
		finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/** 
 		Updates an extended profile field in the database.
		@param fld the field being updated.
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static void updateExtendedField(ExtendedProfileField fld)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
		Connection conn=null;

		try {
			conn = Datastore.getConnection();
			updateExtendedField(conn,fld);
		}
		catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn,sqlex);
			throw sqlex; 
		}
		finally {
			if ( conn != null ) 
				Datastore.releaseConnection(conn);
		}
	}

	/**
	    General update of extended fields. Fields that cannot be updated are added.
		@param conn the database connection to use.
		@param pid the partner being updated.
		@param flds the fields being updated or added.
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static void updateExtendedFields(Connection conn, String pid, Vector flds)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
		// A null list is a no-op; an empty list runs no statements.
		if (flds == null) return;

		ExtendedProfileField fld = null;
		for (Enumeration en=flds.elements(); en.hasMoreElements(); ) {
			fld = (ExtendedProfileField) en.nextElement();
			// Fields that carry no partner are bound to the calling partner before the update,
			// because the UPDATE and DELETE statements filter on the field's own partner ID, not
			// on pid.
			if (fld.getPartnerID() == null) {
				fld.setPartnerID(pid); // use calling partner
			}
			// A false result means no single row matched this field and partner, so the value is
			// inserted instead; a field whose value is empty was already deleted and returns true,
			// so it is never re-added.
			if ( ! updateExtendedField(conn,fld) ) {
				addExtendedField(conn,pid,fld);
			}
		}
	}

	/** 
 		Updates an extended profile field.
		@param conn the database connection to use.
		@param fld the field being updated.
		@return true if exactly one row was updated or the field was deleted
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static boolean updateExtendedField(Connection conn, ExtendedProfileField fld)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{ 
		PreparedStatement stmt = null;
		int rows;
		byte[] valBinary = null;
		String valString = null;

		// Values that are not Strings are treated as binary; an empty
		// value removes the field for this partner.
		if(fld.getValue() instanceof String)
		{
			 valString = (String)fld.getValue();

			// An empty or null String is a removal, not an update: the row for this partner is
			// deleted and true is returned, so callers never insert an empty value.
			if (valString == null || valString.length() == 0) {
				// delete the field for this partner
				deleteExtendedField(conn, fld.getPartnerID(), 
						    fld.getMetaData().getFieldID());
				return true;
			}	
		}
		else
		{
			// Any value that is not a String must be a byte array or null; a null value lands here
			// and is treated as empty, so it deletes the field.
			valBinary = (byte[])fld.getValue();

			if (valBinary == null || valBinary.length == 0) {
				// delete the field for this partner
				deleteExtendedField(conn, fld.getPartnerID(), 
						    fld.getMetaData().getFieldID());
				return true;
			}
		}

		String fldID =  fld.getMetaData().getFieldID();
		if (! ProfileChecker.fieldExists(conn,fldID)) {
			throw new com.wm.app.tn.profile.ProfileStoreException(SystemLog2.clientFormat(
				3, 4006,fldID));
		}
	    
		try {
	    	// The declared datatypes "String" and "Char" take the string statement; every other
	    	// datatype is written through the binary statement, using whichever
	    	// value was extracted above.
	    	if (I18NUtil.isEqual(fld.getMetaData().getDatatype(), "String")
	    			|| I18NUtil.isEqual(fld.getMetaData().getDatatype(), "Char")) {
				stmt = SQLStatements.prepareStatement(conn,"pro.updt.extfld.string");

				// large Strings go through setLongString except on database type 3
				if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE)
				{					
					 SQLWrappers.setString(stmt,1,valString, (short) 1);
				}
				else
				{
					 SQLWrappers.setLongString(stmt,1,valString,(short) 1);
				}
	    }
	    else {
				stmt = SQLStatements.prepareStatement(conn,"pro.updt.extfld.binary");
				SQLWrappers.setBinaryStream(stmt,1,valBinary);
	    }

	    // Parameters 2 and 3 are the same for both statements, so they are bound after the branch.
	    SQLWrappers.setCharString(stmt,2,fldID);
	    SQLWrappers.setCharString(stmt,3,fld.getPartnerID());
	    rows = stmt.executeUpdate();	   
	}
	finally {
	    SQLStatements.releaseStatement(stmt);
	}

	// Zero rows, or more than one, both report false; updateExtendedFields then inserts, so more
	// than one matching row leads to one more being added.
	return (rows == 1) ? true : false;

    }

	/** 
	    Deletes an extended profile field from the database.
		@param pid the partner ID of the field owner.
		@param pfID the database ID of the field to delete.
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static void deleteExtendedField(String pid, String pfID)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
	    Connection conn=null;

	    try {
			conn = Datastore.getConnection();
			deleteExtendedField(conn,pid,pfID);
	    }
	    catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn,sqlex);
			throw sqlex; 
	    }
	    finally {
			if ( conn != null ) 
			    Datastore.releaseConnection(conn);
	    }
	}

	/**
	    Deletes an extended profile field from the database.
		@param conn the database connection to use.
		@param pid the partner ID of the field owner.
		@param pfID the database ID of the field to delete.
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static void deleteExtendedField(Connection conn, String pid, String pfID)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
		PreparedStatement stmt = null;

		try {
			stmt = SQLStatements.prepareStatement(conn, "pro.del.extfld");
			SQLWrappers.setString(stmt,1,pfID);
			SQLWrappers.setCharString(stmt,2,pid);
			int rows = stmt.executeUpdate();
			// Deleting zero rows is accepted silently; only more than one deleted row for the same
			// field and partner is an error.
			if (rows > 1) {
				throw new com.wm.app.tn.profile.ProfileStoreException(SystemLog2.clientFormat(0, 
					2079, pfID, pid));
			}
		}   
		finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	    Deletes a set of extended profile fields from the database.
		@param conn the database connection to use.
		@param pid the partner ID of the field owner.
		@param groupID the group ID to which the fields belong.
	 * @throws SQLException
	 * @throws com.wm.app.tn.profile.ProfileStoreException
	 */
	public static void deleteExtendedFields(Connection conn, String pid, int groupID)
		throws SQLException, com.wm.app.tn.profile.ProfileStoreException
	{
		PreparedStatement stmt = null;

		try {
	    	stmt = SQLStatements.prepareStatement(conn, "pro.del.extflds");
	    	stmt.setInt(1,groupID);
	    	SQLWrappers.setCharString(stmt,2,pid);
	    	int rows = stmt.executeUpdate();
	    	// Here the rule is the reverse: deleting no fields of the group is an error, while any
	    	// positive count is accepted.
	    	if (rows == 0) {
	    		throw new com.wm.app.tn.profile.ProfileStoreException(SystemLog2.clientFormat(0, 
				2047, Integer.toString(groupID), pid));
	    	}
		} 
		finally {
	    	SQLStatements.releaseStatement(stmt);
		}
	}


	/**
	 * Returns a Vector of all extended profile field defs for a given PartnerID
	 */
	public static Vector getExtFldsForPartner(String pid) throws SQLException, com.wm.app.tn.profile.ProfileStoreException {
	  PreparedStatement stmt = null;
	  ResultSet rs = null;      
	  ExtendedProfileField pf = null;
	  Connection conn=null;
	  Vector v = new Vector();

	  try {
		conn = Datastore.getConnection();
	    stmt = SQLStatements.prepareStatement(conn,"select.all.extflds.for.partner");
	    // pid is bound with plain setString here, not setCharString as in the other queries.
	    stmt.setString(1,pid);
	    rs = stmt.executeQuery();

	    while (rs.next()) {
			ProfileFieldMetaData pfmd = new ProfileFieldMetaData();
			pfmd.setFieldID(rs.getString(1));

			String name = rs.getString(2);
			if (name != null) {
			name = name.trim();
			String n = null;
				 try 
				 {
					n = ProfileFldDefOps.fldNames.getString(name);
				 }
				 catch (MissingResourceException mre)
				 {
				 }
				 pfmd.setFieldName((n==null)?name:n);
			}

			pfmd.setTable(rs.getString(3));
			pfmd.setColumn(rs.getString(4));
			pfmd.setRegistration(SQLWrappers.getBoolean(rs,5));
			pfmd.setRequired(SQLWrappers.getBoolean(rs,6));
			pfmd.setMaxLength(rs.getInt(7));
			pfmd.setGroupID(rs.getShort(8));
            pfmd.setGroupName(LookupStore.getFieldGrpName(String.valueOf(Short.valueOf(rs.getShort(8)).intValue()))); // this call might need optimizing, 
						// might be possible to cache the group ID name pairs ???
			pfmd.setDatatype(rs.getString(9));
			pfmd.setDescription(rs.getString(10));
			pfmd.setDisplayable(SQLWrappers.getBoolean(rs,11));

			// Set the extended field properties. If a table is defined,
			// the field must be a standard field.
			if (pfmd.getTable() == null || pfmd.getTable().length() == 0) {
			pfmd.setExtended(true);
			pfmd.setValidValues(rs.getString(12));
			pfmd.setDefaultValue(rs.getString(13));
			if (SQLWrappers.getBoolean(rs, 14)) {
				pfmd.delete();
			}
			}
			else {
			pfmd.setExtended(false); // it's standard
			}

			// Create ExtendedProfileField
			ExtendedProfileField epf = new ExtendedProfileField(pid,pfmd);
			v.addElement(epf);
	    }
	  }
	  catch (SQLException e) {
	    conn = Datastore.handleSQLException(conn,e);
	    throw e; 
	  }
	  finally {
	    // The connection is released before the result set and statement are closed.
	    if ( conn != null ) {
	    Datastore.releaseConnection(conn);
	    }
	    if ( rs != null ) {
	    rs.close();
	    }
	    SQLStatements.releaseStatement(stmt);
	  }

	  return v;
	}

	public static Vector getExtendedFields() throws SQLException {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;      
	    ExtendedProfileField pf = null;
	    Connection conn=null;
	    Vector v = new Vector();
	    try {

	      conn = Datastore.getConnection();

	      stmt = SQLStatements.prepareStatement(conn,"select.all.extflds");
	      rs = stmt.executeQuery();
		  ExtendedProfileField epf;

	      while (rs.next()) {
			  // Rows are read with an empty partner ID because this query covers all partners.
			  epf = fieldFromRow(rs,""); // ignore the pid
			  v.add(epf);
	      }

	    }
	    catch (SQLException e) {
		conn = Datastore.handleSQLException(conn,e);
		throw e;
	    }
	    catch (Exception e) {
		throw new SQLException(e.toString());
	    }
	    finally {
	      if ( conn != null ) {
		Datastore.releaseConnection(conn);
	      }
	      if ( rs != null ) {
		rs.close();
	      }
	      SQLStatements.releaseStatement(stmt);
	    }

	    return v;
	}

	/**
	 * Custom fields retrival method optimized for batch exports of TP info. The group
	 * names are taken from the cached profile groups where available.
	 * @param partnerID -- of the TP whose profile is to be retrieved.
	 * @param displayName -- of the trading partner
	 * @return -- a Vector of ExtendedProfileField objects, or null if they could not be read
	 */
	public static Vector<ExtendedProfileField> getExtendedFields(String partnerID, String displayName)
	{	  
	    PreparedStatement stmt = null;
	    ResultSet rs = null;      	   
	    Connection conn=null;
	    Vector<ExtendedProfileField> flds = new Vector<ExtendedProfileField>();
	  
	    try 
	    {
	      conn = Datastore.getConnection();	      
	      
	      // The group table is loaded on first use and then kept for the life of the class; groups
	      // added later are not seen until profGroups is set back to null.
	      if(profGroups == null)
	      {	    	  
	    	  profGroups = Lookup.getAllProfileGroups();
	      }
	      
	      stmt = SQLStatements.prepareStatement(conn, "optimized.pro.select.extflddefs");
		  SQLWrappers.setCharString(stmt, 1, partnerID);
		  SQLWrappers.setBoolean(stmt,2, false); // don't return deleted fields
		  rs = stmt.executeQuery();

		  IData pf  = IDataFactory.create();
		  IDataCursor pfCur = pf.getCursor();
		  ProfileFieldMetaData pfmd = null;
		  
	      while (rs.next()) 
	      {	    	 
			    pfmd = new ProfileFieldMetaData();
			    pfmd.setFieldID(rs.getString(1));
			    String name = rs.getString(2);
			    if (name != null) 
			    {
					 name = name.trim();
					String n = null;
					 try 
					 {
						n = ProfileFldDefOps.fldNames.getString(name);
					 }
					 catch (MissingResourceException mre)
					 {						
					 }
					 pfmd.setFieldName((n==null)?name:n);
			    }
			    pfmd.setTable(rs.getString(3));
			    pfmd.setColumn(rs.getString(4));
			    pfmd.setRegistration(SQLWrappers.getBoolean(rs,5));
			    pfmd.setRequired(SQLWrappers.getBoolean(rs,6));
			    pfmd.setMaxLength(rs.getInt(7));
			    pfmd.setGroupID(rs.getShort(8));		    
		        pfmd.setGroupName(LookupStore.getFieldGrpName(String.valueOf(Short.valueOf(rs.getShort(8)).intValue()))); // this call might need optimizing, 
							// might be possible to cache the group ID name pairs ???
			    pfmd.setDatatype(rs.getString(9));
			    pfmd.setDescription(rs.getString(10));
			    pfmd.setDisplayable(SQLWrappers.getBoolean(rs,11));
	
			    // Set the extended field properties. If a table is defined,
			    // the field must be a standard field.
			    if (pfmd.getTable() == null || pfmd.getTable().length() == 0) 
			    {
					pfmd.setExtended(true);		    
					pfmd.setValidValues(rs.getString(12));
					pfmd.setDefaultValue(rs.getString(13));
					if (SQLWrappers.getBoolean(rs, 14)) 
					{
					    pfmd.delete();
					}
			    }
			    else 
			    {
					pfmd.setExtended(false); // it's standard
			    }
			    
			    // Get the display name for the field group
			    HashMap group = (HashMap)profGroups.get(pfmd.getGroupID());
			    if(group != null)
			    {			    	
			    	pfmd.setGroupName((String)group.get("groupName"));
			    }
			    
			    ExtendedProfileField epf = new ExtendedProfileField(partnerID,pfmd);
			    epf.setPartnerDisplayName(displayName);
			    
			    // In this query the String value is column 15 and the Binary value column 16, the
			    // reverse of the pro.select.extfld queries, so the indexes cannot be copied
			    // between methods. "String" and "Char" both read the string column.
			    if (I18NUtil.isEqual(pfmd.getDatatype(), "String")
			    		|| I18NUtil.isEqual(pfmd.getDatatype(), "Char")) {
					epf.setValue(rs.getString(15));
			    }
			    else if (I18NUtil.isEqual(pfmd.getDatatype(), "Binary")) {
					epf.setValue(rs.getBytes(16));
			    }
			    flds.addElement(epf);
		  }
	      if(pfCur != null)
			 {			
				pfCur.destroy();
			 }
	    }
		catch (Throwable t)
		{
			t.printStackTrace(); // debugging
			// A failed read returns null rather than the fields read so far.
			conn = Datastore.handleSQLException(conn, t);
			flds = null;
		}
	    finally 
	    {
	    	SQLWrappers.close(rs);
		    SQLStatements.releaseStatement(stmt);
		    // The connection is released without a null check, so this relies on releaseConnection
		    // accepting null if getConnection failed.
		    Datastore.releaseConnection(conn);
	    }

	    return flds;
	}
}
