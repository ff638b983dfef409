/* Stand-in for the host's remote invoke service (pub.remote:invoke): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * pub.remote:invoke runs "$service" on the server named by "$alias" with the rest of the
 * pipeline and returns its outputs. The servers of a run are all in this JVM, so every alias
 * reaches this server; an empty alias or service fails.
 */
public class RemoteService {
    static void register() {
        Service.register("pub.remote:invoke", RemoteService::invoke);
    }

    private static IData invoke(IData pipe) throws Exception {
        IData in = IDataUtil.clone(pipe);
        IDataCursor c = in.getCursor();
        String alias = IDataUtil.getString(c, "$alias");
        String svc = IDataUtil.getString(c, "$service");
        if (alias == null || alias.length() == 0) throw new ServiceException("pub.remote:invoke: no $alias");
        if (svc == null || svc.length() == 0) throw new ServiceException("pub.remote:invoke: no $service");
        IDataUtil.remove(c, "$alias");
        IDataUtil.remove(c, "$service");
        IDataUtil.remove(c, "$close");
        c.destroy();
        return Service.doInvoke(NSName.create(svc), in);
    }
}
