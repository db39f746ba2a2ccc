/*
 * Plain holder for one recorder task's string fields. The HTTP provider sets id and cmd, and
 * TasksHolder reads them to name and fill a stream file.
 */
package com.mimetec.wms.module;

public class Task {
	private String id;
	private String ch_id;
	private String cmd;
	private String parts_number;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setChId(String ch_id) {
		this.ch_id = ch_id;
	}

	public String getChId() {
		return ch_id;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}

	public void setPartsNumber(String parts_number) {
		this.parts_number = parts_number;
	}

	public String getPartsNumber() {
		return parts_number;
	}
}
