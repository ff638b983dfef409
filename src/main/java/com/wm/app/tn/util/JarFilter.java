/*
 * Accepts any path ending in lowercase ".jar", directories too; "lib.JAR" fails.
 */
package com.wm.app.tn.util;

import java.io.File;
import java.io.FileFilter;

final class JarFilter implements FileFilter
{
	public boolean accept(File pathname) {
		String path = pathname.getPath();
		return path.endsWith(".jar");
	}
}
