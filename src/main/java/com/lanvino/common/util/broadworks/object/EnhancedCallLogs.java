/*
 * Serializable holder for one page of call logs, with a start index and record count and separate
 * placed, received and missed entry groups that callers set and read independently.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class EnhancedCallLogs implements Serializable {

	private static final long serialVersionUID = 6324914365654855390L;

	/**
	 * Start index and record count are plain paging values and are not derived from the three
	 * groups.
	 */
	private int startIndex;

	private int numberOfRecords;

	private CallLogsEntries placed;

	private CallLogsEntries received;

	private CallLogsEntries missed;

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public void setStartIndex(int vStartIndex) {
		startIndex = vStartIndex;
	}

	public void setNumberOfRecords(int vNumberOfRecords) {
		numberOfRecords = vNumberOfRecords;
	}

	public CallLogsEntries getPlaced() {
		return placed;
	}

	public void setPlaced(CallLogsEntries placed) {
		this.placed = placed;
	}

	public CallLogsEntries getReceived() {
		return received;
	}

	public void setReceived(CallLogsEntries received) {
		this.received = received;
	}

	public CallLogsEntries getMissed() {
		return missed;
	}

	public void setMissed(CallLogsEntries missed) {
		this.missed = missed;
	}

}
