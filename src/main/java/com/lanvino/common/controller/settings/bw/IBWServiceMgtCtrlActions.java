package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;

/**
 * BroadWorks self-service data of the BroadWorks account (do not disturb, call forwarding,
 * remote office, simultaneous ring, BroadWorks Anywhere).
 */
public interface IBWServiceMgtCtrlActions
{
	/** Drops the data read so far, so that each kind is read from the server again when next asked for. */
	void reloadAllBroadWorksData();

	/** The service of the kind, read from the server unless read since the last reload. */
	<T> T load(Class<T> kind) throws BroadWorksException;

	/** Writes the service to the server; the next load of its kind reads it back. */
	void store(Object service) throws BroadWorksException;

	void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) throws BroadWorksException;

	void deleteBroadWorksAnywhereLocation(String phoneNumber) throws BroadWorksException;

	/** Has the server ring the user's phone and then call the number. */
	void callEnterpriseNumber(String number) throws BroadWorksException;
}
