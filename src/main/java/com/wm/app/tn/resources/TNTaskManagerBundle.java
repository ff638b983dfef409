/*
 * Supplies the task manager's display names, description, contact text and tables describing its
 * attributes and operations as a ListResourceBundle keyed by strings.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

public class TNTaskManagerBundle extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Most values are strings, but the .attributes and .operations entries hold two-dimensional
	 * arrays, so they must be read with getObject; getString on them throws ClassCastException.
	 * Each row gives a name, a display name (equal to the name here) and a description.
	 */
	static final Object[][] contents = {
		{ "TNTaskManager_displayName",     "Task Manager" },
		{ "TNTaskManager_objectDescription",  "Trading Networks Task Manager"},
		{ "TNTaskManager_contactInfo", "http://www.vendor.example" },
		{ "TNTaskManager.displayName", "TN Task Manager" },
		{ "TNTaskManager.description", "Trading Networks Task Manager" },
		{ "TNTaskManager.attributes", new String[][]{
			{ "ThreadPoolSize","ThreadPoolSize","Maximum threads defined by Integration Server's thread pool size"},
			{ "MaxThreads","MaxThreads", "Maximum threads allowed for TN task manager" },
			{ "MaxThreadPoolPercentage","MaxThreadPoolPercentage","The maximum percentage of IS thread pool allowed for TN task manager use"},
			{ "SweepTime" ,"SweepTime","Task manager sweep time in seconds"},
			{ "UsedThreads" ,"UsedThreads","Number of processing tasks"},
			{ "AvailableThreads" ,"AvailableThreads","The difference between MaxThreads and UsedThreads"}
			}
		},
		{"TNTaskManager.operations", new Object[][] {
			{"restart()","restart()","Restart TN task manager"},
			{"stop()","stop()","Shutdown TN task manager"},
			{"start()","start()","Start TN task manager"}
		     }
		}
	};
}
