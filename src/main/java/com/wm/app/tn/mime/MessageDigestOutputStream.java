package com.wm.app.tn.mime;

import com.wm.util.SecurityUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * The MessageDigestOutputStream Class provides an implementation
 * for OutputStream to write info to and then allows retrieval of
 * resulting MessageDigest object.
 */

public class MessageDigestOutputStream extends java.io.OutputStream {

    /**
     * Receives the raw bytes. The digest is fed separately through _encodedStream.
     */
    OutputStream _stream;
    long _bytesWritten = 0;

    MessageDigest _digest;
    DigestStream _digestStream;

    OutputStream _encodedStream;

    /**
     * Static lock, because count is shared by all instances.
     */
    static Object sync = new Object();
    static int count = 0;
    int id;
    /**
     * Create a MessageDigestOutputStream object. With a digestType of
     * null no message digest is computed.
     *
     * @exception NoSuchAlgorithmException If an instance of the
     * requested digest cannot be created.
     */

    public MessageDigestOutputStream(OutputStream stream, String digestType)
        throws NoSuchAlgorithmException
    {
        try {
	    if ( digestType != null) {
		// If digestType is null we will not be using the message digest
		// functionality.
		_digest = MessageDigest.getInstance(digestType, SecurityUtil.getFipsProvider());
		_digestStream = new DigestStream(_digest);
		_encodedStream = _digestStream;
	    }
	    _stream = stream;
        synchronized ( sync ) {
          // Gives each instance a distinct sequence number, even when streams are created on
          // several threads.
          id = ++count;
        }
	}
	catch(NoSuchProviderException nspe) {	
	    // Callers only have to handle NoSuchAlgorithmException. The provider failure is kept as
	    // the cause.
	    throw new NoSuchAlgorithmException(nspe.getMessage(), nspe);
	}
    }

    // Setup the encoding stream if needed.  Intended to be used to
    // change the encoding after construction.
    public void setEncoding(String encoding) throws MessagingException {
	if ( encoding == null) {
	    // Without an encoding, the digest is computed over the bytes exactly as written.
	    _encodedStream = _digestStream;
	} else {
	    // With an encoding, the digest covers the encoded form, while _stream still receives the
	    // unencoded bytes.
	    _encodedStream = MimeUtility.encode(_digestStream, encoding);
	}
    }

    public void setOutputStream(OutputStream stream) {
	// The previous stream is neither flushed nor closed.
	_stream = stream;
    }

    public MessageDigest getDigestObject() {
	return _digest;
    }

    /**
     * Updates message digests using the given byte[].
     *
     * @param arr the data to be used to update the digest.
     * @exception IOException Signals that an update failed due to an IO error.
     */

    public void update(byte[] arr)
	throws IOException
    {
        _encodedStream.write(arr);
    }

    /**
     * Updates message digests using the specified portion of the
     * specified byte[], starting from the specified index.
     *
     * @param arr the byte[] containing the data to be used to update
     * the message digest.
     * @param start the index at which to start updating the digest.
     * @param len the number of bytes to be updated.
     * @exception IOException Signals that an update failed due to an
     * IO error.
     */

    public void update(byte[] arr, int start, int len)
	throws IOException
    {
        _encodedStream.write(arr,start,len);
    }

    /**
     * Updates message digests using the given byte.
     *
     * @param ch the byte to be used to update the digest.
     * @exception IOException Signals that an update failed due to an
     * IO error.
     */

    public void update(byte ch)
	throws IOException
    {
        _encodedStream.write(ch);
    }

    /**
     * Close the stream.
     * @exception IOException Signals that an I/O error failed the attempt
     * to close the stream.
     */
    public void close()
        throws IOException
    {
        // Only the target stream is closed. The digest stays open until getDigest.
        if (_stream != null)
            _stream.close();
     }

    /**
     * Flushes the stream
     * @exception IOException Signals that an I/O error failed the attempt
     * to flush the stream.
     */
    public void flush()
        throws IOException
    {
        if (_stream != null)
            _stream.flush();
     }

    /**
     * Write data to the stream
     * @param arr A byte array that is written to the output stream.
     * @exception IOException Signals that an I/O error failed the attempt
     * to write to the stream.
     */
    public void write(byte[] arr)
        throws IOException
    {
        if (_encodedStream != null)
            _encodedStream.write(arr);
        // Counts the unencoded bytes, whatever encoding the digest sees.
        _bytesWritten += arr.length;
        if (_stream != null)
            _stream.write(arr);

    }

    /**
     * Write data to the stream
     * @param arr A byte array that is written to the output stream.
     * @param off Offset in the byte array to start writing from.
     * @param len Number of bytes to read from the byte array.
     * @exception IOException Signals that an I/O error failed the attempt
     * to write to the stream.
     */
    public void write(byte[] arr, int off, int len)
        throws IOException
    {
        if (_encodedStream != null)
            _encodedStream.write(arr,off,len);
        _bytesWritten += len;
        if (_stream != null)
            _stream.write(arr,off,len);
    }

    /**
     * Write data to the stream.
     * @param unicode An int whose low-order byte is written to
     * the stream.
     * @exception IOException Signals that an I/O error failed the attempt
     * to write to the stream.
     */
    public void write(int unicode)
        throws IOException
    {
        if (_encodedStream != null)
            _encodedStream.write(unicode);
        _bytesWritten++;
        if (_stream != null)
            _stream.write(unicode);
    }

    /**
     * Method to obtain the resulting output from the message digest
     * algorithm given the data passed to the stream.
     *
     * @return messagedigest the resulting 'digested' bytes.
     */

    public byte[] getDigest()
	throws IOException
    {
	if (_digest != null) {
	    // Closing pushes out any bytes the encoder still buffers, so the digest covers the full
	    // encoded content.
	    _encodedStream.flush();
	    _encodedStream.close();

	    // MessageDigest.digest resets the digest, so a second call does not repeat this result.
	    return _digest.digest();
	}
	// Null means no digest type was given at construction.
	return null;
    }

    public long getByteWrittenCount() {
        return _bytesWritten;
    }

    /**
     * Feeds every byte it is given into the MessageDigest and writes nothing else.
     */
    public class DigestStream extends OutputStream {
	MessageDigest _digest;

	public DigestStream(MessageDigest digest) {
	    _digest = digest;
	}

    	public void write(byte[] arr)
            throws IOException
	{
        if (_digest != null)
            _digest.update(arr);
	}

	public void write(byte[] arr, int start, int len)
	    throws IOException
	{
        if (_digest != null)
            _digest.update(arr,start,len);
	}

	public void write(int ch)
	    throws IOException
	{
        if (_digest != null)
            _digest.update((byte)ch);
	}

    }
}
