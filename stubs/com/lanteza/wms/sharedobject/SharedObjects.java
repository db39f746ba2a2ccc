// Stand-in for the media server (the host): the shared objects of an application instance; flush()
// saves the persistent ones under the storage dir.
package com.lanteza.wms.sharedobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedObjects implements ISharedObjects {
	private final String storageDir;
	private final Map<String, ISharedObject> objects = new ConcurrentHashMap<>();

	public SharedObjects(String storageDir) {
		this.storageDir = storageDir;
	}

	public ISharedObject get(String name) {
		return objects.get(name);
	}

	public void put(String name, ISharedObject sharedObject) {
		objects.put(name, sharedObject);
	}

	public void flush() {
		for (ISharedObject sharedObject : objects.values()) {
			if (sharedObject instanceof SharedObject)
				((SharedObject) sharedObject).save();
		}
	}

	public String getStorageDir() {
		return storageDir;
	}
}
