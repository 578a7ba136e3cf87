package com.lanvino.voip.settings;

/**
 * Implemented by observers registered via subscribeSettingsObserver with a group mask.
 */
public interface ISettingsObserver 
{
	// strField is the key of the changed setting
	void                         onSettingsChanged( ISettings settings, int settingsGroup, String strField, boolean bNeedLogin );
}
