package com.lanvino.common.util.broadworks.object;

/**
 * The Xsi Enterprise directory: one page of the users of the user's enterprise.
 */
public class Enterprise {

	private int startIndex;

	private int numberOfRecords;

	private int totalAvailableRecords;

	private EnterpriseDirectory enterpriseDirectory = new EnterpriseDirectory();

	public EnterpriseDirectory getEnterpriseDirectory() {
		return enterpriseDirectory;
	}
}
