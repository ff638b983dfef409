/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;

/** The host's journal log: one handler (the product/facility filter) and its producers. */
public class JournalLog {
    private static final JournalLogHandler HANDLER = new JournalLogHandler();

    public static JournalLogHandler getHandler() {
        return HANDLER;
    }

    public static JournalLogProducer newProducer() {
        return new JournalLogProducer(HANDLER);
    }
}
