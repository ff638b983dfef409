/*
 * Exception carrying an optional message, with or without a single attached cause exception.
 */
package com.wm.app.tn.doc;

import com.wm.app.tn.err.WrappedException;

public class BizDocTypeRegException extends WrappedException {

  public BizDocTypeRegException() {
    super();
  }

  public BizDocTypeRegException(String str) {
    super(str);
  }

  public BizDocTypeRegException(String str, Exception e) {
    // Delegates to the message constructor, then attaches the given cause.
    this(str);
    addException(e);
  }
}
