/* Stand-in for the host server's built-in service pub.event.nerv:send: written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * pub.event.nerv:send. There is no event bus here: each event (input "event": header/Kind,
 * header/Type and body) is logged and kept, the last 1000 in order of sending.
 */
public class EventSendService {
    private static final int KEEP = 1000;
    private static final List<IData> sent = new ArrayList<IData>();

    static void register() {
        Service.register("pub.event.nerv:send", EventSendService::send);
    }

    static IData send(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        IData event = IDataUtil.getIData(c, "event");
        c.destroy();
        if (event == null) throw new ServiceException("pub.event.nerv:send: no event");
        IDataCursor ec = event.getCursor();
        IData header = IDataUtil.getIData(ec, "header");
        ec.destroy();
        String type = null;
        if (header != null) {
            IDataCursor hc = header.getCursor();
            type = IDataUtil.getString(hc, "Type");
            hc.destroy();
        }
        Debug.log(4, "Event sent: " + type);
        synchronized (sent) {
            sent.add(event);
            if (sent.size() > KEEP) sent.remove(0);
        }
        return pipe;
    }

    /** Own API: the events sent so far (oldest first). */
    public static List<IData> getSent() {
        synchronized (sent) {
            return new ArrayList<IData>(sent);
        }
    }
}
