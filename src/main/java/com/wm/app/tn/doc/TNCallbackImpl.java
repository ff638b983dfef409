/*
 * Receives event-processing callbacks and reports only failures, joining the failure messages into
 * one string written to the system log.
 */
package com.wm.app.tn.doc;

import com.webmethods.optimize.management.intf.IEventCallback;
import com.wm.app.tn.err.SystemLog2;

import java.util.Iterator;
import java.util.List;

public class TNCallbackImpl implements IEventCallback{

	@Override
	public void failed(List<String> messages) {
		Iterator<String> itr = messages.iterator();
		StringBuffer buffer = new StringBuffer();
		while (itr.hasNext()) {
			// Each message gets a leading newline, so an empty list logs an empty string.
			buffer.append("\n");
			buffer.append(itr.next());
		}
		SystemLog2.log(6, 5, 4167,
				new String[] { buffer.toString() });	
	}

	@Override
	public void processed() {
	}

}
