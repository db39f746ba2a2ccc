// Stand-in for the media server's MP4 writer (the host): the state of one MP4 file being written.
package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;

public class QTWriterContext {
	String outPath = null;
	RandomAccessFile tmpOut = null;
	boolean append = false;
	long appendDurationMillis = 0;
	long mdatStart = 0;
	// indexed by sample type: 1 video, 2 audio, 3 data
	QTWriterContextTrack[] tracks = new QTWriterContextTrack[4];

	public void setOutPath(String outPath) {
		this.outPath = outPath;
	}

	public void setTmpOut(RandomAccessFile tmpOut) {
		this.tmpOut = tmpOut;
	}

	public boolean isAppend() {
		return append;
	}

	public long getAppendDurationMillis() {
		return appendDurationMillis;
	}

	public QTWriterContextTrack getVideoTrack() {
		return getTrack(1);
	}

	public QTWriterContextTrack getAudioTrack() {
		return getTrack(2);
	}

	public QTWriterContextTrack getDataTrack() {
		return getTrack(3);
	}

	QTWriterContextTrack getTrack(int sampleType) {
		if (tracks[sampleType] == null)
			tracks[sampleType] = new QTWriterContextTrack(this, sampleType);
		return tracks[sampleType];
	}
}
