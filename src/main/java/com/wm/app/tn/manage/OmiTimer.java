package com.wm.app.tn.manage;

import com.wm.app.tn.err.SystemLog2;

/**
 * Runs a task after an optional delay and repeats it at a fixed interval while retries remain.
 */
public class OmiTimer implements Runnable {
  
  /*
   * retry frequency in milliseconds
   */
  private long interval;
  
  /*
   * number of times task should retry until giving up
   */
  private int retries;
  
  /**
   * # milliseconds delay before starting task
   */
  private long startDelay;
  
  /**
   * task to be run
   */
  private OmiTimerTask task;
  
  
  /**
   * flag, stop task retries if done
   */
  private boolean stopOnSuccess;
  
  public OmiTimer(long interval, int retries, long startDelay, OmiTimerTask task,
                  boolean stopOnSuccess) {
    this.interval = interval;
    this.retries = retries;
    this.startDelay = startDelay;
    this.task = task;
    this.stopOnSuccess = stopOnSuccess;
  }
  
  /**
   * @see java.lang.Runnable#run()
   */
  public void run() {
    
    if (task == null) {
      SystemLog2.logInfo(2, 4026);
      return;
    }
    
    if (startDelay > 0) {
      // wait before starting task
      try {
        // An interrupt only ends the wait early; the task still runs.
        Thread.currentThread().sleep(startDelay);
      } catch (InterruptedException ie) {}
    }
    
    // The task always runs at least once, even with zero retries.
    do {
      
      // run task
      task.runTask();
      
      // decrement retries
      retries--;
      
      // A non-positive interval means run once; this exits before the retry checks.
      if (interval <= 0) {
        // interval <= 0 means that we don't want to retry, so exit overall loop
        SystemLog2.logInfo(2, 4027);
        return;
      }
      
      // These branches only log; the loop condition below decides whether to run again.
      if (stopOnSuccess && task.isTaskDone()) {
        if (OmiUtils._debug) {
          System.out.println("*** task DONE, should exit ***");
        }
      } else if (task.isTaskAborted()) {
          if (OmiUtils._debug) {
            System.out.println("*** task ABORTED, should exit ***");
          }
      } else if ((retries > 0) && stopOnSuccess && !task.isTaskDone() && 
                 !task.isTaskAborted()) {
          if (OmiUtils._debug) {
            System.out.println("*** task NOT done and NOT aborted, should continue ***");
          }          
      }
      
      // wait one interval before running again
      try {
        // The timer sleeps one interval even when the loop is about to exit.
        Thread.currentThread().sleep(interval);
      } catch (InterruptedException ie) {}
    } while ((retries > 0) && stopOnSuccess && !task.isTaskDone() && 
             !task.isTaskAborted());
    
  }

}
