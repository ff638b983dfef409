/* Stand-in for small host server services (wm.server:ping, pub.publish:publish) and for the
   notifier of the extended data collector module (wm.tnextdc.Notifier:sendNotification, which takes
   the monitoring notices and needs do nothing here): written from this project's callers. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * wm.server:ping answers with the date. pub.publish:publish hands the document to the services
 * subscribed to its document type in this JVM (as a trigger would: the document under the type's
 * name), each on a thread of its own.
 */
public class HostServices {
    private static final Map<String, List<String>> subscribers = new ConcurrentHashMap<String, List<String>>();

    static void register() {
        Service.register("wm.server:ping", p -> IDataFactory.create(new Object[][] {{"date", new java.util.Date().toString()}}));
        Service.register("pub.publish:publish", HostServices::publish);
        Service.register("wm.server.access:userAdd", p -> { UserManager.addUser(ValuesEmulator.getString(p, "username")); return p; });
        Service.register("wm.tnextdc.Notifier:sendNotification", p -> p);
    }

    /** Own API of the stand-in: the named service receives the documents published with that type. */
    public static void subscribe(String documentTypeName, String serviceName) {
        subscribers.computeIfAbsent(documentTypeName, k -> new CopyOnWriteArrayList<String>()).add(serviceName);
    }

    private static IData publish(IData p) throws Exception {
        String type = ValuesEmulator.getString(p, "documentTypeName");
        Object doc = ValuesEmulator.get(p, "document");
        List<String> subs = subscribers.get(type);
        if (subs == null) return null;
        for (String s : subs) {
            IData in = IDataFactory.create(new Object[][] {{type, doc}});
            NSName n = NSName.create(s);
            Service.doThreadInvoke(n.getInterfaceName(), n.getNodeName(), in);
        }
        return null;
    }
}
