// Stand-in for the media server's MP4 writer (the host): the sample descriptions of a data track.
package com.lanteza.wms.mediawriter.h264.util;

import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackCodecConfig {
	final List<String> dataTypes = new ArrayList<>();

	public void addDataType(String dataType) {
		dataTypes.add(dataType);
	}
}
