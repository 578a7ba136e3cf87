/*
 * Lists the kinds of preference field that can be validated, plus eNotDefined.
 */
package com.lanvino.voip.ui;

enum EPreferenceValidationMethod {
	eNotDefined,
	eNickname,
	eDisplayName,
	eUserName,
	ePassword,
	eDomain,
    eOutboundProxy,
	eAuthName,
	eVoiceMail,
	eStrRegInterval,
	;
}
