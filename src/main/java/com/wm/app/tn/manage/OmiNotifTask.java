/*
 * Sends a status-change notification for one object. It builds an IData record with type, object,
 * new status and message, nests it in a pipeline under internalNotifRec, and invokes two
 * notification services as the Administrator user. As an OmiTimerTask it can be rerun by OmiTimer,
 * and taskDone becomes true only after both invocations return.
 */
package com.wm.app.tn.manage;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class OmiNotifTask implements OmiTimerTask {
  
  /*
   * vars for notification     
   */
  private String object;
  private String newStatus;
  private String message;
  
  /*
   * internal flags
   */
  private boolean taskDone    = false;
  private boolean taskAborted = false;  
  
  /*
   * constructor set object info
   */
  public OmiNotifTask(String o, String s, String m) {
    object = o;
    newStatus = s;
    message = m;
  }
  
  /**
   * @see OmiTimerTask#isTaskDone()
   */
  public boolean isTaskDone() {
    return taskDone;
  }
  
  /**
   * @see OmiTimerTask#isTaskAborted()
   */
  public boolean isTaskAborted() {
    return taskAborted;
  }
    
  /**
   * @see OmiTimerTask#runTask()
   */
  public void runTask() {
    
    // When OMI is disabled the task returns without setting taskDone, so a retrying timer calls it
    // again until its retries run out.
    if (!OmiUtils.isOmiEnabled()) {
      if (OmiUtils._debug) {
        System.out.println("*** TN mBeans not registered, skip task ***");
      }
      return;
    }
    
    /*
     * build notification doc
     */
    IData doc = IDataFactory.create();
    IDataCursor docCur = doc.getCursor();   
      
    docCur.insertAfter("type", "statusChange");
    docCur.insertAfter("object", object);
    docCur.insertAfter("newStatus", newStatus);
    docCur.insertAfter("message", message);
    
    docCur.destroy();
    
    /*
     * set doc on pipeline
     */
    IData pipe = IDataFactory.create();
    IDataCursor pipeCur = pipe.getCursor();
    
    pipeCur.insertAfter("internalNotifRec", doc);

    pipeCur.destroy();
    
    /*
     * invoke notification services as Administrator
     */
    User uCurr = null;
    try {
      // The caller's user is saved first so the finally block can restore it whether the
      // invocations succeed, throw, or are skipped.
      uCurr = InvokeState.getCurrentUser();
      InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
      if (Server.isRunning()) {
        Service.doInvoke("omi.wm.tn.notif", "sendNotif", pipe);
        Service.doInvoke("wm.tnextdc.Notifier", "sendNotification", pipe);
        // Set only after both services return; if the first one throws, the second is skipped and
        // the task stays not done.
        taskDone = true;
      } else {
        if (OmiUtils._debug)
          System.out.println("*** server NOT running or WmTN not fully loaded, skip task ****");
      } 
    } catch (Exception e) {
      if (OmiUtils._debug) {
        System.out.println("\n*** exception in omi.wm.tn.notif:sendNotif ***");
        e.printStackTrace();
      }
      return;
    } finally {
      InvokeState.setCurrentUser(uCurr);
    }
  }

}
