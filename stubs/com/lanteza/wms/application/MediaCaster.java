// Stand-in for the media server (the host): a media caster. It plays the local FLV file named in
// <stream dir>/<name> in real time as the stream <name>; it pulls no network source.
package com.lanteza.wms.application;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

public class MediaCaster extends Thread {
	private final ApplicationInstance appInstance;
	private final String name;
	private volatile int lockCount = 1;
	private volatile boolean stopped = false;

	MediaCaster(ApplicationInstance appInstance, String name) {
		this.appInstance = appInstance;
		this.name = name;
		setName("MediaCaster-" + name);
		setDaemon(true);
	}

	public int getLockCount() {
		return lockCount;
	}

	public void stopCaster() {
		stopped = true;
	}

	public void run() {
		MediaStream stream = null;
		try {
			String source = Files.readString(new File(appInstance.getStreamStorageDir(), name).toPath()).trim();
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
				if (in.readUnsignedByte() != 'F' || in.readUnsignedByte() != 'L' || in.readUnsignedByte() != 'V')
					throw new IOException("not an FLV file: " + source);
				in.skipBytes(2);
				in.skipBytes(in.readInt() - 9 + 4);
				stream = new MediaStream(name, appInstance.getStreams());
				appInstance.getStreams().streams.put(name, stream);
				for (IMediaStreamNotify listener : appInstance.streamListeners)
					listener.onMediaStreamCreate(stream);
				stream.publish();
				long start = System.currentTimeMillis();
				int type;
				while (!stopped && (type = in.read()) >= 0) {
					int size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
					long timecode = in.readUnsignedShort() << 8 | in.readUnsignedByte() | in.readUnsignedByte() << 24;
					in.skipBytes(3);
					byte[] data = new byte[size];
					in.readFully(data);
					in.skipBytes(4);
					long wait;
					while (!stopped && (wait = start + timecode - System.currentTimeMillis()) > 0)
						Thread.sleep(Math.min(wait, 50));
					if (!stopped && size > 0)
						stream.addPacket(new AMFPacket(type & 0x1f, timecode, data));
				}
			}
		} catch (IOException | InterruptedException e) {
			WMSLoggerFactory.getLogger(MediaCaster.class).error("MediaCaster " + name + ": " + e);
		} finally {
			if (stream != null) {
				stream.unpublish();
				for (IMediaStreamNotify listener : appInstance.streamListeners)
					listener.onMediaStreamDestroy(stream);
				appInstance.getStreams().streams.remove(name);
			}
			lockCount = 0;
			appInstance.getMediaCasterStreams().casters.remove(name, this);
		}
	}
}
