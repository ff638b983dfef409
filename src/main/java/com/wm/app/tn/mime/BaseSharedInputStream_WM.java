package com.wm.app.tn.mime;

import com.wm.app.tn.err.SystemLog2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;
import javax.mail.internet.SharedInputStream;

/**
 * A window over a shared source stream bounded by _start and _end, tracking position and feeding
 * each byte to the digest at most once.
 */
public abstract class BaseSharedInputStream_WM extends BufferedInputStream implements Digestable, SharedInputStream {
   /*
	* Our start and end offsets into the underlying InputStream
	* NOTE: _end == -1 means all available bytes from _start on.
	*/
	protected long _start;
	protected long _pos;
	protected long _end;

	/**
	 * Highest position ever reached; bytes re-read after reset or before this point are not
	 * digested again.
	 */
	protected long _highPos; // The substream's highest read position

	int    _buffer;
	int    _readLimit;
	long   _markStart = -1;
	long   _firstMark = -1;
	boolean _marked = false;
	MessageDigestOutputStream _digest;
	String     _algorithm;
	String[]   _headersToDigest;
	boolean    _digestHeader;

	protected InputStream _src;

	static int streamCount = 0;
	int thisStream;

	public BaseSharedInputStream_WM(int buffer) throws IOException {
		// The inherited buffer is unused; reads go straight to _src.
		super(new ByteArrayInputStream(new byte[0])); // just housekeeping
		_buffer = buffer;
		_pos = 0;
		_highPos = _pos;
		_end = -1;
		_start = 0;
		// The counter is static and not synchronized, so numbering is unique only when streams are
		// built on one thread.
		streamCount++;
		thisStream = streamCount;
	}

	protected BaseSharedInputStream_WM(long start, long end, int buffer) throws IOException {
		this(buffer);
		_start = start;
		_end = end;
	}

	public void setDigestInfo(String alg, boolean digestHeader, String[] headersToDigest) throws NoSuchAlgorithmException {
		_digestHeader = digestHeader;
		_headersToDigest = headersToDigest;
		_algorithm = alg;
		if (alg == null) {
			_digest = null;
		}
		else {
			_digest = new MessageDigestOutputStream(null, alg);
		}
	}

	public byte[] getDigestBytes() throws IOException {
		byte[] retval = null;
		if (_digest != null) {
			retval = _digest.getDigest();
		}
		return retval;
	}

	// pos is relative to the substream being read
	public long getPosition() {
		return _pos - _start;
	}

	// Creates a new substream, start is offset from the current
	// start of the substream
	// NOTE: _end except for the case where it is -1 is always
	// a fixed position.  -1 means read until the end of the
	// baseStream is reached.
	public InputStream newStream(long start, long end) {
		InputStream retval = null;
		try {
			long trueEnd = end;
			if (end == -1) {
				trueEnd = _end;
			}
			else {
				trueEnd = _start + end;
			}

			retval = getStream(start + _start, trueEnd);
		} catch (IOException io) {
			// ignored; null is returned
		}
		return retval;
	}

	public int read() throws IOException {
		int toRead = getToRead(1);
		if (toRead == 0) {
			return -1; // EOF
		}

		int bRead = _src.read();
		if (bRead >= 0) {
			_pos += 1;
		}
		else {
			// End of the source marks the position as -1, which also stops further digesting since
			// it can't exceed _highPos.
			_pos = -1;
		}

		// Only digest new bytes.
		// If we're skipping over old bytes then
		// no need to re-digest them
		if (_pos > _highPos) {
			_highPos = _pos;

			if (_digest != null) {
				if (bRead >=0) {
					_digest.update((byte)bRead);
				}
			}
		}

		return bRead;
	}

	public int read(byte[] buf) throws IOException {
		int toRead = getToRead(buf.length);
		if (toRead == 0) {
			return -1; // EOF
		}

		int bRead = read(buf, 0, toRead);
		return bRead;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		int toRead = getToRead(len);
		if (toRead == 0) {
			return -1; // EOF
		}

		int bRead = _src.read(buf, off, toRead);
		if (bRead >= 0) {
			_pos += bRead;
		}
		else {
			_pos = -1;
		}

		// Only digest new bytes.
		// If we're skipping over old bytes then
		// no need to re-digest them
		if (_pos > _highPos) {
			// Only digest from highPos to pos
			int digestOffset = off + (int)Math.max(0, _highPos - (_pos - bRead));
			int digestLen = bRead - (digestOffset - off);
			SystemLog2.log(10, "Offset = " + digestOffset + " Length = " + digestLen);
			if (_digest != null) {
				_digest.update(buf, digestOffset, digestLen);
			}
			_highPos = _pos;
		}

		return bRead;
	}

	public long skip(long n) throws IOException {
		//NOTE: The bSkipped value and what we say need to replay can be different
		//		for non-FileInputStream related streams
		long bSkipped = _src.skip(n);
		// Skipped bytes are counted in the position but never digested.
		_pos += bSkipped;

		return bSkipped;
	}

	public boolean markSupported() {
		return _src.markSupported();
	}

	public void mark(int readLimit) {
		_marked = true;
		_src.mark(readLimit);
		_markStart = _pos;
		_readLimit = readLimit;
	}

	public void reset() throws IOException {
		if (_marked) {
			_src.reset();
			// Position rewinds to the mark but _highPos does not, so replayed bytes are not
			// digested twice.
			_pos = _markStart;
			_marked = false;
			_markStart = -1;
		}
		else {
			throw new IOException("Invalid Mark");
		}
	}

	public void close() throws IOException {
		_src.close();
	}

	//
	// Protected methods
	//
	protected int getToRead(int toRead) {
		int retval = toRead;
		if (_end >= 0) {
			long bytesRemaining = _end - _pos;
			if (toRead > bytesRemaining) {
				retval = (int)bytesRemaining;
			}
		}

		return retval;
	}

	abstract protected BaseSharedInputStream_WM getStream(long start, long end)
			throws IOException;

	public void printInfo() {}

	public static void allStatus() {}

	/**
	 * Returns -1 while no source is set; bounded streams report remaining bytes in the window
	 * rather than asking the source.
	 */
	public int available() throws IOException {
		int retval = -1;
		if (_src != null) {
			if (_end == -1) {
				retval = _src.available();
			}
			else {
				retval = (int)(_end - _pos);
			}
		}

		return retval;
	}

	protected void finalize() {
		try {_src.close();} catch(Exception exc) {}
	}

	public void digestHeader(MimePart part) throws IOException, MessagingException {
		MimeDataUtil.digestHeader(part, _digest, _digestHeader, _headersToDigest);
	}
}
