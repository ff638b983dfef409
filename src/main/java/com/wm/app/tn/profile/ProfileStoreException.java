package com.wm.app.tn.profile;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/**
 * A wrapper for exceptions that can occur when using Profile Stores.
 */
public class ProfileStoreException extends WrappedException {


  /**
   * Message only, with no wrapped cause.
   */
  public ProfileStoreException(String msg) {
    super(msg);
  }

  public ProfileStoreException(String msg, Exception e) {
    this(msg);
    addException(e);
  }

  /**
   * Each SQLException in the chain is added through SQLExceptionEnumeration.
   */
  public ProfileStoreException(String msg, SQLException e) {
    this(msg);
    addExceptions(new SQLExceptionEnumeration(e));
  }
  
}
