/*
 * Wraps an UndoAction, colors it from the app's color settings and forwards show, hide and text
 * changes, returning itself so calls can be chained. The constructor hides the bar immediately and
 * recolors it; every method dereferences the view, so none may be called after onDestroy.
 */
package com.lanvino.common.customelements.internal.views.undo;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;

public class UndoActionHandler
{
	private UndoAction mView;
	
	public UndoActionHandler(UndoAction view) {
		
		mView = view;
		
		hide(true);
		recolor();
	}
	
	/**
	 * Color settings are stored as strings and decoded to color ints.
	 */
	private int readColor(ESetting setting) {
		return Coloring.get().decodeColor(Controllers.get().settings.getStr(setting));
	}
	
	public UndoActionHandler bringToFront() {
		mView.bringToFront();
		return this;
	}
	
	public UndoActionHandler hide(boolean immediately) {
		mView.hide(immediately);
		return this;
	}
	
	public boolean isHidden() {
		return mView.isHidden();
	}
	
	public void onDestroy() {
		mView = null;
	}
	
	/**
	 * The background is set first because the button text color is the contrast of
	 * getBackgroundColor; updateContents then applies all four colors.
	 */
	public UndoActionHandler recolor() {
		mView.setBackgroundColor(readColor(ESetting.ColorNavBar));
		mView.setButtonHoverColor(readColor(ESetting.ColorBrandDefault));
		mView.setButtonTextColor(Coloring.get().getContrastColor(mView.getBackgroundColor()));
		mView.setMessageTextColor(readColor(ESetting.ColorSegControl));
		
		mView.updateContents();
		mView.invalidate();
		
		return this;
	}
	
	public UndoActionHandler setListener(UndoAction.UndoActionListener listener) {
		mView.setListener(listener);
		return this;
	}
	
	/**
	 * The view's setter only stores the text, so updateContents is needed for it to appear.
	 */
	public UndoActionHandler setMessageText(int textID) {
		mView.setMessageText(textID);
		mView.updateContents();
		mView.invalidate();
		return this;
	}
	
	public UndoActionHandler show(int position) {
		mView.show(position);
		return this;
	}
}
