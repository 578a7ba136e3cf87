package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Dialog actions for the UI; DialogUiCtrl hands each of them to the dialog controller.
 */
public interface IDialogUiCtrlActions extends IUICtrlEvents {

	static public enum EDialogUiCtrlState implements IUIStateEnum {
		eDefault
	}

	void show(Dialog dialog);

	void show(Dialog dialog, String type);

	void show(Dialog dialog, boolean dismissAfterReturning);

	void dismiss(Dialog dialog);

	void hide(Dialog dialog);

	void setIsEulaShowing(boolean isEulaShowing);

	boolean isEulaShowing();
}
