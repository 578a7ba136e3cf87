package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One section of the call logs (callLogsEntry elements), in the server's order.
 */
public class CallLogsEntries implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<CallLogsEntry> callLogsEntryList = new ArrayList<CallLogsEntry>();

	public Iterator<CallLogsEntry> iterateCallLogsEntry() {
		return callLogsEntryList.iterator();
	}
}
