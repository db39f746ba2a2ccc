// Stand-in for the media server (the host): an application instance as a module sees it.
package com.lanteza.wms.application;

import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;

public interface IApplicationInstance {
	ISharedObjects getSharedObjects(boolean persistent);

	IVHost getVHost();

	MediaCasterStreamMap getMediaCasterStreams();

	MediaStreamMap getStreams();

	String getStreamStorageDir();

	WMSProperties getProperties();

	void addMediaStreamListener(IMediaStreamNotify listener);

	void removeMediaStreamListener(IMediaStreamNotify listener);

	Application getApplication();

	void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);
}
