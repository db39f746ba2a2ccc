// Stand-in for the media server's MP4 writer (the host). A file is ftyp, mdat (its samples, written
// as they come) and moov, written at close with the sample tables of each track.
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QTWriterUtils {
	private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	// by MPEG audio version id (0: 2.5, 2: 2, 3: 1), then by sample rate index
	private static final int[][] MP3_RATES = { { 11025, 12000, 8000 }, { 0, 0, 0 }, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };
	private static final int[] MATRIX = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	static byte[] box(String type, byte[]... parts) {
		byte[] content = join(parts);
		return ByteBuffer.allocate(8 + content.length).putInt(8 + content.length).put(type.getBytes(StandardCharsets.ISO_8859_1)).put(content).array();
	}

	private static byte[] fullBox(String type, int flags, byte[]... parts) {
		byte[][] all = new byte[parts.length + 1][];
		all[0] = ByteBuffer.allocate(4).putInt(flags).array();
		System.arraycopy(parts, 0, all, 1, parts.length);
		return box(type, all);
	}

	private static byte[] descriptor(int tag, byte[]... parts) {
		byte[] content = join(parts);
		return join(new byte[] { (byte) tag, (byte) content.length }, content);
	}

	public static void writeNewFileHeader(RandomAccessFile outf, QTWriterContext context) throws IOException {
		outf.seek(0);
		outf.write(box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), new byte[] { 0, 0, 2, 0 }, "isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1)));
		context.mdatStart = outf.getFilePointer();
		// a 64-bit mdat size, set when the moov is written
		outf.writeInt(1);
		outf.writeBytes("mdat");
		outf.writeLong(16);
	}

	// reads the sample table entries of the temp file into the tracks
	public static void flush(RandomAccessFile outf, RandomAccessFile tmpf, QTWriterContext context) {
		try {
			byte[] records = new byte[(int) tmpf.length()];
			tmpf.seek(0);
			tmpf.readFully(records);
			ByteBuffer buffer = ByteBuffer.wrap(records);
			while (buffer.remaining() >= QTWriterContextTrack.RECORD_SIZE) {
				QTWriterContextTrack track = context.getTrack(buffer.get());
				track.samples.add(new long[] { buffer.getLong(), buffer.getInt(), buffer.getLong(), buffer.getInt(), buffer.get() });
			}
			tmpf.setLength(0);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("flush " + context.outPath + ": " + e);
		}
	}

	public static void writeMOOVAtom(RandomAccessFile outf, QTWriterContext context) {
		try {
			long end = outf.length();
			outf.seek(context.mdatStart + 8);
			outf.writeLong(end - context.mdatStart);
			ByteArrayOutputStream traks = new ByteArrayOutputStream();
			long movieMillis = 0;
			int trackId = 0;
			for (QTWriterContextTrack track : context.tracks) {
				if (track == null || track.samples.isEmpty())
					continue;
				int count = track.samples.size();
				long[] deltas = new long[count];
				long[] offsets = new long[count];
				ByteBuffer stss = ByteBuffer.allocate(4 + 4 * count).putInt(0);
				ByteBuffer stsz = ByteBuffer.allocate(8 + 4 * count).putInt(0).putInt(count);
				ByteBuffer co64 = ByteBuffer.allocate(4 + 8 * count).putInt(count);
				long duration = 0;
				for (int i = 0; i < count; i++) {
					long[] sample = track.samples.get(i);
					deltas[i] = i + 1 < count ? Math.max(0, track.samples.get(i + 1)[2] - sample[2]) : (i > 0 ? deltas[i - 1] : 0);
					duration += deltas[i];
					offsets[i] = sample[3];
					if (sample[4] != 0)
						stss.putInt(i + 1);
					stsz.putInt((int) sample[1]);
					co64.putLong(sample[0]);
				}
				long millis = duration * 1000 / track.timescale;
				movieMillis = Math.max(movieMillis, millis);
				ByteArrayOutputStream stbl = new ByteArrayOutputStream();
				stbl.write(fullBox("stsd", 0, ByteBuffer.allocate(4).putInt(track.sampleEntries.size()).array(), join(track.sampleEntries.toArray(new byte[0][]))));
				stbl.write(fullBox("stts", 0, runs(deltas)));
				if (Arrays.stream(offsets).anyMatch(offset -> offset != 0))
					stbl.write(fullBox("ctts", 0, runs(offsets)));
				if (track.sampleType == 1)
					stbl.write(fullBox("stss", 0, Arrays.copyOf(stss.putInt(0, (stss.position() - 4) / 4).array(), stss.position())));
				stbl.write(fullBox("stsc", 0, ByteBuffer.allocate(16).putInt(1).putInt(1).putInt(1).putInt(1).array()));
				stbl.write(fullBox("stsz", 0, stsz.array()));
				stbl.write(fullBox("co64", 0, co64.array()));
				String handler = track.sampleType == 1 ? "vide" : track.sampleType == 2 ? "soun" : "data";
				byte[] mediaHeader = track.sampleType == 1 ? fullBox("vmhd", 1, new byte[8]) : track.sampleType == 2 ? fullBox("smhd", 0, new byte[4]) : fullBox("nmhd", 0);
				ByteBuffer tkhd = ByteBuffer.allocate(80).putInt(0).putInt(0).putInt(++trackId).putInt(0).putInt((int) millis).putLong(0).putInt(0).putShort((short) (track.sampleType == 2 ? 0x100 : 0)).putShort((short) 0);
				for (int value : MATRIX)
					tkhd.putInt(value);
				traks.write(box("trak", fullBox("tkhd", 3, tkhd.array()),
					box("mdia", fullBox("mdhd", 0, ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(track.timescale).putInt((int) duration).putShort((short) 0x55c4).array()),
						fullBox("hdlr", 0, new byte[4], handler.getBytes(StandardCharsets.ISO_8859_1), new byte[13]),
						box("minf", mediaHeader, box("dinf", fullBox("dref", 0, ByteBuffer.allocate(4).putInt(1).array(), fullBox("url ", 1))), box("stbl", stbl.toByteArray())))));
			}
			ByteBuffer mvhd = ByteBuffer.allocate(96).putInt(0).putInt(0).putInt(1000).putInt((int) movieMillis).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
			for (int value : MATRIX)
				mvhd.putInt(value);
			mvhd.put(new byte[24]).putInt(trackId + 1);
			outf.seek(end);
			outf.write(box("moov", fullBox("mvhd", 0, mvhd.array()), traks.toByteArray()));
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("writeMOOVAtom " + context.outPath + ": " + e);
		}
	}

	// entry count, then (sample count, value) for each run of equal values
	private static byte[] runs(long[] values) {
		ByteBuffer buffer = ByteBuffer.allocate(4 + 8 * values.length).putInt(0);
		for (int i = 0, j; i < values.length; i = j) {
			for (j = i; j < values.length && values[j] == values[i]; j++)
				;
			buffer.putInt(j - i).putInt((int) values[i]);
		}
		return Arrays.copyOf(buffer.putInt(0, (buffer.position() - 4) / 8).array(), buffer.position());
	}

	// The sample entries come from the stream's AVC config packet: avc1, sized by its first sequence
	// parameter set, with its avcC.
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode) {
		AMFPacket config = stream.getVideoCodecConfigPacket();
		if (config == null || config.getSize() <= 5)
			return;
		byte[] data = config.getData();
		int[] size;
		try {
			size = pictureSize(Arrays.copyOfRange(data, 13, 13 + ((data[11] & 0xff) << 8 | data[12] & 0xff)));
		} catch (RuntimeException e) {
			size = new int[2];
		}
		ByteBuffer entry = ByteBuffer.allocate(78).putShort(6, (short) 1).putShort(24, (short) size[0]).putShort(26, (short) size[1]).putInt(28, 0x480000).putInt(32, 0x480000).putShort(40, (short) 1).putShort(74, (short) 0x18).putShort(76, (short) -1);
		track.sampleEntries = new ArrayList<>(List.of(box("avc1", entry.array(), box("avcC", Arrays.copyOfRange(config.getData(), 5, config.getSize())))));
	}

	// the picture width and height that an H.264 sequence parameter set (a NAL unit) gives
	private static int[] pictureSize(byte[] sps) {
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (int i = 1; i < sps.length; i++) {
			if (sps[i] != 3 || i < 3 || sps[i - 1] != 0 || sps[i - 2] != 0)
				rbsp.write(sps[i]);
		}
		Bits bits = new Bits(rbsp.toByteArray());
		int profile = bits.u(8);
		bits.u(16);
		bits.ue();
		int chroma = 1;
		if (List.of(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
			chroma = bits.ue();
			if (chroma == 3)
				bits.u(1);
			bits.ue();
			bits.ue();
			bits.u(1);
			for (int i = 0, lists = bits.u(1) == 1 ? (chroma == 3 ? 12 : 8) : 0; i < lists; i++) {
				for (int j = 0, last = 8, next = 8, count = bits.u(1) == 1 ? (i < 6 ? 16 : 64) : 0; j < count; j++) {
					if (next != 0)
						next = (last + bits.se() + 256) % 256;
					last = next == 0 ? last : next;
				}
			}
		}
		bits.ue();
		int pocType = bits.ue();
		if (pocType == 0)
			bits.ue();
		else if (pocType == 1) {
			bits.u(1);
			bits.se();
			bits.se();
			for (int i = bits.ue(); i > 0; i--)
				bits.se();
		}
		bits.ue();
		bits.u(1);
		int width = (bits.ue() + 1) * 16;
		int heightUnits = bits.ue() + 1;
		int frameMbsOnly = bits.u(1);
		bits.u(frameMbsOnly == 0 ? 2 : 1);
		int height = (2 - frameMbsOnly) * heightUnits * 16;
		if (bits.u(1) == 1) {
			width -= (bits.ue() + bits.ue()) * (chroma == 1 || chroma == 2 ? 2 : 1);
			height -= (bits.ue() + bits.ue()) * (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
		}
		return new int[] { width, height };
	}

	// reads the bits and Exp-Golomb codes of a parameter set
	private static class Bits {
		private final byte[] data;
		private int position = 0;

		Bits(byte[] data) {
			this.data = data;
		}

		int u(int count) {
			int value = 0;
			for (int i = 0; i < count; i++, position++)
				value = value << 1 | (data[position >> 3] >> (7 - (position & 7))) & 1;
			return value;
		}

		int ue() {
			int zeros = 0;
			while (u(1) == 0)
				zeros++;
			return (1 << zeros) - 1 + u(zeros);
		}

		int se() {
			int value = ue();
			return (value & 1) != 0 ? (value + 1) / 2 : -(value / 2);
		}
	}

	// The sample entry and the timescale come from the stream's AAC config packet.
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode) {
		AMFPacket config = stream.getAudioCodecConfigPacket();
		if (config == null || config.getSize() < 4)
			return;
		byte[] audioSpecificConfig = Arrays.copyOfRange(config.getData(), 2, config.getSize());
		int rate = AAC_RATES[(audioSpecificConfig[0] & 0x07) << 1 | (audioSpecificConfig[1] & 0xff) >> 7];
		setAudioEntry(track, 0x40, rate, (audioSpecificConfig[1] >> 3) & 0x0f, descriptor(5, audioSpecificConfig));
	}

	// The sample entry and the timescale come from the MPEG audio header after the FLV audio byte.
	public static void extractMP3CodecInfoFromPacket(byte[] buffer, QTWriterContextTrack track) {
		int version = (buffer[2] >> 3) & 0x03;
		int rate = MP3_RATES[version][(buffer[3] >> 2) & 0x03];
		setAudioEntry(track, version == 3 ? 0x6b : 0x69, rate, ((buffer[4] >> 6) & 0x03) == 3 ? 1 : 2);
	}

	private static void setAudioEntry(QTWriterContextTrack track, int objectType, int rate, int channels, byte[]... decoderInfo) {
		track.timescale = rate;
		ByteBuffer entry = ByteBuffer.allocate(28).putShort(6, (short) 1).putShort(16, (short) channels).putShort(18, (short) 16).putInt(24, rate << 16);
		byte[] decoderConfig = descriptor(4, new byte[] { (byte) objectType, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, join(decoderInfo));
		byte[] esds = fullBox("esds", 0, descriptor(3, new byte[3], decoderConfig, descriptor(6, new byte[] { 2 })));
		track.sampleEntries = new ArrayList<>(List.of(box("mp4a", entry.array(), esds)));
	}

	// Reads back a file that this writer wrote: its tracks, samples and duration; cuts its moov off so
	// that new samples extend its mdat. False, and the context untouched, for a file it cannot read.
	public static boolean loadForAppend(RandomAccessFile outf, RandomAccessFile tmpf, QTWriterContext context) {
		try {
			long position = 0, mdat = -1, moov = -1;
			while (position + 8 <= outf.length()) {
				outf.seek(position);
				long size = outf.readInt() & 0xffffffffL;
				byte[] type = new byte[4];
				outf.readFully(type);
				if (size == 1)
					size = outf.readLong();
				if (size < 8)
					return false;
				if (Arrays.equals(type, "mdat".getBytes(StandardCharsets.ISO_8859_1)))
					mdat = position;
				else if (Arrays.equals(type, "moov".getBytes(StandardCharsets.ISO_8859_1)))
					moov = position;
				position += size;
			}
			outf.seek(Math.max(0, mdat));
			if (mdat < 0 || moov < mdat || outf.readInt() != 1)
				return false;
			outf.seek(moov);
			byte[] moovBytes = new byte[outf.readInt() - 8];
			outf.skipBytes(4);
			outf.readFully(moovBytes);
			QTWriterContextTrack[] tracks = new QTWriterContextTrack[4];
			long appendMillis = 0;
			for (ByteBuffer trak : children(ByteBuffer.wrap(moovBytes), "trak")) {
				ByteBuffer mdia = child(trak, "mdia");
				String handler = string(child(mdia, "hdlr"), 8);
				int sampleType = handler.equals("vide") ? 1 : handler.equals("soun") ? 2 : 3;
				QTWriterContextTrack track = tracks[sampleType] = new QTWriterContextTrack(context, sampleType);
				track.timescale = child(mdia, "mdhd").getInt(12);
				ByteBuffer stbl = child(child(mdia, "minf"), "stbl");
				ByteBuffer stsd = child(stbl, "stsd");
				track.sampleEntries.clear();
				for (int i = 0, at = 8; i < stsd.getInt(4); i++, at += stsd.getInt(at)) {
					byte[] entry = new byte[stsd.getInt(at)];
					stsd.get(at, entry);
					track.sampleEntries.add(entry);
				}
				ByteBuffer stsz = child(stbl, "stsz");
				ByteBuffer co64 = child(stbl, "co64");
				int count = stsz.getInt(8);
				long[] dts = expand(child(stbl, "stts"), count, true);
				long[] offsets = children(stbl, "ctts").isEmpty() ? new long[count] : expand(child(stbl, "ctts"), count, false);
				long[] keys = new long[count];
				List<ByteBuffer> stss = children(stbl, "stss");
				for (int i = 0; i < (stss.isEmpty() ? 0 : stss.get(0).getInt(4)); i++)
					keys[stss.get(0).getInt(8 + 4 * i) - 1] = 1;
				for (int i = 0; i < count; i++)
					track.samples.add(new long[] { co64.getLong(8 + 8 * i), stsz.getInt(4) != 0 ? stsz.getInt(4) : stsz.getInt(12 + 4 * i), dts[i], offsets[i], stss.isEmpty() ? 1 : keys[i] });
				appendMillis = Math.max(appendMillis, dts[count] * 1000 / track.timescale);
			}
			outf.setLength(moov);
			tmpf.setLength(0);
			context.tracks = tracks;
			context.mdatStart = mdat;
			context.appendDurationMillis = appendMillis;
			context.append = true;
			return true;
		} catch (IOException | RuntimeException e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("loadForAppend " + context.outPath + ": " + e);
			return false;
		}
	}

	// Expands a table of (sample count, value) runs to one value a sample; as running sums (the
	// decoding times, with the duration after the last) where sum is set.
	private static long[] expand(ByteBuffer table, int count, boolean sum) {
		long[] values = new long[count + 1];
		int sample = 0;
		for (int i = 0; i < table.getInt(4); i++) {
			for (int n = 0; n < table.getInt(8 + 8 * i); n++, sample++)
				values[sample + (sum ? 1 : 0)] = (sum ? values[sample] : 0) + table.getInt(12 + 8 * i);
		}
		return values;
	}

	private static String string(ByteBuffer buffer, int index) {
		byte[] bytes = new byte[4];
		buffer.get(index, bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	// the contents of the child boxes of that type
	private static List<ByteBuffer> children(ByteBuffer parent, String type) {
		List<ByteBuffer> found = new ArrayList<>();
		for (int at = 0; at + 8 <= parent.limit(); at += parent.getInt(at)) {
			if (parent.getInt(at) < 8)
				throw new IllegalArgumentException("box size " + parent.getInt(at));
			if (string(parent, at + 4).equals(type))
				found.add(parent.duplicate().position(at + 8).limit(at + parent.getInt(at)).slice());
		}
		return found;
	}

	private static ByteBuffer child(ByteBuffer parent, String type) {
		return children(parent, type).get(0);
	}
}
