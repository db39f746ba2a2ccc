// Stand-in for the media server's recorder plug-in (the host): the state that recorders share.
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

public abstract class LiveStreamRecorderBase {
	protected final Object writeLock = new Object();
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected String filePath = null;
	protected IMediaStreamActionNotify streamNotifier = null;
	protected boolean versionFile = false;
	protected boolean moveFirstVideoFrameToZero = false;
	private boolean recordData = false;
	private boolean startOnKeyFrame = true;

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		this.startOnKeyFrame = startOnKeyFrame;
	}
}
