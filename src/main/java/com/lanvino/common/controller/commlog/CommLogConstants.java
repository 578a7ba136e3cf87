package com.lanvino.common.controller.commlog;

/**
 * Constants of the local call log. The provider authority must match the one the manifest
 * declares for CommLogProvider.
 */
public class CommLogConstants {

	private static final String AUTHORITY = "com.lanvino.voip.calllog";

	private CommLogConstants() {}

	public static String getAuthority() {
		return AUTHORITY;
	}
}
