/*
 * Creates and deletes "<id>.stream" files in the ModuleRecorder stream directory, one per channel
 * task, writing the task command as the file content. Both operations first resolve the path
 * canonically and do nothing if it falls outside that directory.
 */
package com.mimetec.wms.module;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TasksHolder {
	public static void add(Task task) {
		String filename = ModuleRecorder.getStreamDir() + File.separator + task.getId() + ".stream";
		File new_stream = new File(filename);
		if (!isInStreamDir(new_stream)) {
			WMSLoggerFactory.getLogger(null).info("Stream file outside of stream dir: " + filename);
			return;
		}
		// An existing file is left untouched, so a repeated POST with a new command does not
		// change its content.
		if (!new_stream.exists()) {
			try {
				WMSLoggerFactory.getLogger(null).info("Create stream file: " + filename);
				FileWriter fstream = new FileWriter(filename);
				// try-with-resources closes the BufferedWriter and, with it, the underlying
				// FileWriter.
				try (BufferedWriter out = new BufferedWriter(fstream)) {
					out.write(task.getCmd());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void remove(Task task) {
		String filename = ModuleRecorder.getStreamDir() + File.separator + task.getId() + ".stream";
		File stream = new File(filename);
		if (!isInStreamDir(stream)) {
			WMSLoggerFactory.getLogger(null).info("Stream file outside of stream dir: " + filename);
			return;
		}
		if (stream.exists()) {
			WMSLoggerFactory.getLogger(null).info("Delete stream file: " + filename);
			stream.delete();
		}
	}

	private static boolean isInStreamDir(File file) {
		try {
			File base = new File(ModuleRecorder.getStreamDir() + File.separator).getCanonicalFile();
			File target = file.getCanonicalFile();
			// Canonical paths resolve ".." and symbolic links before the check, so an id of "../x"
			// lands beside the directory and is refused. A path equal to the directory itself is
			// also refused, and an I/O failure while resolving counts as outside.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
}
