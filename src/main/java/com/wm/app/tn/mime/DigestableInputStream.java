/*
 * Wraps an input stream and feeds each byte read through it into a MessageDigestOutputStream once
 * setDigestInfo has named an algorithm. Skipped bytes bypass the digest. Marking is not supported.
 */
package com.wm.app.tn.mime;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

public class DigestableInputStream extends java.io.InputStream implements Digestable {
	InputStream _src = null;
	byte[] _digest = null;
	MessageDigestOutputStream _wrapper = null;
	String     _algorithm = null;
	String[]   _headersToDigest;
	boolean    _digestHeader;

	public DigestableInputStream(InputStream src) {
		_src = src;
	}

	public InputStream getOriginalStream() {
		return _src;
	}

	public void setDigestInfo(String alg, boolean digestHeader, String[] headersToDigest)
			throws NoSuchAlgorithmException {
		_digestHeader = digestHeader;
		_headersToDigest = headersToDigest;
		_algorithm = alg;
		// A null algorithm turns digesting off, and reads then pass bytes through unchanged.
		if (alg == null) {
			_wrapper = null;
		}
		else {
			_wrapper = new MessageDigestOutputStream(null, alg);
		}
	}

	public byte[] getDigestBytes() throws IOException {
		// Requires an earlier setDigestInfo with a non-null algorithm, since _wrapper is otherwise
		// null.
		return _wrapper.getDigest();
	}

	//
	// Delegated methods
	//
	public int read() throws IOException {
		int retval = _src.read();
		// Only real bytes are digested; the -1 end-of-stream value is not.
		if (retval >= 0 && _wrapper != null) {
			_wrapper.update((byte)retval);
		}

		return retval;
	}

	public int read(byte[] buf) throws IOException {
		int retval = _src.read(buf);
		if (retval >= 0 && _wrapper != null) {
			// Digests only the count actually read, which may be fewer than buf.length.
			_wrapper.update(buf, 0, retval);
		}

		return retval;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		int retval = _src.read(buf, off, len);
		if (retval >= 0 && _wrapper != null) {
			_wrapper.update(buf, off, retval);
		}

		return retval;
	}

	public long skip(long n) throws IOException {
		// Skipped bytes never reach the digest, so they are left out of the result.
		return _src.skip(n);
	}

	/**
	 * Does nothing; reset always throws, matching markSupported returning false.
	 */
	public synchronized void mark(int readLimit) {
	}

	public void reset() throws IOException {
		throw new IOException("Mark not supported");
	}

	public void close() throws IOException {
		_src.close();
	}

	public boolean markSupported() {
		return false;
	}

	public void digestHeader(MimePart part) throws IOException, MessagingException {
		// Hands the part to MimeDataUtil together with the wrapper and the header settings stored
		// by setDigestInfo.
		MimeDataUtil.digestHeader(part, _wrapper, _digestHeader, _headersToDigest);
	}
}
