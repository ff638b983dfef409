/*
 * S/MIME signed content that writes itself under a PKI profile's lock when the profile attached
 * through _profile asks for sync. Before the inherited headers are updated, it gives a base64
 * Content-Transfer-Encoding to every plain body part that lacks one.
 */
package com.wm.app.tn.mime;

import iaik.smime.SMimeBodyPart;
import iaik.smime.SignedContent;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class SignedContent_WM extends SignedContent 
{
  public PKIProfileBridge _profile = null;

  public SignedContent_WM(boolean implicit, String smimeType)
  {
    super(implicit,smimeType);
  }
  
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    if (_profile != null && _profile.performSync()) {
      synchronized(_profile.getSyncObject()) {
        super.writeTo(os);
      }
    } else {
      super.writeTo(os);
    }
  }
  
  /**
   * Parts that are SMimeBodyPart, or that already carry an encoding, are left as they are.
   */
  protected void updateHeaders() throws MessagingException {	
    getContentType();
    for(int i=0;i<parts.size();i++) {
      MimeBodyPart tmp = (MimeBodyPart) parts.elementAt(i);
      String[] cte = tmp.getHeader("Content-Transfer-Encoding");
      if (!(tmp instanceof SMimeBodyPart)) {
        if (cte == null || cte.length == 0) {
          tmp.setHeader("Content-Transfer-Encoding","base64");
        }
      }
    }
    super.updateHeaders();
  }
}
