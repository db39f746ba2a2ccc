// Stand-in for the media server's utilities (the host): the names of the FLV codec ids.
package com.lanteza.util;

public class MediaUtils {
	private static final String[] AUDIO = { "PCM", "ADPCM", "MP3", "PCM-LE", "Nellymoser 16kHz mono", "Nellymoser 8kHz mono", "Nellymoser", "G.711 A-law", "G.711 mu-law", "reserved", "AAC", "Speex", "reserved", "reserved", "MP3 8kHz", "device-specific" };
	private static final String[] VIDEO = { "unknown", "JPEG", "Sorenson H.263", "Screen video", "On2 VP6", "On2 VP6 with alpha", "Screen video 2", "AVC" };

	public static String audioCodecTypeToString(int codec) {
		return codec >= 0 && codec < AUDIO.length ? AUDIO[codec] : "unknown(" + codec + ")";
	}

	public static String videoCodecTypeToString(int codec) {
		return codec >= 0 && codec < VIDEO.length ? VIDEO[codec] : "unknown(" + codec + ")";
	}
}
