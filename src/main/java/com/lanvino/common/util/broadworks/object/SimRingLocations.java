/*
 * Holds simRingLocation entries in the order they were added. addSimRingLocation returns this so
 * that additions can be chained, and the count and the iterator both read that one list.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The numbers rung together with the user's own (simRingLocation elements).
 */
public class SimRingLocations {

	private List<SimRingLocation> simRingLocationList = new ArrayList<SimRingLocation>();

	public SimRingLocations addSimRingLocation(SimRingLocation vSimRingLocation) {
		simRingLocationList.add(vSimRingLocation);
		return this;
	}

	public int getSimRingLocationCount() {
		return simRingLocationList.size();
	}

	public Iterator<SimRingLocation> iterateSimRingLocation() {
		return simRingLocationList.iterator();
	}
}
