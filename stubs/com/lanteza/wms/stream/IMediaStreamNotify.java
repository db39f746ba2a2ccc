// Stand-in for the media server (the host): the creation and end of streams.
package com.lanteza.wms.stream;

public interface IMediaStreamNotify {
	void onMediaStreamCreate(IMediaStream stream);

	void onMediaStreamDestroy(IMediaStream stream);
}
