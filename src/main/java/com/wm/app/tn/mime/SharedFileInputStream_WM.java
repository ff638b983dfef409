package com.wm.app.tn.mime;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SharedFileInputStream_WM is a class that can support multiple simultaneous InputStreams on the same underlying InputStream.
 * 
 */
public class SharedFileInputStream_WM extends BaseSharedInputStream_WM {

	String _file;

	/**
	 * @param filename Name of the file
	 * @throws IOException
	 */
	public SharedFileInputStream_WM(String filename) throws IOException {
		// Delegates with a default read buffer of 1024 bytes.
		this(1024, filename);
	}

	protected SharedFileInputStream_WM(long start, long end, int buffer, String filename) throws IOException {
		super(start, end, buffer);
		_file = filename;
		_src = getSrc();
		// Opens the file anew and discards bytes up to start, so each view has its own file handle
		// and position.
		skip(_start); // skip any non-included bytes
	}

	public SharedFileInputStream_WM(int buffer, String filename) throws IOException {
		super(buffer);
		_file = filename;
		_src = getSrc();
	}

	protected InputStream getSrc() throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(_file), _buffer);
	}

	@Override
	public BaseSharedInputStream_WM getStream(long start, long end) throws IOException {
		// Views share only the file name; a file changed between calls gives views different
		// content.
		return new SharedFileInputStream_WM(start, end, _buffer, _file);
	}

}
