// Stand-in for the media server (the host): a shared object. A persistent one is saved to
// <storageDir>/<name>.properties and loaded back from there when it is constructed.
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class SharedObject implements ISharedObject {
	private final String name;
	private final boolean persistent;
	private final File file;
	private final Properties properties = new Properties();
	private final ReentrantLock lock = new ReentrantLock();
	private int acquireCount = 0;

	public SharedObject(String name, boolean persistent, String storageDir) {
		this.name = name;
		this.persistent = persistent;
		this.file = new File(storageDir, name + ".properties");
		if (persistent && file.exists()) {
			try (Reader in = new FileReader(file)) {
				properties.load(in);
			} catch (IOException e) {
				WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject " + name + ": " + e);
			}
		}
	}

	public Object getProperty(String name) {
		return properties.getProperty(name);
	}

	public void setProperty(String name, Object value) {
		properties.setProperty(name, String.valueOf(value));
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	public synchronized void acquire() {
		acquireCount++;
	}

	void save() {
		if (!persistent)
			return;
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			properties.store(out, "shared object " + name);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject " + name + ": " + e);
		}
	}
}
