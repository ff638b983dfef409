package com.wm.app.tn.onboarding;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated records from a character stream, one record per readRecord call.
 * Values may be quoted with '"'; inside quotes a doubled quote stands for one quote, and commas
 * and line breaks are part of the value. Records end at LF, CR or CRLF; blank lines are skipped.
 */
public class CSVReader {

	private Reader in;
	private String[] values;
	/**
	 * -2 marks an empty pushback slot; -1 cannot serve, since end of stream (-1) is itself pushed
	 * back after a closing quote or a lone CR.
	 */
	private int pushback = -2;

	public CSVReader(Reader in) {
		this.in = in;
	}

	/** A reader over the given CSV text. */
	public static CSVReader parse(String data) {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}
		return new CSVReader(new StringReader(data));
	}

	/**
	 * Reads the next record. Returns false when the stream has no more records.
	 */
	public boolean readRecord() throws IOException {
		if (in == null) {
			throw new IOException("CSVReader is closed");
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		int c;
		while ((c = read()) != -1) {
			if (quoted) {
				if (c == '"') {
					int n = read();
					if (n == '"') {
						field.append('"');
					} else {
						quoted = false;
						// The character after a closing quote is read again unquoted, so a comma
						// or line break right after the quote ends the field or the record.
						unread(n);
					}
				} else {
					field.append((char)c);
				}
			} else if (c == '"') {
				quoted = true;
				// Setting any here lets a line holding only "" give a record with one empty value.
				any = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
				any = true;
			} else if (c == '\r' || c == '\n') {
				if (c == '\r') {
					int n = read();
					if (n != '\n') {
						unread(n);
					}
				}
				// A line break ends the record only once something was read; a blank line is
				// skipped and reading goes on.
				if (any || field.length() > 0) {
					break;
				}
			} else {
				field.append((char)c);
				any = true;
			}
		}
		if (!any && field.length() == 0) {
			values = null;
			return false;
		}
		fields.add(field.toString());
		values = fields.toArray(new String[0]);
		return true;
	}

	/** The values of the record last read. */
	public String[] getValues() {
		return values;
	}

	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to release
			}
			in = null;
		}
	}

	private int read() throws IOException {
		if (pushback != -2) {
			int c = pushback;
			pushback = -2;
			return c;
		}
		return in.read();
	}

	private void unread(int c) {
		pushback = c;
	}
}
