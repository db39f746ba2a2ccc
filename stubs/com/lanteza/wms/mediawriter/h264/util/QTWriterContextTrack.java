// Stand-in for the media server's MP4 writer (the host): one track. A sample's bytes go to the MP4
// file as they come; its table entry goes to the temp file until QTWriterUtils.flush reads it back.
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack {
	static final int RECORD_SIZE = 26;
	private final QTWriterContext context;
	int sampleType;
	int timescale;
	List<byte[]> sampleEntries = new ArrayList<>();
	// per sample: file offset, size, decoding time, composition offset, 1 for a key frame
	final List<long[]> samples = new ArrayList<>();

	QTWriterContextTrack(QTWriterContext context, int sampleType) {
		this.context = context;
		this.sampleType = sampleType;
		this.timescale = sampleType == 1 ? 90000 : 1000;
	}

	public void setSampleType(int sampleType) {
		this.sampleType = sampleType;
	}

	public void setTimescale(int timescale) {
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis) {
		return millis * timescale / 1000;
	}

	// one sample entry for each data type
	public void addCodecConfig(QTWriterContextTrackCodecConfig config) {
		sampleEntries = new ArrayList<>();
		for (String dataType : config.dataTypes)
			sampleEntries.add(QTWriterUtils.box(dataType, new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }));
	}

	public void addPacket(RandomAccessFile outf, byte[] buffer, int offset, int length, boolean isKey, long timecode) {
		addPacket(outf, buffer, offset, length, isKey, timecode, 0);
	}

	// timecode is in the track's timescale, counted from the end of what an appended file held
	public void addPacket(RandomAccessFile outf, byte[] buffer, int offset, int length, boolean isKey, long timecode, long ctts) {
		try {
			long position = outf.getFilePointer();
			outf.write(buffer, offset, length);
			long dts = timecode + millisToTimecode(context.appendDurationMillis);
			context.tmpOut.write(ByteBuffer.allocate(RECORD_SIZE).put((byte) sampleType).putLong(position).putInt(length).putLong(dts).putInt((int) ctts).put((byte) (isKey ? 1 : 0)).array());
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("addPacket " + context.outPath + ": " + e);
		}
	}

	// an AMF0 onTimeCoordInfo message: {time: <time>}
	public byte[] getOnTimeCoordInfoPacket(double time) {
		return ByteBuffer.allocate(37).put((byte) 2).putShort((short) 15).put("onTimeCoordInfo".getBytes(StandardCharsets.ISO_8859_1))
			.put((byte) 3).putShort((short) 4).put("time".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0).putDouble(time)
			.put(new byte[] { 0, 0, 9 }).array();
	}
}
