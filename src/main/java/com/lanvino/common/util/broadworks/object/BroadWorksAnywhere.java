package com.lanvino.common.util.broadworks.object;

/**
 * The Xsi BroadWorksAnywhere service: the user's other phones (locations) and whether
 * click-to-dial calls alert all of them.
 */
public class BroadWorksAnywhere {

	private boolean alertAllLocationsForClickToDialCalls;

	/** Listed by the server; changed one by one through the location requests, never written back. */
	private transient Locations locations = new Locations();

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return alertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
		this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
	}

	public Locations getLocations() {
		return locations;
	}
}
