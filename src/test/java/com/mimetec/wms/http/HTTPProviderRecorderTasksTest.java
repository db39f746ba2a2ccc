package com.mimetec.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.mimetec.wms.module.ModuleRecorder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class HTTPProviderRecorderTasksTest {
	private static final String OK = "{\"status\":\"OK\",\"results\":true}";
	private static final String ADD = "task%5Bch_id%5D=ch1&task%5Bcmd%5D=%2Fmedia%2Fch1.flv&task%5Bparts_number%5D=7";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File streams;
	private ApplicationInstance appInstance;
	private ModuleRecorder module;

	@Before
	public void start() {
		streams = new File(tmp.getRoot(), "streams");
		streams.mkdirs();
		startModule();
	}

	private void startModule() {
		appInstance = new ApplicationInstance("live", streams.getPath(), new WMSProperties());
		module = new ModuleRecorder();
		module.onAppStart(appInstance);
	}

	@After
	public void stop() {
		module.onAppStop(appInstance);
	}

	private String send(String method, String query, String body) {
		HTTPResponse resp = new HTTPResponse();
		new HTTPProviderRecorderTasks().onHTTPRequest(appInstance.getVHost(), new HTTPRequest(method, query, body.getBytes()), resp);
		return new String(resp.getBody());
	}

	@Test
	public void addStreamWritesStreamFileAndPartsNumber() throws Exception {
		assertEquals(OK, send("POST", "q=tv_archive_recorder", ADD));
		assertEquals("/media/ch1.flv", Files.readString(new File(streams, "ch1.stream").toPath()));
		assertEquals(7, ModuleRecorder.getPartsNumber());
	}

	@Test
	public void removeStreamDeletesStreamFile() {
		send("POST", "q=tv_archive_recorder", ADD);
		assertEquals(OK, send("DELETE", "q=tv_archive_recorder/ch1", ""));
		assertFalse(new File(streams, "ch1.stream").exists());
	}

	@Test
	public void partsNumberIsKeptAcrossRestart() {
		send("POST", "q=tv_archive_recorder", ADD);
		stop();
		startModule();
		assertEquals(7, ModuleRecorder.getPartsNumber());
	}

	@Test
	public void mistakesAreAnsweredWithErrors() {
		assertEquals("{\"status\":\"ERROR\",\"results\":null,\"error\":\"Not supported method\"}", send("GET", "q=tv_archive_recorder", ""));
		assertTrue(send("POST", null, ADD).contains("\"error\":\"Resource not found\""));
		assertTrue(send("DELETE", "q=tv_archive_recorder/a/b", "").contains("\"error\":\"Undefined inentifier\""));
		assertEquals(1, streams.list().length);
		send("POST", "q=tv_archive_recorder", ADD.replace("ch1", "..%2Foutside"));
		assertFalse(new File(tmp.getRoot(), "outside.stream").exists());
	}
}
