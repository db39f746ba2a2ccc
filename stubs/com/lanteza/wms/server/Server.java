// Stand-in for the media server (the host): its start. It creates the application, starts
// ModuleRecorder, answers HTTP on 127.0.0.1:<port> through HTTPProviderRecorderTasks and keeps a
// media caster running for each .stream file of the stream storage dir.
// Usage: Server <stream storage dir> <port> [name=value ...]
package com.lanteza.wms.server;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.MediaCaster;
import com.lanteza.wms.application.MediaCasterStreamMap;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.mimetec.wms.http.HTTPProviderRecorderTasks;
import com.mimetec.wms.module.ModuleRecorder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

public class Server {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Server <stream storage dir> <port> [name=value ...]");
			System.exit(2);
		}
		File storageDir = new File(args[0]).getAbsoluteFile();
		storageDir.mkdirs();
		WMSProperties properties = new WMSProperties();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		ApplicationInstance appInstance = new ApplicationInstance("live", storageDir.getPath(), properties);
		ModuleRecorder module = new ModuleRecorder();
		module.onAppStart(appInstance);

		HTTPProviderRecorderTasks provider = new HTTPProviderRecorderTasks();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		http.createContext("/", exchange -> {
			HTTPRequest req = new HTTPRequest(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes());
			HTTPResponse resp = new HTTPResponse();
			try {
				provider.onHTTPRequest(appInstance.getVHost(), req, resp);
			} catch (RuntimeException e) {
				WMSLoggerFactory.getLogger(Server.class).error("HTTP request failed: " + e);
			}
			for (Map.Entry<String, String> header : resp.getHeaders().entrySet())
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			byte[] body = resp.getBody();
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.setExecutor(appInstance.getVHost().getHandlerThreadPool());
		http.start();
		WMSLoggerFactory.getLogger(Server.class).info("HTTP on 127.0.0.1:" + args[1] + ", stream storage dir " + storageDir);

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			http.stop(0);
			module.onAppStop(appInstance);
		}));

		MediaCasterStreamMap casters = appInstance.getMediaCasterStreams();
		while (true) {
			File[] files = storageDir.listFiles((dir, name) -> name.endsWith(".stream"));
			for (File file : files == null ? new File[0] : files)
				casters.startMediaCaster(file.getName());
			for (String name : casters.getMediaCasterNames()) {
				MediaCaster caster = casters.getMediaCaster(name);
				if (caster != null && !new File(storageDir, name).exists())
					caster.stopCaster();
			}
			Thread.sleep(1000);
		}
	}
}
