package com.lanvino.common.controller.license;

/**
 * The licences the application checks: the base licence and the G.729 codec licence.
 */
public enum ELicenseType {
	eBaseLicense,
	eG729License
}
