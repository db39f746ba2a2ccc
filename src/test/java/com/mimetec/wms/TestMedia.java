package com.mimetec.wms;

import com.lanteza.wms.amf.AMFPacket;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.tools.Path;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// Packets of a made-up stream (H.264 and AAC as FLV tag bodies), written as FLV or fed to a stream,
// and reading back the MP4 files that are recorded from them.
public class TestMedia {
	public static AMFPacket videoConfig(long timecode) {
		return new AMFPacket(9, timecode, new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte) 0xce });
	}

	public static AMFPacket audioConfig(long timecode) {
		return new AMFPacket(8, timecode, new byte[] { (byte) 0xaf, 0, 0x12, 0x10 });
	}

	// a frame whose composition offset is 40 ms
	public static AMFPacket video(long timecode, boolean key) {
		return new AMFPacket(9, timecode, new byte[] { (byte) (key ? 0x17 : 0x27), 1, 0, 0, 40, 0, 0, 0, 2, (byte) (key ? 0x65 : 0x41), (byte) 0x88 });
	}

	public static AMFPacket audio(long timecode) {
		return new AMFPacket(8, timecode, new byte[] { (byte) 0xaf, 1, 0x21, 0x10, 0x04 });
	}

	// an AMF0 onCuePoint message {time: seconds}
	public static AMFPacket cuePoint(long timecode, double seconds) {
		return new AMFPacket(18, timecode, ByteBuffer.allocate(32).put((byte) 2).putShort((short) 10).put("onCuePoint".getBytes())
			.put((byte) 3).putShort((short) 4).put("time".getBytes()).put((byte) 0).putDouble(seconds).put(new byte[] { 0, 0, 9 }).array());
	}

	// the config packets, then video every 40 ms with a key frame each second and audio every 20 ms
	public static List<AMFPacket> clip(long startMillis, long millis) {
		List<AMFPacket> packets = new ArrayList<>(List.of(videoConfig(startMillis), audioConfig(startMillis)));
		for (long t = startMillis; t < startMillis + millis; t += 20) {
			if (t % 40 == 0)
				packets.add(video(t, t % 1000 == 0));
			packets.add(audio(t));
		}
		return packets;
	}

	public static void writeFlv(File file, List<AMFPacket> packets) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
			for (AMFPacket packet : packets) {
				int timecode = (int) packet.getAbsTimecode();
				out.writeInt(packet.getType() << 24 | packet.getSize());
				out.writeInt(timecode << 8 | timecode >>> 24);
				out.write(new byte[] { 0, 0, 0 });
				out.write(packet.getData(), 0, packet.getSize());
				out.writeInt(packet.getSize() + 11);
			}
		}
	}

	public static TrackBox track(IsoFile mp4, String handler) {
		for (TrackBox track : mp4.getMovieBox().getBoxes(TrackBox.class)) {
			if (Path.<HandlerBox>getPath(track, "mdia/hdlr").getHandlerType().equals(handler))
				return track;
		}
		return null;
	}

	public static long durationMillis(TrackBox track) {
		return track.getMediaBox().getMediaHeaderBox().getDuration() * 1000 / track.getMediaBox().getMediaHeaderBox().getTimescale();
	}

	public static long sampleCount(TrackBox track) {
		return track.getSampleTableBox().getSampleSizeBox().getSampleCount();
	}
}
