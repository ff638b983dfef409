package com.wm.app.tn.doc;

/**
 * CorruptDocException: thrown in cases regarding corrupt documents.
 * The envelope of the corrupt document can be attached.
 */
public abstract class CorruptDocException extends BizDocTypeException {
  
  /**
   * Null until setEnvelope is called, so getEnvelope can return null.
   */
  BizDocEnvelope env;

  public CorruptDocException(String msg, Exception e) {
    super(msg, e);
  }
  
  public void setEnvelope(BizDocEnvelope env) {
    this.env = env;
  }
  
  public BizDocEnvelope getEnvelope() {
    return env;
  }
}
