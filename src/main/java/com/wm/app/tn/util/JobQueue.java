/*
 * Bounded job queue: addJob enqueues Runnables, and a daemon thread started by the constructor
 * dequeues them, takes a permit from a counting semaphore sized to maxWorking, and hands each job
 * to ThreadManager. The semaphore caps how many jobs run at once. Each job receives the semaphore
 * through setCountingSemahore, and getWorking derives the running count from the permits left.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.tn.err.SystemLog2;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.SimpleQueue;

public class JobQueue
{
  /** the number of jobs that can be running concurrently. */
  private int        maxWorking;
  private int        maxWaiting;
  private int        warnWaiting;
  private SimpleQueue    waitQueue;
  private CountingSemaphore workSem;

  public JobQueue(int maxWorking, int maxWaiting, int warnWaiting)
  {
    SystemLog2.log(8, "Constructing JobQueue object");

    this.maxWorking = maxWorking;
    this.maxWaiting = maxWaiting;
    this.warnWaiting = warnWaiting;
    this.waitQueue = new SimpleQueue();
    this.waitQueue.setMax(maxWaiting);
    this.workSem = new CountingSemaphore(maxWorking);

    // Every field is assigned before the dispatcher starts, so dispatch never sees an unset queue
    // or semaphore; as a daemon thread, it does not hold the JVM open.
    final JobQueue parent = this;
    Thread runner = new Thread(new Runnable()
    {
      public void run()
      {
        parent.dispatch();
      }
    });

    runner.setDaemon(true);
    runner.start();

    SystemLog2.log(8, "Done Constructing JobQueue object");
  }

  /**
   * add a job to the queue. Throws if the queue is full.
   */
  public synchronized void addJob(Runnable job) throws Exception
  {
    // Throws once length reaches maxWaiting - 1, so with maxWaiting 10 adding fails while 9 jobs
    // are waiting.
    if (waitQueue.length() >= (maxWaiting - 1)) { // full
      throw new Exception(SystemLog2.clientFormat(2, 1059));
    }

    waitQueue.enq(job);

    if (waitQueue.length() > warnWaiting) {
      SystemLog2.logInfo(2, 1060, Integer.toString(waitQueue.length()));
    }
  }

  public int getMaxWorking() {
    return (this.maxWorking);
  }

  public int getMaxWaiting() {
    return (this.maxWaiting);
  }

  public int getWarnWaiting() {
    return (this.warnWaiting);
  }

  public int getWorking() {
    // With maxWorking 5 and 2 permits left, 3 jobs count as running.
    return (this.maxWorking - this.workSem.getSignalCount());
  }

  public int getWaiting() {
    return (this.waitQueue.length());
  }


  public synchronized void setMaxWorking(int newWorking) {
    // Adjusts permits by the difference, e.g. going from 5 to 8 adds 3; lowering the limit passes
    // a negative delta.
    this.workSem.semIncrBy(newWorking - this.maxWorking);
    this.maxWorking = newWorking;
  }

  public synchronized void setMaxWaiting(int newWaiting) {
    this.maxWaiting = newWaiting;
    this.waitQueue.setMax(newWaiting);
  }

  public synchronized void setWarnWaiting(int newWaiting) {
    this.warnWaiting = newWaiting;
  }

  /**
   * private task - continously gets waiting jobs and runs them.
   */
  private void dispatch()
  {
    TNServiceThread r;

    for (;;)
    {
      try
      {
        // A job that is not a TNServiceThread fails this cast and is logged by the catch and
        // dropped, before any permit is taken.
        r = (TNServiceThread) waitQueue.deq();    //această operație este una blocantă

        workSem.semWait();

        r.setCountingSemahore(workSem);
        ThreadManager.runTarget(r);

        Thread.currentThread().yield();
      }
      catch (Throwable e)
      {
        SystemLog2.logError(e);
      }
    }
  }
}
