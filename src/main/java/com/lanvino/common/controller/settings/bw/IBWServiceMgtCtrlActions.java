package com.lanvino.common.controller.settings.bw;

/**
 * BroadWorks self-service data of the BroadWorks account (do not disturb, call forwarding,
 * remote office, simultaneous ring, BroadWorks Anywhere).
 */
public interface IBWServiceMgtCtrlActions
{
	/** Drops the data read so far, so that each kind is read from the server again when next asked for. */
	void reloadAllBroadWorksData();
}
