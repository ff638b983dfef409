/* Stand-in for the maker's codec library (com.webmethods.sc.codec.encode): written from this project's callers. */
package com.webmethods.sc.codec.encode;

/** The URL encoder; the project only obtains it. */
public class URLEncoder implements Encoder {

    public static Encoder encoder() {
        return new URLEncoder();
    }
}
