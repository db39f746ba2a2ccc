// Stand-in for the media server (the host): the shared objects of an application instance.
package com.lanteza.wms.sharedobject;

public interface ISharedObjects {
	ISharedObject get(String name);

	void put(String name, ISharedObject sharedObject);

	void flush();

	String getStorageDir();
}
