// Stand-in for the media server (the host): an HTTP response, its headers and body kept until sent.
package com.lanteza.wms.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse {
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public OutputStream getOutputStream() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body.toByteArray();
	}
}
