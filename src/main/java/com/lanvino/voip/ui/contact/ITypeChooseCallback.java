/*
 * Callback that reports a chosen sub type as an int.
 */
package com.lanvino.voip.ui.contact;

interface ITypeChooseCallback {

	void onSubTypeChoosen( int aSubType );
	
}
