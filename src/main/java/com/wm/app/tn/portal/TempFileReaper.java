package com.wm.app.tn.portal;

import com.wm.app.b2b.server.ServerThread;
import com.wm.util.Config;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Daemon that deletes temp files once they are older than tn.tmpfile.time minutes (default 120).
 * It scans every 10 minutes.
 */
public class TempFileReaper implements Runnable 
{
  private Thread runner;
  private int timeout = 10; // this is set to 10 minutes.
  private static TempFileReaper reaper;
  private static boolean enabled;
  private static Hashtable files = null;
  // maximum lifespan of a temp file in minutes before it is considered 'garbage'.
  private static final long maxtime = Config.getPositiveIntProperty(120, 
    "tn.tmpfile.time");

    private TempFileReaper() 
    {
      // This replaces the static table, so any files already registered are forgotten when a new
      // reaper is built.
      files = new Hashtable();
    }

    public static TempFileReaper init() 
    {
      // A second call returns the running reaper and does not start another thread.
      if (enabled) 
      {
        return reaper; // already started..
      }

      reaper = new TempFileReaper();
      enabled = true;
      // The thread is a daemon, so it does not keep the JVM alive.
      reaper.runner = new ServerThread(reaper);
      reaper.runner.setDaemon(true);
      reaper.runner.start();

      // Wait for sync safe initialization
      while (!reaper.runner.isAlive())
	  {
        Thread.yield();
      }

      return reaper;
    }

    public static TempFileReaper getTempFileReaper() 
    {
      if (enabled) 
      {
        return reaper; // already started..
      }
      else 
      {
        return null;
      }
    }

    /**
     * Deletes all registered files first, then stops the loop. It also interrupts the thread's
     * sleep unless shutdown is running on that thread itself.
     */
    public void shutdown() 
    {
      synchronized (files) 
      {
        removeObsoleteFiles(true); // forced removal for all existing.
      }

      // Force the Runnable to shutdown
      enabled = false;

      synchronized (reaper) 
      {
        reaper = null;
      } // end sync block

      // if runner is up, interrupt from wait state
      if (runner.isAlive() && runner != Thread.currentThread()) 
        runner.interrupt();
    }

    private void removeObsoleteFiles(boolean force) 
    {
      if (files == null)
        return;  

      synchronized (files) 
      {
        for (Enumeration keys = files.keys(); keys.hasMoreElements();) 
        {
          String fileName = (String) keys.nextElement();
          File f = new File(fileName);

          if (!f.exists()) 
          {
            // clean up dangling reference
            files.remove(fileName);
          }
          else 
          {
            if (force) 
            { 
              // The entry is removed from the table whether or not the delete succeeds.
              f.delete();
              files.remove(fileName);
            } 
            else 
            {
              long fileTimestamp = ((Long) files.get(fileName)).longValue();
              long currentTimestamp = System.currentTimeMillis();

              // maxtime is in minutes and is converted to milliseconds. For example, 120 minutes
              // gives 7,200,000 ms.
              if (currentTimestamp - fileTimestamp > maxtime * 60 * 1000) 
              {
                f.delete();
                files.remove(fileName);
              }
            } // end else no force
          } // endelse file exists
        } // end for
      } // end sync block
    } // end removeObsoleteFiles

    public void removeFile(String fileName) 
    {
      synchronized (files) 
      {
        files.remove(fileName);
      } // end sync block
    }

    public void addFile(String fileName) 
    {
      synchronized (files) 
      {
        // Registering the same name again resets its age clock.
        files.put(fileName, new Long(System.currentTimeMillis()));
      } // end sync block
    }

    public void run() 
    {
      while (enabled) 
      {
        removeObsoleteFiles(false);

        try 
        {
          // The interrupt from shutdown ends this wait early. The loop then sees enabled is false
          // and exits.
          Thread.currentThread().sleep(timeout * 60 * 1000);
        } 
        catch (InterruptedException ie) 
        {
          // need to just continue the loop.
        }
      } // end while enabled.
    }
}
