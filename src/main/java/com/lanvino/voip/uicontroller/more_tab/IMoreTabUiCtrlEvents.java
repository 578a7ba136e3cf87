package com.lanvino.voip.uicontroller.more_tab;

public interface IMoreTabUiCtrlEvents
{
	/**
	 * True when the account template screen in the details area is to be left out; the main
	 * activity then removes it when it stops and clears the flag.
	 */
	boolean getSkipAccTemplateScreen();

	void setSkipAccTemplateScreen(boolean skip);
}
