/*
 * Converts BroadWorks server result objects into the app's own data objects: call logs become a
 * flat list of CallLogDataObject, and enterprise directory entries become BWContactDataObject
 * contacts. Each public toDataObjects overload walks its source collections and hands every entry
 * to a private toDataObject overload. Call log timestamps are turned into epoch milliseconds on
 * the way.
 */
package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class BroadWorksObjectConversion {

	/**
	 * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
	 * threads. A time string that fails to parse, including null, is logged and yields 0 instead
	 * of throwing.
	 */
	private static long convertTimeFromStringToMillis(String time) {
		
		SimpleDateFormat sb = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		try {
			Date  date = sb.parse(time);
			return date.getTime();
		} catch (Exception e) {
			Log.e("Tavo Exception:", e.getMessage(), e);
			return 0;
		}
		

	}
	
	/**
	 * Only the id, number, name, parsed time and the caller's callType come from the entry; all
	 * other constructor arguments are fixed values.
	 */
	private static CallLogDataObject toDataObject(CallLogsEntry inputCallLogsEntry, int callType) {
		
		return new CallLogDataObject(
				inputCallLogsEntry.getIntCallLogId(),
				inputCallLogsEntry.getPhoneNumber(),
				-1,
				inputCallLogsEntry.getName(),
				"",
				"",
				convertTimeFromStringToMillis(inputCallLogsEntry.getTime()),
				3,
				callType,
				4,
				0,
				"",
				"",
				"",
				"",
				"",
				"",
				""
				);
	}

	private static BWContactDataObject toDataObject(DirectoryDetails entry) {
		return new BWContactDataObject(entry.getFirstName(), entry.getLastName(), entry.getNumber(), entry.getUserId());
	}
	
	/**
	 * Output is grouped, not sorted by time: placed entries first (type 1), then received (type
	 * 0), then missed (type 2). All three groups must be non-null.
	 */
	public static ArrayList<CallLogDataObject> toDataObjects(CallLogs callLogs) {
		
		ArrayList<CallLogDataObject> callLogList = new ArrayList<CallLogDataObject>();
		
		Iterator <CallLogsEntry> placed = callLogs.getPlaced().iterateCallLogsEntry();
		while(placed.hasNext()) {
			CallLogsEntry callLogEntry = placed.next();
			callLogList.add(toDataObject(callLogEntry, 1));
		}
		
		Iterator <CallLogsEntry> received = callLogs.getReceived().iterateCallLogsEntry();
		while(received.hasNext()) {
			CallLogsEntry callLogEntry = received.next();
			callLogList.add(toDataObject(callLogEntry, 0));
		}
		
		Iterator <CallLogsEntry> missed = callLogs.getMissed().iterateCallLogsEntry();
		while(missed.hasNext()) {
			CallLogsEntry callLogEntry = missed.next();
			callLogList.add(toDataObject(callLogEntry, 2));
		}
		
		return callLogList;
	}
	
	/**
	 * Produces one contact per directory entry, in iterator order.
	 */
	public static ArrayList<BWContactDataObject> toDataObjects(Enterprise enterprise) {
		ArrayList<BWContactDataObject> list = new ArrayList<BWContactDataObject>();
		
		Iterator <DirectoryDetails> entries = enterprise.getEnterpriseDirectory().iterateDirectoryDetails();
		while (entries.hasNext()) {
			list.add(toDataObject(entries.next()));
		}
		
		return list;
	}
}
