// Stand-in for the media server (the host): one packet of a stream, an FLV tag's type, time and body.
package com.lanteza.wms.amf;

public class AMFPacket {
	private final int type;
	private final long absTimecode;
	private final byte[] data;
	private long seq;

	public AMFPacket(int type, long absTimecode, byte[] data) {
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public long getAbsTimecode() {
		return absTimecode;
	}

	public byte[] getData() {
		return data;
	}

	public int getSize() {
		return data.length;
	}

	public int getFirstByte() {
		return data[0] & 0xff;
	}

	public int getSecondByte() {
		return data[1] & 0xff;
	}
}
