// Stand-in for the media server (the host): an application instance with its streams, casters and
// persistent shared objects, all kept under the stream storage dir.
package com.lanteza.wms.application;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationInstance implements IApplicationInstance {
	private final Application application;
	private final String streamStorageDir;
	private final WMSProperties properties;
	private final ExecutorService handlerThreadPool = Executors.newCachedThreadPool();
	private final ISharedObjects sharedObjects;
	private final MediaStreamMap streams = new MediaStreamMap(this);
	private final MediaCasterStreamMap mediaCasters = new MediaCasterStreamMap(this);
	final List<IMediaStreamNotify> streamListeners = new CopyOnWriteArrayList<>();

	public ApplicationInstance(String name, String streamStorageDir, WMSProperties properties) {
		this.application = new Application(name);
		this.streamStorageDir = streamStorageDir;
		this.properties = properties;
		this.sharedObjects = new SharedObjects(streamStorageDir + File.separator + "sharedobjects");
	}

	public ISharedObjects getSharedObjects(boolean persistent) {
		return sharedObjects;
	}

	public IVHost getVHost() {
		return () -> handlerThreadPool;
	}

	public MediaCasterStreamMap getMediaCasterStreams() {
		return mediaCasters;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void addMediaStreamListener(IMediaStreamNotify listener) {
		streamListeners.add(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener) {
		streamListeners.remove(listener);
	}

	public Application getApplication() {
		return application;
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file) {
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("Write complete: " + stream.getName() + " " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
	}
}
