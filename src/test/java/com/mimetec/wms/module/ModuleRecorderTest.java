package com.mimetec.wms.module;

import static com.mimetec.wms.TestMedia.*;
import static org.junit.Assert.*;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mp4parser.IsoFile;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

// The module on an application whose media caster plays a 1.2 s FLV file in real time.
public class ModuleRecorderTest {
	private static final long HOUR = 3600L * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApplicationInstance appInstance;
	private ModuleRecorder module = new ModuleRecorder();
	private File records;

	@Before
	public void setUp() throws Exception {
		File flv = tmp.newFile("ch1.flv");
		writeFlv(flv, clip(0, 1200));
		File streams = tmp.newFolder("streams");
		Files.writeString(new File(streams, "ch1.stream").toPath(), flv.getPath());
		records = new File(tmp.getRoot(), "records/ch1");
		records.mkdirs();
		WMSProperties properties = new WMSProperties();
		properties.put("saveDir", records.getParent());
		properties.put("partsNumber", "7");
		appInstance = new ApplicationInstance("live", streams.getPath(), properties);
	}

	@After
	public void tearDown() {
		module.onAppStop(appInstance);
	}

	// The stream is pulled before the module starts, so that the timer's first pass, a change of the
	// hour, starts its recording.
	private File recordOnHourChange() throws Exception {
		appInstance.getMediaCasterStreams().startMediaCaster("ch1.stream");
		while (appInstance.getStreams().getStream("ch1.stream") == null)
			Thread.sleep(5);
		module.onAppStart(appInstance);
		return new File(records, new SimpleDateFormat("yyyyMMdd-HH").format(new Date()) + ".mp4");
	}

	private void playToEnd() throws Exception {
		while (!appInstance.getMediaCasterStreams().getMediaCasterNames().isEmpty())
			Thread.sleep(20);
	}

	@Test
	public void recordsStreamToHourlyFile() throws Exception {
		File file = recordOnHourChange();
		playToEnd();
		try (IsoFile mp4 = new IsoFile(file.getPath())) {
			assertEquals(1200, durationMillis(track(mp4, "vide")), 100);
			assertEquals(1200, durationMillis(track(mp4, "soun")), 100);
		}
	}

	@Test
	public void appendsWhenStreamIsPublishedAgain() throws Exception {
		File file = recordOnHourChange();
		playToEnd();
		appInstance.getMediaCasterStreams().startMediaCaster("ch1.stream");
		playToEnd();
		try (IsoFile mp4 = new IsoFile(file.getPath())) {
			assertEquals(2400, durationMillis(track(mp4, "vide")), 200);
		}
	}

	@Test
	public void newFilePrunesRecordingsOlderThanPartsNumberHours() throws Exception {
		File old = new File(records, "old.mp4");
		File kept = new File(records, "kept.mp4");
		File other = new File(records, "other.txt");
		for (File file : new File[] { old, kept, other }) {
			file.createNewFile();
			file.setLastModified(System.currentTimeMillis() - (file == kept ? 7 * HOUR - 60000 : 7 * HOUR + 60000));
		}
		File file = recordOnHourChange();
		playToEnd();
		assertTrue(file.exists());
		assertFalse(old.exists());
		assertTrue(kept.exists());
		assertTrue(other.exists());
	}
}
