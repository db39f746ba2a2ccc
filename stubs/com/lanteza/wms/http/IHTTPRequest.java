// Stand-in for the media server (the host): an HTTP request as a provider sees it.
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;

public interface IHTTPRequest {
	String getMethod();

	// the query string as it was sent, "" where there is none
	String getQueryString();

	// the decoded query parameters; parseBodyForParams adds those of a form body to this same map
	Map<String, List<String>> getParameterMap();

	void parseBodyForParams(boolean force);
}
