/* Stand-in for the host server API (com.wm.soap.encoding): written from this project's callers; does the real work. */
package com.wm.soap.encoding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Writes a date as an ISO 8601 date-time in UTC, e.g. 2024-05-01T10:15:30.000Z. */
public class ISO8601DateTimeCoder {

    public String encode(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }
}
