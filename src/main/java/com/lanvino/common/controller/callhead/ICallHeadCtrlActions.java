package com.lanvino.common.controller.callhead;

/**
 * What the call head controller offers: showing and hiding the floating call heads, their state
 * and clicks on them.
 */
public interface ICallHeadCtrlActions {
	void showCallHeads();

	void hideCallHeads();

	CallHeadData getHeadData(int hashCode);

	/**
	 * -1 unknown call, 1 held, 2 video started or being set up, 0 otherwise.
	 */
	int getCallHeadState(CallHeadData head);

	void notifyCallHeadClick(CallHeadData head);

	boolean isShowingPermissionScreen();

	void setShowingPermissionScreen(boolean showing);
}
