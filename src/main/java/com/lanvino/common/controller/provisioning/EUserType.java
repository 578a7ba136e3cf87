package com.lanvino.common.controller.provisioning;

/**
 * Kind of user the provisioning server reported (login response data "userType").
 */
public enum EUserType {
	UNKNOWN,
	SOLO,
	MANAGED;

	public static EUserType fromString(String value) {
		for (EUserType type : values()) {
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
