/*
 * Writes Trading Networks diagnostic reports. getConfigData prints task-manager, delivery-group,
 * task-retry and temporary-storage settings, getConfigFile copies the raw properties.cnf bytes to
 * a stream, and getRuntimeData prints current thread, pending-task and storage usage. The job
 * manager section is printed only when JobMgr.getJobMgr returns non-null. The storage figures come
 * from ReservationAgent.current(). Each method returns the file name under which its output is
 * labelled: "TradingNetworks.txt" for both text reports, "TN_Properties.cnf" for the copied file.
 */
package com.wm.app.tn.util.diagnostic;

import com.wm.app.b2b.server.diagnostic.IDiagnosticData;
import com.wm.app.tn.db.DeliveryOperations;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.util.tspace.ReservationAgent;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Diagnostic data collector for Trading Networks. Supplies the
 * configuration data, the TN properties file and the runtime data
 * through the
 * {@link com.wm.app.b2b.server.diagnostic.IDiagnosticData} interface.
 */
public class TNDataCollector implements IDiagnosticData {
    /**
     * Prints configured limits rather than live counts; the delivery group and system property
     * lines below are printed even when there is no job manager.
     */
    public String getConfigData(PrintWriter pout) {
        pout.println("Trading Networks Config data");

        JobMgr jobmgr = JobMgr.getJobMgr();
        if (jobmgr != null) {
            // Task manager stuff
            pout.println("Task Manager");
            pout.print("   Thread Percentage: ");
            pout.println(jobmgr.getMaxThreadPoolPct());

            pout.print("   Sweep Time: ");
            long sweeptime = jobmgr.getSweepTime();
            // The sweep time is divided by 1000 only when positive, so 60000 prints as 60 seconds
            // while 0 or a negative value prints unchanged.
            if (sweeptime > 0) {
                sweeptime /= 1000;
            }
            pout.print(sweeptime);
            pout.println(" seconds");
            jobmgr.release();
        }

        // The group size and pause length come from DeliveryOperations, not the job manager, and
        // keep the indented layout of the Task Manager block.
        pout.print("   GroupSize tasks at startup: ");
        pout.println(DeliveryOperations.getGroupSize());

        pout.print("   Group Pause length: ");
        pout.print(DeliveryOperations.getPauseLength());
        pout.println(" seconds");

        // extra lines
        pout.println();
        pout.println();

        // Xaction properties
        pout.println("Service Excution Tasks");
        pout.print("   Max Retries: ");
        // These JVM system properties print their defaults of 0, 1 and 300 when unset.
        pout.println(System.getProperty("tn.task.maxRetries", "0"));

        pout.print("   Retry Factor: ");
        pout.println(System.getProperty("tn.task.retryFactor", "1"));

        pout.print("   Task time to wait: ");
        pout.println(System.getProperty("tn.task.ttw", "300"));

        // extra lines
        pout.println();
        pout.println();

        // put tspace as well
        pout.println("Temporary Storage (TSpace)");
        pout.print("   Location: ");
        pout.println(ReservationAgent.current().getStorageLocation());

        pout.print("   Maximum Size: ");
        pout.println(ReservationAgent.current().getStorageMax());

        return "TradingNetworks.txt";
    }

    /**
     * The path is relative to the server's working directory; read returns -1 at end of stream,
     * which ends the loop, and each chunk of up to 40000 bytes is written as read.
     */
    public String getConfigFile(OutputStream ostream)
            throws java.io.IOException {
        // copy the properties.cnf file
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                "packages/WmTN/config/properties.cnf"), 40000);
        byte[] data = new byte[40000];
        int bytesRead;

        while (true) {
            bytesRead = bis.read(data, 0, data.length);
            if (bytesRead < 0) {
                break;
            }
            ostream.write(data, 0, bytesRead);
        }

        return "TN_Properties.cnf";
    }

    public String getRuntimeData(PrintWriter pout) {
        pout.println("Trading Networks Runtime data");

        // Task manager stuff
        JobMgr jobmgr = JobMgr.getJobMgr();
        if (jobmgr != null) {
            pout.println("Task Manager");

            pout.print("   Enabled: ");
            pout.println(jobmgr.enabled());

            pout.print("   Consumed Threads: ");
            pout.println(jobmgr.getActiveJobCount());

            pout.print("   Available Threads: ");
            // Available threads are derived as the maximum minus the active count, so a maximum of
            // 20 with 7 active prints 13.
            pout.println(jobmgr.getMaxJobs() - jobmgr.getActiveJobCount());

            pout.print("   Pending Tasks Count: ");
        }
        // The pending count is read from the delivery store, so it is printed whether or not a job
        // manager was found.
        pout.println(DeliveryStore.numActiveJobs());

        // extra lines
        pout.println();
        pout.println();

        // put tspace as well
        pout.println("Temporary Storage (TSpace)");
        pout.print("   Used Storage: ");
        pout.println(ReservationAgent.current().getStorageInUse());

        pout.print("   Available Storage: ");
        // Available storage is the maximum minus what is in use, so a maximum of 1000 with 250
        // used prints 750.
        pout.println(ReservationAgent.current().getStorageMax()
                - ReservationAgent.current().getStorageInUse());

        pout.print("   Number of Reservations: ");
        pout.println(ReservationAgent.current().getReservationCount());

        pout.println();

        return "TradingNetworks.txt";
    }
}
