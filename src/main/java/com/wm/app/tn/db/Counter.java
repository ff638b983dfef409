package com.wm.app.tn.db;

import java.security.SecureRandom;

/**
 * Hands out the 24-character keys used for rows, rules, jobs and documents, in the same form as
 * the fixed keys such as "000000000000000000000000": lower-case hex digits only.
 * The first 16 digits are a sequence made of the current time in milliseconds (shifted left by
 * 16 bits) that only ever grows within this JVM, so two calls never get the same value even when
 * the clock stands still or goes back. The last 8 digits are drawn at random once per JVM, so
 * servers sharing a database and restarted JVMs do not repeat each other's keys.
 */
public class Counter {

    private static final String jvmTag =
        String.format("%08x", new SecureRandom().nextInt());

    private static long last = 0L;

    public static String next() {
        long seq;
        synchronized (Counter.class) {
            // The clock shifted left 16 bits leaves 65,536 values per millisecond. At 1,000 ms the
            // floor is 65,536,000, and a second call in that millisecond gets 65,536,001.
            seq = Math.max(last + 1, System.currentTimeMillis() << 16);
            last = seq;
        }
        // Both halves are zero-padded hex (a negative tag prints as 8 digits), so every key is 24
        // characters.
        return String.format("%016x", seq) + jvmTag;
    }
}
