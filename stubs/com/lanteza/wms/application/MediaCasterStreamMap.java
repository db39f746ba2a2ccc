// Stand-in for the media server (the host): the media casters that pull streams into an application.
package com.lanteza.wms.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaCasterStreamMap {
	private final ApplicationInstance appInstance;
	final Map<String, MediaCaster> casters = new ConcurrentHashMap<>();

	MediaCasterStreamMap(ApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public List<String> getMediaCasterNames() {
		return new ArrayList<>(casters.keySet());
	}

	public MediaCaster getMediaCaster(String name) {
		return casters.get(name);
	}

	// Starts a caster for the file <name> of the stream storage dir, unless one runs for it.
	public synchronized MediaCaster startMediaCaster(String name) {
		MediaCaster caster = casters.get(name);
		if (caster == null) {
			caster = new MediaCaster(appInstance, name);
			casters.put(name, caster);
			caster.start();
		}
		return caster;
	}
}
