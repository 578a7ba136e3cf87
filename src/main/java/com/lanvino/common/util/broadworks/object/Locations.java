package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The BroadWorks Anywhere locations of the user (location elements).
 */
public class Locations {

	private List<Location> locationList = new ArrayList<Location>();

	public Iterator<Location> iterateLocation() {
		return locationList.iterator();
	}
}
