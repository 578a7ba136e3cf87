package com.lanvino.voip.ui.base;

/**
 * Screens that belong to one navigation tab; each group keeps its own back stack in the
 * {@link ScreenManager}.
 */
public enum EScreenGroup {
	Phone,
	Contact,
	CallLog,
	Im,
	Settings
}
