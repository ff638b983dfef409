/*
 * Builds a Mapi from the mapi.jms.provider.url system property on every call and returns its
 * monitor data collector.
 */
package com.wm.app.tn.util;

import com.webmethods.common.mapi.IMonitorDataCollector;
import com.webmethods.optimize.management.Mapi;

public class MapiUtil {
	public static IMonitorDataCollector getMapiInstance() {
	    Mapi mapiInstance = new Mapi(System.getProperty("mapi.jms.provider.url"));
	    return mapiInstance.getMonitorDC();
	}
}
