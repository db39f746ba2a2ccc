// Stand-in for the media server's utilities (the host): file helpers.
package com.lanteza.util;

import java.io.File;

public class FileUtils {
	// renames the file to the first free name_N.ext
	public static void versionFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		for (int n = 0; ; n++) {
			File versioned = new File(file.getParentFile(), base + "_" + n + ext);
			if (!versioned.exists()) {
				file.renameTo(versioned);
				return;
			}
		}
	}
}
