// Stand-in for the media server (the host): a logger that prints to standard output.
package com.lanteza.wms.logging;

import java.time.LocalDateTime;

public class WMSLogger {
	private final String name;

	WMSLogger(String name) {
		this.name = name;
	}

	private void log(String level, String message) {
		System.out.println(LocalDateTime.now() + " " + level + " [" + name + "] " + message);
	}

	public void info(String message) {
		log("INFO", message);
	}

	public void warn(String message) {
		log("WARN", message);
	}

	public void error(String message) {
		log("ERROR", message);
	}
}
