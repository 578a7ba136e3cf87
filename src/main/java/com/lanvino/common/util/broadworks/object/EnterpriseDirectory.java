package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The users listed by the enterprise directory (directoryDetails elements).
 */
public class EnterpriseDirectory {

	private List<DirectoryDetails> directoryDetailsList = new ArrayList<DirectoryDetails>();

	public Iterator<DirectoryDetails> iterateDirectoryDetails() {
		return directoryDetailsList.iterator();
	}
}
