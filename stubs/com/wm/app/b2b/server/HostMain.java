/* Stand-in for the host server's own start: stands the host up on a server home, loads this
   package by calling its start, and keeps running until stopped (Ctrl-C). */
package com.wm.app.b2b.server;

import com.wm.app.tn.manage.TNStartup;
import java.io.File;

public class HostMain {
    public static void main(String[] args) throws Exception {
        Server.setHomeDir(new File(args.length > 0 ? args[0] : "server").getAbsoluteFile());
        Server.setRunning(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            TNStartup.shutdown();
            Server.setRunning(false);
        }));
        TNStartup.startup();
        System.out.println("Server home " + Server.getHomeDir() + ": package started; Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
