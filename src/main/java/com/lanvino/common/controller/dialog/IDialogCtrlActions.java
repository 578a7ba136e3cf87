package com.lanvino.common.controller.dialog;

import android.app.Dialog;

/**
 * Actions of the dialog controller, which shows dialogs one after another and dismisses them.
 */
public interface IDialogCtrlActions {

	void show(Dialog dialog);

	void show(Dialog dialog, String type);

	void show(Dialog dialog, boolean dismissAfterReturning);

	void dismiss(Dialog dialog);

	void hide(Dialog dialog);

	void setIsEulaShowing(boolean isEulaShowing);

	boolean isEulaShowing();
}
