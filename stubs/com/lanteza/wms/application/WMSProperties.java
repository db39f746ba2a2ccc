// Stand-in for the media server (the host): the properties of an application.
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object> {
	public String getPropertyStr(String name, String defaultValue) {
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}
}
