package com.lanvino.voip.ui.contact;

import android.view.View;

import com.lanvino.common.controller.im.ImSession;

/**
 * Callback of the person views (vCard, SIP contact) for the IM and SMS buttons; the session is
 * the one to open for that person.
 */
public interface IViewPerson {
	public void onSendImClicked(View aView, ImSession aImSession);

	public void onSendSmsClicked(View aView, ImSession aImSession);
}
