package com.lanvino.voip.ui.contacts.base;

/**
 * Result of checking the data collected on a contact edit screen.
 */
public enum EValidationResult {
	OK,
	NoName,
	NoExtension,
	NoPhoneNumber,
	NoNickname,
	UnknownError
}
