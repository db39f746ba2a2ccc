// Stand-in for the media server (the host): a shared object, a set of named properties.
package com.lanteza.wms.sharedobject;

public interface ISharedObject {
	Object getProperty(String name);

	void setProperty(String name, Object value);

	void lock();

	void unlock();

	void acquire();
}
