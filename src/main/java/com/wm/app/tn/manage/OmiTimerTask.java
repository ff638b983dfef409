package com.wm.app.tn.manage;

/**
 * Contract polled by OmiTimer after each runTask() call to decide whether to repeat.
 */
public interface OmiTimerTask {
  
  /**
   * Is called repeatedly after a specified interval
   * until isTaskDone() or isTaskAborted() returns true,
   * or the retries are used up.
   */
  public void runTask();
  
  /**
   * Used by runTask() to signal to OmiTimer:run() that the
   * timer should stop carrying out runTask(), 
   * once runTask() returns.
   * 
   * Upon exiting runTask(), OmiTimer will call isTaskDone(),
   * to determine whether it should continue, carrying out
   * the task, or not.
   * @return true or false.  A return of true signals
   * to the timer that it should stop the task calls.  A
   * return of false results in the task continuing to run.
   */
  public boolean isTaskDone();
  
  /**
   * Returns true if subsequent retries of the task
   * should NOT occur.
   */
  public boolean isTaskAborted();
  
}
