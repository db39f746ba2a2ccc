// Stand-in for the media server's recorder plug-in (the host): the FLV recorder. ModuleRecorder only
// ever asks for MP4, so this one records nothing.
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase implements ILiveStreamRecord {
	public void startRecording(IMediaStream stream, String filePath, boolean append) {
	}

	public void stopRecording() {
	}

	public void work() {
	}

	public void workStop() {
	}

	public void onPublish() {
	}

	public void onUnPublish() {
	}
}
