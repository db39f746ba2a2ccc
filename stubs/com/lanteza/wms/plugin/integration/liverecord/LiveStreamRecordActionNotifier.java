// Stand-in for the media server's recorder plug-in (the host): passes a stream's publish and
// unpublish on to its recorder.
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify {
	private final ILiveStreamRecord recorder;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder) {
		this.recorder = recorder;
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
		recorder.onUnPublish();
	}

	public void onSeek(IMediaStream stream, double offset) {
	}

	public void onPause(IMediaStream stream, boolean isPause, double location) {
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
	}

	public void onStop(IMediaStream stream) {
	}
}
