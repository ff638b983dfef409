package com.wm.app.tn.util;

/**
 * Once posted it stays signaled, releasing every waiter, until semReset is called.
 */
public class LatchedSemaphore {

    /**
     * number of threads currently waiting.
     */
    int _waiters = 0;
    /**
     * has the semaphore been posted?
     */
    boolean _signaled = false;

    public LatchedSemaphore(boolean state) {
         _signaled = state;
    }

    public LatchedSemaphore() {
    }
    /**
     * causes thread to wait until the semaphore is posted.
     */
    public synchronized void semWait() 
	throws InterruptedException {
	semWait(0);
    }

    /**
     * causes thread to wait until the semaphore is posted,
     *  or until timeout millisecs have elapsed.
     *
     * @param time number of millis to wait. 0 means forever
     */
    public synchronized void semWait(int time) 
	throws InterruptedException {
	_waiters++;

	while (! _signaled) {		    
	    if (time == 0) {
		wait();
	    } else {
		wait(time);
		// A timed wait that ends unsignaled gives up after one wait rather than retrying for the
		// remaining time.
		if (! _signaled) {
		    break; // out of while
		}
	    }
	}

	_waiters--;
	// Each woken waiter wakes the next, so one notify in semPost is passed along to all waiting
	// threads.
	if (_signaled && _waiters > 0) {
	    notify();
	}
    }

    /**
     * signal that waiting threads can continue execution.
     * 
     */
    public synchronized void semPost() {
	_signaled = true;

	if (_waiters > 0) {
	    notify();
	}
    }

    /**
     * Has the semaphore been posted?
     *
     * @return true if posted and not reset since.
     */
    public synchronized boolean isSignaled() {
        return _signaled;
    }

    public synchronized void semReset() {
	_signaled = false;
    }

    /**
     * Waits and resets in one synchronized call, so only the first thread through consumes the
     * signal.
     */
    public synchronized void semWaitReset() 
	throws InterruptedException {
	semWait(0);
	semReset();
    }

    public synchronized void semWaitReset(int time) 
	throws InterruptedException {
	semWait(time);
	semReset();
    }
}
