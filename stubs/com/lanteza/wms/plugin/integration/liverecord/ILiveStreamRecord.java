// Stand-in for the media server's recorder plug-in (the host): a live stream recorder.
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecord {
	void setRecordData(boolean recordData);

	void setVersionFile(boolean versionFile);

	void setStartOnKeyFrame(boolean startOnKeyFrame);

	void startRecording(IMediaStream stream, String filePath, boolean append);

	void stopRecording();

	// called by LiveStreamRecorderWorker
	void work();

	void workStop();

	// called by LiveStreamRecordActionNotifier
	void onPublish();

	void onUnPublish();
}
