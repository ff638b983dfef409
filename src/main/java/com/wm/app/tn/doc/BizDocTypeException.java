/*
 * Exception thrown by document type recognition, envelope creation and pipeline building, and the
 * base of the corrupt document exception.
 */
package com.wm.app.tn.doc;

import com.wm.app.tn.err.WrappedException;

public class BizDocTypeException extends WrappedException {
  public BizDocTypeException() {
    super();
  }

  public BizDocTypeException(String str) {
    super(str);
  }

  public BizDocTypeException(String str, Exception e) {
    // The message is set first, then the cause is added through the inherited addException.
    this(str);
    addException(e);
  }
}
