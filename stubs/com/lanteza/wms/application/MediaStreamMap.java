// Stand-in for the media server (the host): the streams of an application instance.
package com.lanteza.wms.application;

import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStreamMap {
	private final IApplicationInstance appInstance;
	final Map<String, IMediaStream> streams = new ConcurrentHashMap<>();

	MediaStreamMap(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public IMediaStream getStream(String name) {
		return streams.get(name);
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
}
