// Stand-in for the media server (the host): an HTTP request with a form-encoded body.
package com.lanteza.wms.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPRequest implements IHTTPRequest {
	private final String method;
	private final String queryString;
	private final byte[] body;
	private final Map<String, List<String>> parameters = new LinkedHashMap<>();

	public HTTPRequest(String method, String queryString, byte[] body) {
		this.method = method;
		this.queryString = queryString == null ? "" : queryString;
		this.body = body;
		addParams(this.queryString);
	}

	private void addParams(String form) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	public String getMethod() {
		return method;
	}

	public String getQueryString() {
		return queryString;
	}

	public Map<String, List<String>> getParameterMap() {
		return parameters;
	}

	public void parseBodyForParams(boolean force) {
		addParams(new String(body, StandardCharsets.UTF_8));
	}
}
