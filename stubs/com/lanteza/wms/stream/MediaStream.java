// Stand-in for the media server (the host): a published stream. It numbers the packets that it is
// fed, keeps the newest few seconds of them for getPlayPackets() and its latest codec config packets.
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.MediaStreamMap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream implements IMediaStream {
	private static final long KEEP_MILLIS = 5000;
	private final String name;
	private final MediaStreamMap streams;
	private final List<IMediaStreamActionNotify> clientListeners = new CopyOnWriteArrayList<>();
	private final LinkedList<AMFPacket> packets = new LinkedList<>();
	private long nextSeq = 0;
	private AMFPacket videoCodecConfig = null;
	private AMFPacket audioCodecConfig = null;

	public MediaStream(String name, MediaStreamMap streams) {
		this.name = name;
		this.streams = streams;
	}

	public String getName() {
		return name;
	}

	public String getExt() {
		return "flv";
	}

	public String getQueryStr() {
		return "";
	}

	public File getStreamFileForWrite() {
		return getStreamFileForWrite(name, getExt(), getQueryStr());
	}

	public File getStreamFileForWrite(String name, String ext, String query) {
		return new File(streams.getAppInstance().getStreamStorageDir(), name + "." + ext);
	}

	public void addClientListener(IMediaStreamActionNotify listener) {
		clientListeners.add(listener);
	}

	public void removeClientListener(IMediaStreamActionNotify listener) {
		clientListeners.remove(listener);
	}

	public boolean isPlay() {
		return false;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	public synchronized List<AMFPacket> getPlayPackets() {
		return new ArrayList<>(packets);
	}

	public synchronized AMFPacket getVideoCodecConfigPacket() {
		return videoCodecConfig;
	}

	public synchronized AMFPacket getAudioCodecConfigPacket() {
		return audioCodecConfig;
	}

	public synchronized void addPacket(AMFPacket packet) {
		packet.setSeq(nextSeq++);
		packets.add(packet);
		while (packets.getFirst().getAbsTimecode() < packet.getAbsTimecode() - KEEP_MILLIS)
			packets.removeFirst();
		if (packet.getSize() > 1 && packet.getSecondByte() == 0) {
			if (packet.getType() == 9 && FLVUtils.getVideoCodec(packet.getFirstByte()) == 7)
				videoCodecConfig = packet;
			else if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet.getFirstByte()) == 10)
				audioCodecConfig = packet;
		}
	}

	// The listeners are called from a copy of their list, so that one may remove itself.
	public void publish() {
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onPublish(this, name, false, false);
	}

	public void unpublish() {
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onUnPublish(this, name, false, false);
	}
}
