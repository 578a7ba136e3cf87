package com.lanvino.voip.uicontroller.callhead;

import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the call head UI controller; it only passes call head events on.
 */
public interface ICallHeadUiCtrlEvents {
	enum ECallHeadUiState implements IUIStateEnum {
		eIdle
	}
}
