// Stand-in for the media server (the host): the virtual host.
package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;

public interface IVHost {
	Executor getHandlerThreadPool();
}
