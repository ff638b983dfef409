/*
 * Lets a stream compute a message digest of the bytes it reads. Chosen MIME headers of a part can
 * be included, and the finished digest is returned as bytes.
 */
package com.wm.app.tn.mime;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

public interface Digestable {
	public void setDigestInfo(String alg, boolean digestHeader, String[] headers)
			throws NoSuchAlgorithmException;
	public byte[] getDigestBytes() throws IOException;
	public void   digestHeader(MimePart part) throws IOException, MessagingException;
}
