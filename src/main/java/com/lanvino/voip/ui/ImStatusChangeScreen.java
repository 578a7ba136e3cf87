/*
 * Lets the user pick a presence status and edit a status note, and publishes both when the screen
 * is left with Back. The layout, list adapter and view wrapper are built once in field
 * initializers; the constructor enables row clicks only when status change is allowed by settings.
 * showScreen reloads the current presence into the list selection and note field each time the
 * screen is shown, and hides the note when note editing is disabled. onKeyDown builds a fresh
 * Presence from the selection and note, sends it to the presence controller, and shows a toast if
 * the controller reports no change. Enter in the note field only closes the soft keyboard.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

/**
 * @description Wrapper class for the status change screen.
 */
class ImStatusChangeScreen extends BaseImScreen implements OnItemClickListener, OnKeyListener {
	private static final String TAG = "ImScreen";
	
	/**
	 * These initializers run after the superclass constructor and in written order, so
	 * mInflatedView must stay above mListView and mScreen, which both read it.
	 */
	private ImPresenceStatusAdapter mAdapter = new ImPresenceStatusAdapter(mImTab);
	private ViewGroup mInflatedView = (ViewGroup) View.inflate(mImTab.getMainAct(), R.layout.im_personal_status, null);
	private ListView mListView = (ListView) mInflatedView.findViewById(R.id.im_personal_status_lvStatusList);
	/**
	 * Reloaded in showScreen and replaced with a new object on Back, so it always holds the last
	 * shown or submitted presence.
	 */
	private Presence mPresence;
	private PresenceStatusScreenWrapper mScreen = new PresenceStatusScreenWrapper(mInflatedView);
	
	public ImStatusChangeScreen(ImTab aImTab) {
		super(aImTab);		
		
		mListView.setAdapter(mAdapter);
		// When status change is disabled, the list stays visible but no click listener is set, so
		// the selection cannot move.
		boolean lbClickable = !mSettingsUICont.getBool(ESetting.FeatureDisableStatusChange);
		mListView.setClickable(lbClickable);
		if (lbClickable) {
			mListView.setOnItemClickListener(this);
		}
		
		mScreen.getPresenceStatusText().setOnKeyListener(this);
	}

	protected void showScreen() {
		mImTab.getFrameLayout().addView(mInflatedView);
		mPresence = Controllers.get().presence.getPresence();
		mAdapter.setSelectedItem(mPresence.getStatus());
		// The note field is filled from getRealPresenceNote and focus is cleared so the keyboard
		// does not open when the screen appears.
		mScreen.getPresenceStatusText().setText(mPresence.getRealPresenceNote());		
		mScreen.getPresenceStatusText().clearFocus();
		
		// One setting hides or shows both the note caption and the note field together.
		final int visibility = mSettingsUICont.getBool(ESetting.FeatureDisableMyStatusNote) ? View.GONE :  View.VISIBLE;
		mScreen.getPresenceStatusCaption().setVisibility(visibility);
		mScreen.getPresenceStatusText().setVisibility(visibility);
	}
	
	
	protected EImScreen getScreenType() {
		return EImScreen.eImStatusChangeScreen;
	}

	public void onDestroyUI() {
		Log.d(TAG, "onDestroyUI() - ImStatusChangeScreen");
		mAdapter = null;
	}

	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {	
		if (aKeyCode == KeyEvent.KEYCODE_BACK) {
			Presence.EPresenceStatus lStatus = mAdapter.getSelectedItem();
			String lNote = mScreen.getPresenceStatusText().getText().toString();
			
			// A new object is built from the adapter selection and the note text rather than
			// editing the loaded presence, then passed with false to updatePresence.
			mPresence = new Presence(null, null);
			mPresence.setStatus(lStatus);
			mPresence.setPresenceNote(lNote);
			Controllers.get().presence.updatePresence(mPresence, false);
			
			//Check IM/Presence status
			if (!Controllers.get().presence.isPresenceChanged()) {
				CustomToast.makeText(mImTab.getMainAct(), 
						LocalString.getStr(R.string.tPresenceCannotBeChanged), Toast.LENGTH_LONG).show();
			}
		}
		// Every key, Back included, still goes to the superclass after the presence has been
		// saved.
		return super.onKeyDown(aKeyCode, aEvent);
	}

	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition,
			long aId) {
		// The status is read back from the adapter after selecting the row; choosing Do Not
		// Disturb shows a warning toast but is still selected.
		mAdapter.setSelectedItem(aPosition);
		
		Presence.EPresenceStatus lStatus = mAdapter.getSelectedItem();
		if (lStatus == Presence.EPresenceStatus.eDoNotDisturb) {
			CustomToast.makeText(mImTab.getMainAct(), R.string.pr_message_dnd_warning, Toast.LENGTH_LONG).show();
		}
	}

	public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent) {
		// Only the press is handled; the key release and every key except Enter return false and
		// are passed on.
		if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
			switch (aKeyCode) {
				case KeyEvent.KEYCODE_ENTER: //except ImeOptions appear
					InputMethodManager loInputMethodManager = (InputMethodManager) mImTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE);
					loInputMethodManager.hideSoftInputFromWindow(mInflatedView.getWindowToken(), 0);
					// Returning true consumes Enter, so the field does not receive it and the
					// keyboard is hidden instead.
					return true;
				default:
					return false;

			}
		}
		return false;
	}

}
