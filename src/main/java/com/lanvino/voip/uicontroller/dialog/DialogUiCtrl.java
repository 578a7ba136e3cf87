/*
 * Passes each dialog action unchanged to the dialog controller, which is looked up once at
 * construction. It notifies no observers and holds no state of its own.
 */
package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI-side wrapper of the dialog controller; every action is forwarded to it.
 */
public class DialogUiCtrl extends SpecUICtrl<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiCtrlState>
		implements IDialogUiCtrlActions {

	private IUIController mUiCtrl;
	private IDialogCtrlActions mDialogCtrl;

	public DialogUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = uiCtrl;
		// Fetched once here; every later call goes to this same instance.
		mDialogCtrl = controller.getEvents().getDialogCtrl().getEvents();
	}

	@Override
	public IDialogUiCtrlActions getUICtrlEvents() {
		return this;
	}

	/**
	 * Nothing is registered with the controller, so there is nothing to release at shutdown.
	 */
	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void show(Dialog dialog) {
		mDialogCtrl.show(dialog);
	}

	@Override
	public void show(Dialog dialog, String type) {
		mDialogCtrl.show(dialog, type);
	}

	@Override
	public void show(Dialog dialog, boolean dismissAfterReturning) {
		mDialogCtrl.show(dialog, dismissAfterReturning);
	}

	@Override
	public void dismiss(Dialog dialog) {
		mDialogCtrl.dismiss(dialog);
	}

	@Override
	public void hide(Dialog dialog) {
		mDialogCtrl.hide(dialog);
	}

	@Override
	public void setIsEulaShowing(boolean isEulaShowing) {
		mDialogCtrl.setIsEulaShowing(isEulaShowing);
	}

	@Override
	public boolean isEulaShowing() {
		return mDialogCtrl.isEulaShowing();
	}
}
