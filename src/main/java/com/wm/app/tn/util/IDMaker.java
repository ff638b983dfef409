package com.wm.app.tn.util;

import com.wm.app.tn.db.Counter;

/**
 * Makes unique IDs. Its callers put the value where a rule ID from Counter.next() belongs, so it
 * hands out the same 24-character form.
 */
public class IDMaker {

    public static String get() {
        // Delegating to Counter.next() keeps the form of a rule ID.
        return Counter.next();
    }
}
