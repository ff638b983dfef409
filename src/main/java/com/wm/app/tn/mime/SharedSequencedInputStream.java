/*
 * Presents a prefix byte array followed by a shared stream as one sequence, and lets callers open
 * further readers over any byte range of that combined data, each rebuilding its own source
 * through getSrc.
 */
package com.wm.app.tn.mime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.mail.internet.SharedInputStream;

/**
 * SharedSequencedInputStream is the same as SequenceInputStream but it supports multiple simultaneous InputStreams
 * on the same underlying InputStream.
 */
public class SharedSequencedInputStream extends BaseSharedInputStream_WM {

	byte[] _prefixBytes;
	SharedInputStream _stream2;

	public SharedSequencedInputStream(byte[] prefixBytes, SharedInputStream stream2) throws IOException {
		this(1024, prefixBytes, stream2);
	}

	public SharedSequencedInputStream(int buffer, byte[] prefixBytes, SharedInputStream stream2) throws IOException {
		super(buffer);
		_prefixBytes = prefixBytes;
		_stream2 = stream2;
		_src = getSrc();
	}

	public SharedSequencedInputStream(int buffer, byte[] prefixBytes, SharedInputStream stream2, long start, long end) throws IOException {
		super(start, end, buffer);
		_prefixBytes = prefixBytes;
		_stream2 = stream2;
		_src = getSrc();
		skip(_start); // skip any non-included bytes
	}

	protected InputStream getSrc() throws IOException {
		// The prefix is read first, so offsets count from its first byte; with a 10-byte prefix,
		// offset 12 is byte 2 of _stream2.
		return new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(_prefixBytes), (InputStream) _stream2), _buffer);
	}

	@Override
	public BaseSharedInputStream_WM getStream(long start, long end) throws IOException {
		// newStream(0, -1) gives the new reader its own copy of _stream2 from the start, so start
		// and end still cover the prefix.
		return new SharedSequencedInputStream(_buffer, _prefixBytes, (SharedInputStream) _stream2.newStream(0, -1), start, end);
	}
}
