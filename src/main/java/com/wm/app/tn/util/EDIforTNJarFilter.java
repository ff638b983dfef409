/*
 * Accepts a file only when its path ends in editn.jar, regardless of prefix.
 */
package com.wm.app.tn.util;

import java.io.File;
import java.io.FileFilter;

final class EDIforTNJarFilter implements FileFilter {
	public boolean accept(File pathname) {
		String path = pathname.getPath();
		return path.endsWith("editn.jar");
	}
}
