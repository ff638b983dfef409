/* Stand-in for the host server's own start: stands the host up on a server home, loads this
   package by calling its start, and keeps running until "stop" is typed (or the process ends). */
package com.wm.app.b2b.server;

import com.wm.app.tn.manage.TNStartup;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class HostMain {
    public static void main(String[] args) throws Exception {
        Server.setHomeDir(new File(args.length > 0 ? args[0] : "server").getAbsoluteFile());
        Server.setRunning(true);
        TNStartup.startup();
        System.out.println("Server home " + Server.getHomeDir() + ": package started; type stop to stop it.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("stop")) {
                TNStartup.shutdown();
                Server.setRunning(false);
                System.exit(0);
            }
        }
        Thread.currentThread().join();
    }
}
