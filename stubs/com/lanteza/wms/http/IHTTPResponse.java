// Stand-in for the media server (the host): an HTTP response as a provider sees it.
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse {
	void setHeader(String name, String value);

	OutputStream getOutputStream();
}
