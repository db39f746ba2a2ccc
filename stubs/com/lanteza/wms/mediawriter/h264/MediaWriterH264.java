// Stand-in for the media server (the host): only named as a logger's class.
package com.lanteza.wms.mediawriter.h264;

public class MediaWriterH264 {
}
