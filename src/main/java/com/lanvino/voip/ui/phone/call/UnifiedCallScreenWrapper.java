package com.lanvino.voip.ui.phone.call;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvino.voip.ui.custom.Panel;
import com.solmetro.gd.R;

/**
 * The views shared by the call and video pages: the remote video behind everything, the caller's
 * picture, the pager with the two pages and its page indicator, and the incoming-call answer
 * panel (accept and decline sliders, call disposition buttons). Built in code into the content
 * view.
 */
public class UnifiedCallScreenWrapper {
	public final FrameLayout remoteVideoContainer;
	public final ImageView avatar;
	public final ViewPager viewPager;
	public final ImageView pageIndicator;
	public final LinearLayout answerPanel;
	public final LinearLayout callDisposition;
	public final Button btnPushToMobile;
	public final Button btnSendToVM;

	public UnifiedCallScreenWrapper(ViewGroup content) {
		Context c = content.getContext();
		FrameLayout root = CallScreenWrapper.add(content, new FrameLayout(c));
		remoteVideoContainer = CallScreenWrapper.add(root, new FrameLayout(c));
		avatar = CallScreenWrapper.image(c, root);
		LinearLayout column = CallScreenWrapper.column(c, root);
		viewPager = CallScreenWrapper.add(column, new ViewPager(c));
		viewPager.setId(View.generateViewId());
		viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		pageIndicator = CallScreenWrapper.image(c, column);
		answerPanel = CallScreenWrapper.column(c, column);
		answerPanel.addView(panel(c, R.id.acceptPanel, Gravity.START));
		ImageView arrows = CallScreenWrapper.image(c, answerPanel);
		arrows.setId(R.id.incomingArrows);
		answerPanel.addView(panel(c, R.id.declinePanel, Gravity.END));
		callDisposition = CallScreenWrapper.row(c, answerPanel);
		btnPushToMobile = CallScreenWrapper.add(callDisposition, new Button(c));
		btnPushToMobile.setId(R.id.btnPushToMobile);
		btnPushToMobile.setText(R.string.tPhoneTypeMobile);
		btnSendToVM = CallScreenWrapper.add(callDisposition, new Button(c));
		btnSendToVM.setId(R.id.btnSendToVM);
		btnSendToVM.setText(R.string.tVoiceMail);
		answerPanel.setVisibility(View.GONE);
	}

	/**
	 * A slider: content and handle, the handle on the side the panel opens from.
	 */
	private static Panel panel(Context c, int id, int gravity) {
		Panel p = new Panel(c, null);
		p.setId(id);
		p.setGravity(gravity);
		View content = new View(c);
		int size = c.getResources().getDimensionPixelSize(R.dimen.list_item_size);
		content.setLayoutParams(new LinearLayout.LayoutParams(3 * size, size));
		ImageView handle = new ImageView(c);
		if (gravity == Gravity.START) {
			p.addView(content);
			p.addView(handle);
		} else {
			p.addView(handle);
			p.addView(content);
		}
		return p;
	}

	public void recolor(ViewGroup layout) {
		CallScreenWrapper.recolorLayout(layout);
	}
}
