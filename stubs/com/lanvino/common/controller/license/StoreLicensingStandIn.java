// Stand-in for the application store's licence check service, which cannot be had here. It
// answers every check for this package with NOT_LICENSED (the application was not bought);
// nothing in the program changes that answer.
package com.lanvino.common.controller.license;

final class StoreLicensingStandIn {

	enum EResponse {
		LICENSED,
		NOT_LICENSED,
		RETRY
	}

	private static boolean sBought = false;

	private StoreLicensingStandIn() {
	}

	static EResponse checkAccess(String packageName) {
		return sBought ? EResponse.LICENSED : EResponse.NOT_LICENSED;
	}
}
