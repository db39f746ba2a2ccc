// Stand-in for the media server (the host): the base class of application modules.
package com.lanteza.wms.module;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ModuleBase {
	public static WMSLogger getLogger() {
		return WMSLoggerFactory.getLogger(ModuleBase.class);
	}
}
