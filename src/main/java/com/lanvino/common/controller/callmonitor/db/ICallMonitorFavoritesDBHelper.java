package com.lanvino.common.controller.callmonitor.db;

import java.util.HashMap;

/**
 * The monitored lines the user keeps as favourites, with their position in the list.
 */
public interface ICallMonitorFavoritesDBHelper {

	void addRemoteLine(String remoteLineHandle);

	int updateRemoteLine(String remoteLineHandle, int position);

	int getPostion(String remoteLineHandle);

	HashMap<String, Integer> getAllRemoteLines();

	int getRemoteLinesCount();

	int deleteRemoteLine(String remoteLineHandle);
}
