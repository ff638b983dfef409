/*
 * Holds a debug log level and reads the large-document threshold from Config.
 */
package com.wm.app.tn.mime;

import com.wm.app.tn.util.Config;

public class Const {
	public static final int DEBUG_LEVEL = 10;

	public static long getLargeDocSize() {
		return Config.getLargeDocThreshold();
	}
}
