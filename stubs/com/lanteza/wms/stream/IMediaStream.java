// Stand-in for the media server (the host): a stream of an application instance.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.MediaStreamMap;

import java.io.File;
import java.util.List;

public interface IMediaStream {
	String getName();

	String getExt();

	String getQueryStr();

	File getStreamFileForWrite();

	File getStreamFileForWrite(String name, String ext, String query);

	void addClientListener(IMediaStreamActionNotify listener);

	void removeClientListener(IMediaStreamActionNotify listener);

	boolean isPlay();

	// a copy of the newest packets, in the order of their sequence numbers
	List<AMFPacket> getPlayPackets();

	MediaStreamMap getStreams();

	// the latest AVC and AAC codec config packets, for the MP4 writer; null where none came
	AMFPacket getVideoCodecConfigPacket();

	AMFPacket getAudioCodecConfigPacket();
}
