/*
 * Accepts a file only when its path ends in ediintdoc.jar, regardless of prefix.
 */
package com.wm.app.tn.util;

import java.io.File;
import java.io.FileFilter;

final class EDINTJarFilter implements FileFilter {
	public boolean accept(File pathname) {
		String path = pathname.getPath();
		return path.endsWith("ediintdoc.jar");
	}
}
