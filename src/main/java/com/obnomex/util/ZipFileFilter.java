/*
 * Accepts names ending in .zip in any letter case; the folder argument is ignored.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FilenameFilter;

final class ZipFileFilter implements FilenameFilter{

	public final boolean accept(File dir, String name) {
		return (name.toLowerCase().endsWith(".zip"));
	}
}
