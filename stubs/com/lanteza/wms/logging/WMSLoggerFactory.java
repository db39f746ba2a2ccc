// Stand-in for the media server (the host): its logger factory.
package com.lanteza.wms.logging;

public class WMSLoggerFactory {
	public static WMSLogger getLogger(Class<?> cls) {
		return new WMSLogger(cls == null ? "server" : cls.getSimpleName());
	}
}
