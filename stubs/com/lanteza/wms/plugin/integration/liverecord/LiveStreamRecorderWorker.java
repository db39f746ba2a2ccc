// Stand-in for the media server's recorder plug-in (the host): the thread that drives a recorder.
// It calls work() every few tens of milliseconds; after quit() it calls work() once more, then workStop().
package com.lanteza.wms.plugin.integration.liverecord;

public class LiveStreamRecorderWorker extends Thread {
	private final ILiveStreamRecord recorder;
	private volatile boolean doQuit = false;
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder) {
		this.recorder = recorder;
		setName("LiveStreamRecorderWorker");
	}

	public void quit() {
		doQuit = true;
	}

	public boolean running() {
		return running;
	}

	public void run() {
		try {
			while (true) {
				boolean last = doQuit;
				recorder.work();
				if (last)
					break;
				Thread.sleep(25);
			}
		} catch (InterruptedException e) {
		} finally {
			try {
				recorder.workStop();
			} finally {
				running = false;
			}
		}
	}
}
