/* Stand-in for the maker's network library (com.zallador.net): written from this project's callers; does the real work. */
package com.zallador.net;

/** Host names and addresses. */
public class IPAddressUtil {

    /** "host:port", with an IPv6 literal bracketed: "[::1]:5555". */
    public static String concatHostAndPortString(String host, String port) {
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        return host + ":" + port;
    }
}
