package com.lanteza.wms.plugin.integration.liverecord;

import static com.mimetec.wms.TestMedia.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

public class LiveStreamRecorderMP4Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MediaStream stream(List<AMFPacket> packets) {
		MediaStream stream = new MediaStream("ch.stream", new ApplicationInstance("live", tmp.getRoot().getPath(), new WMSProperties()).getStreams());
		packets.forEach(stream::addPacket);
		return stream;
	}

	@Test
	public void startsAtNewestKeyFrameAndWritesFramesOnly() throws Exception {
		File file = new File(tmp.getRoot(), "a.mp4");
		MediaStream stream = stream(clip(0, 1500));
		LiveStreamRecorderMP4 recorder = new LiveStreamRecorderMP4();
		recorder.startRecording(stream, file.getPath(), false);
		while (file.length() <= 48)
			Thread.sleep(5);
		// config packets sent again after the start, before the next key frame
		clip(2000, 500).forEach(stream::addPacket);
		recorder.stopRecording();

		try (IsoFile mp4 = new IsoFile(file.getPath())) {
			TrackBox video = track(mp4, "vide");
			assertEquals(26, sampleCount(video));
			assertArrayEquals(new long[] { 1, 14 }, video.getSampleTableBox().getSyncSampleBox().getSampleNumber());
			assertEquals(50, sampleCount(track(mp4, "soun")));
			assertEquals(1, video.getSampleTableBox().getCompositionTimeToSample().getEntries().size());
			assertEquals(3600, video.getSampleTableBox().getCompositionTimeToSample().getEntries().get(0).getOffset());
		}
	}

	@Test
	public void appendContinuesAfterOldDurationAndShiftsCuePoints() throws Exception {
		File file = new File(tmp.getRoot(), "a.mp4");
		LiveStreamRecorderMP4 recorder = new LiveStreamRecorderMP4();
		recorder.startRecording(stream(clip(0, 1000)), file.getPath(), false);
		recorder.stopRecording();
		List<AMFPacket> packets = clip(0, 1000);
		packets.add(cuePoint(200, 0.2));
		recorder = new LiveStreamRecorderMP4();
		recorder.setRecordData(true);
		recorder.startRecording(stream(packets), file.getPath(), true);
		recorder.stopRecording();

		try (IsoFile mp4 = new IsoFile(file.getPath())) {
			assertEquals(50, sampleCount(track(mp4, "vide")));
			assertEquals(2000, durationMillis(track(mp4, "vide")));
			assertEquals(2000, durationMillis(track(mp4, "soun")));
			assertNotNull(track(mp4, "data"));
		}
		byte[] cueTime = ByteBuffer.allocate(15).putShort((short) 4).put("time".getBytes()).put((byte) 0).putDouble(1.2).array();
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(new String(cueTime, "ISO-8859-1")));
	}
}
