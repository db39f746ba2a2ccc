// Stand-in for the media server (the host): the base class of HTTP providers.
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.IVHost;

public abstract class HTTProvider2Base {
	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
