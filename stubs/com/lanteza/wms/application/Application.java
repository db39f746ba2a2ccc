// Stand-in for the media server (the host): an application, known by its name.
package com.lanteza.wms.application;

public class Application {
	private final String name;

	public Application(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
