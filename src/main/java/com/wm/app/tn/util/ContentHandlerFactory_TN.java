/*
 * Supplies content handlers by returning a new ContentHandler_XML_TN from each create() call.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandlerFactory;

public class ContentHandlerFactory_TN
  extends ContentHandlerFactory
{
  public ContentHandler create() {
    return new ContentHandler_XML_TN();
  }

}
