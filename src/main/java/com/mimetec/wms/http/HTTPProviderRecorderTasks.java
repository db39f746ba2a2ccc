/*
 * Serves an HTTP endpoint that creates or deletes channel stream files on request. A POST whose q
 * parameter contains "tv_archive_recorder" builds a Task from the task[...] form fields, updates
 * the shared parts count in ModuleRecorder when it differs, and passes the Task to
 * TasksHolder.add. A DELETE takes the identifier after the slash in the query string and passes it
 * to TasksHolder.remove. Each outcome writes a small JSON body through sendOk or sendError.
 */
package com.mimetec.wms.http;

import com.mimetec.wms.module.ModuleRecorder;
import com.mimetec.wms.module.Task;
import com.mimetec.wms.module.TasksHolder;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class HTTPProviderRecorderTasks extends HTTProvider2Base {
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		WMSLoggerFactory.getLogger(null).info("req.getMethod(): " + req.getMethod());
		// Method names are compared case-insensitively, so "POST" and "post" both route here, and
		// any method other than POST or DELETE gets an error body.
		if (req.getMethod().equalsIgnoreCase("post")) {
			handlePost(req, resp);
		} else if (req.getMethod().equalsIgnoreCase("delete")) {
			handleDelete(req, resp);
		} else {
		    sendError("Not supported method", resp);
		}
	}

	private void handlePost(IHTTPRequest req, IHTTPResponse resp) {
		Map<String,List<String>> params = req.getParameterMap();
		req.parseBodyForParams(true);
		WMSLoggerFactory.getLogger(null).info("getQueryString: " + req.getQueryString());
		// Only the first value of each parameter is used, and once q matches, task[ch_id],
		// task[cmd] and task[parts_number] are read with get(0) without a presence check.
		if (params.containsKey("q") && params.get("q").get(0).contains("tv_archive_recorder")) {
			WMSLoggerFactory.getLogger(null).info("Put: id=" + params.get("task[ch_id]").get(0));
			WMSLoggerFactory.getLogger(null).info("Put: cmd=" + params.get("task[cmd]").get(0));
			Task task = new Task();
			task.setId(params.get("task[ch_id]").get(0));
			task.setCmd(params.get("task[cmd]").get(0));
			WMSLoggerFactory.getLogger(null).info("parts_number before: " + ModuleRecorder.getPartsNumber());
			// The shared count is written only when the posted value differs; for example, a
			// stored 168 and a posted "72" call setPartsNumber("72"), while a posted "168" leaves
			// it alone.
			if (ModuleRecorder.getPartsNumber() != Integer.parseInt(params.get("task[parts_number]").get(0)))
				ModuleRecorder.setPartsNumber(params.get("task[parts_number]").get(0));
			WMSLoggerFactory.getLogger(null).info("parts_number after: " + ModuleRecorder.getPartsNumber());
			TasksHolder.add(task);
			sendOk(resp);
		} else {
			sendError("Resource not found", resp);
		}
	}

	private void handleDelete(IHTTPRequest req, IHTTPResponse resp) {
		WMSLoggerFactory.getLogger(null).info("getQueryString: " + req.getQueryString());
		// A query string such as "x/42" splits into ["x","42"] and gives id 42, while "42" alone
		// or "x/42/y" has the wrong number of parts and is rejected.
		String [] parts = req.getQueryString().split("/");
		WMSLoggerFactory.getLogger(null).info("parts[0]: " + parts[0]);
		if (parts.length > 1)
			WMSLoggerFactory.getLogger(null).info("parts[1]: " + parts[1]);
		if (parts.length != 2) {
			sendError("Undefined inentifier", resp);
			return;
		}
		String id = parts[1];
		Task task = new Task();
		task.setId(id);
		// Only the id is set, which is all TasksHolder.remove uses to find the file.
		TasksHolder.remove(task);
		sendOk(resp);
	}

	private void sendError(String error, IHTTPResponse resp) {
		// Expected {"status":"ERROR","results":null,"error":"Not supported method"}
		String responseFormat = "{\"status\":\"ERROR\",\"results\":null,\"error\":\"error_text\"}";
		resp.setHeader("Content-Type", "application/json");
		OutputStream out = resp.getOutputStream();
		// The error_text placeholder is swapped for the message, so "Resource not found" ends up
		// as the error value, and getBytes uses the platform default charset.
		byte[] outBytes = responseFormat.replace("error_text", error).getBytes();
		try {
			// Write failures are printed and swallowed, so the caller never learns whether the
			// body was sent.
			out.write(outBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendOk(IHTTPResponse resp) {
		// Expected {"status":"OK","results":true}
		String response = "{\"status\":\"OK\",\"results\":true}";
		resp.setHeader("Content-Type", "application/json");
		OutputStream out = resp.getOutputStream();
		try {
			out.write(response.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
