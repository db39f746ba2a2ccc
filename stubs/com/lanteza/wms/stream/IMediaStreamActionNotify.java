// Stand-in for the media server (the host): the events of one stream.
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify {
	void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	void onSeek(IMediaStream stream, double offset);

	void onPause(IMediaStream stream, boolean isPause, double location);

	void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	void onStop(IMediaStream stream);
}
