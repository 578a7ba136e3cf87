/*
 * Drives the slide-to-answer and slide-to-decline panels of the incoming call screen. The panels
 * report moves, opens and closes to this handler. Moves change the drawables by how far the handle
 * has travelled, and an open answers or declines the call. Answering may first hold another active
 * call. When that call has video running and the incoming call offers a matching video stream, the
 * answer is deferred, and onPhoneDataChanged completes it once the other call is reported on hold
 * or gone. onPhoneDataChanged also performs auto-answer. manageVisibilitiesForPanels decides which
 * panels and Genband call disposition buttons are shown; destroy detaches the panel listeners.
 */
package com.lanvino.voip.ui.v2.call;

import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.custom.Panel;
import com.rendator.sdk.pb.Conversation;
import com.solmetro.gd.R;

public class AnswerPanelHandler implements View.OnClickListener, Panel.OnPanelListener {

	/* From layout */
	private CallActivity				mActivity;
	
	private Panel						mAcceptPanel;
	private Panel						mDeclinePanel;
	private ImageView					mArrows;
	
	/* Data */
	private CallData					mIncomingCall;
	private CallData					mOtherCall;
	/**
	 * Last threshold band reached by a dragged panel; onPanelMoved compares against it so
	 * drawables change only on transitions. It starts null and is set to Closed by onPanelClosed.
	 */
	private PanelState					mPanelState;
	/**
	 * True between holding the other call in answerCall and accepting the incoming call in
	 * onPhoneDataChanged; while true, answerCall does not accept.
	 */
	private boolean						mWaitForOtherCallHoldComplete;
	/**
	 * Set when the accept panel must stay hidden (auto-answer, or Genband without incoming VoIP);
	 * onPanelClosed and onPanelMoved read it so they do not re-show the panel.
	 */
	private boolean						mHideAnswerButton				= false;
	
	/* Generics */
	private static final String			TAG = AnswerPanelHandler.class.getSimpleName();
	
	public AnswerPanelHandler(CallActivity activity) {
		super();
		this.mActivity = activity;
		mIncomingCall = mActivity.getIncomingCall();
		mOtherCall = mActivity.getOtherCall();
		mAcceptPanel = (Panel) mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel);
		mDeclinePanel = (Panel) mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.declinePanel);
		mArrows = (ImageView) mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.incomingArrows);

		mAcceptPanel.setOnPanelListener(this);
		mDeclinePanel.setOnPanelListener(this);
		// Flinging is off and both panels start closed, so only a deliberate drag reaches
		// onPanelOpened.
		mAcceptPanel.setCanFling(false);
		mDeclinePanel.setCanFling(false);		
		mAcceptPanel.setOpen(false, false);
		mDeclinePanel.setOpen(false, false);
		manageVisibilitiesForPanels();
	}

	/**
	 * Accepts the incoming call at once, or holds the other call and leaves acceptance to
	 * onPhoneDataChanged. Does nothing but log when there is no incoming call, no activity or no
	 * video controller.
	 */
	private void answerCall() {
		
		boolean isHoldOnOtherCall = false;
		if(mIncomingCall != null && mActivity != null && Controllers.get().video != null) {
			mWaitForOtherCallHoldComplete = false;
			
			// A hold is needed only when another call exists that is not this incoming call and is
			// not already on hold.
			if(mOtherCall != null && mOtherCall.getCallId() != mIncomingCall.getCallId() && !mOtherCall.getOnHold()) {
				
				// Another active call exists: mark it as held for this incoming call
				mOtherCall.setForcedHoldByVOIPCall(true);
				mOtherCall.setForcedHoldByVOIPCallId(mIncomingCall.getCallId());
				
				Log.assertNotNull(mActivity, TAG, "mScreen is null!");
				Log.assertNotNull(Controllers.get().video, TAG, "mScreen.getVideoC() is null!");
				Log.assertNotNull(mOtherCall, TAG, "mOtherCall is null!");
				Log.assertNotNull(mOtherCall.getCallId(), TAG, "mOtherCall.getCallId() is null!");
				boolean isOtherCallVideoStarted = false;
				// The other call counts as having video only when its video state is Started;
				// missing video data means no video.
				VideoData videoData = Controllers.get().video.getVideoData(mOtherCall.getCallId());
				if (videoData != null) {
					VideoData.EVideoState state = videoData.getState();
					isOtherCallVideoStarted = state == VideoData.EVideoState.Started;
				}

				if(Controllers.get().video != null && isOtherCallVideoStarted) {
					if(mIncomingCall.getRemoteMediaInfo() != null) {
						for(Conversation.MediaInfo mi : mIncomingCall.getRemoteMediaInfo()) {
							// The answer is deferred only when the other call's video is started
							// and the incoming call lists a media entry of type 2 with direction
							// 1.
							if(mi.getMediaType() == 2 // video
								&& mi.getMediaDirection() == 1) {
								
								mWaitForOtherCallHoldComplete = true;
								break;
							}
						}
					}
				} 
				
				// Without video to coordinate, the incoming call is accepted at once, together
				// with the other call's id.
				if (!mWaitForOtherCallHoldComplete) {
					isHoldOnOtherCall = true;
				} else {
					// Hold the other call now; the incoming call is answered once the hold completes
					Controllers.get().phone.hold(mOtherCall.getCallId());
				}
			}
			
			if (!mWaitForOtherCallHoldComplete) {
				// Update the UI first, then answer the call
				try {
					if (isHoldOnOtherCall) {
						mActivity.incomingVoipCallAccepted();
						// Passing the other call's id as well tells the phone controller which
						// call to set aside for this one.
						Controllers.get().phone.incomingVoipCallAccepted(mIncomingCall.getCallId(), mOtherCall.getCallId());
					} else {
						mActivity.incomingVoipCallAccepted();
						Controllers.get().phone.incomingVoipCallAccepted(mIncomingCall.getCallId());
					}
				} catch (Throwable e) {
					Log.e(TAG, "Incoming call accept error. ", e);
				}
			}
		} else {
			Log.e(TAG, "Nothing to answer?");
		}
		
	}

	/**
	 * Manage some visibilities in the answer panels for each case.
	 */
	private void manageVisibilitiesForPanels() {

		if (mActivity != null) {

			View llCallDisposition = mActivity.getUnifiedScreen().callDisposition;
			if (llCallDisposition != null){
				llCallDisposition.setVisibility(View.INVISIBLE);
			}

			boolean isAutoAnswer = false;

			// Auto-answer applies only when the feature setting is on and the activity has at most
			// one call; all answer controls are then hidden.
			if (Controllers.get().settings.getBool(ESetting.FeatureAutoAnswer)	&& mActivity.getCalls().size() <= 1) {

				Log.d(TAG, "Auto answer");

				mAcceptPanel.setVisibility(View.GONE);
				mDeclinePanel.setVisibility(View.GONE);
				mArrows.setVisibility(View.GONE);
				
				mHideAnswerButton = true;
				isAutoAnswer = true;

			} else {

				mAcceptPanel.setVisibility(View.VISIBLE);
				mDeclinePanel.setVisibility(View.VISIBLE);
				mArrows.setVisibility(View.VISIBLE);

			}

			// GENBAND ************
			if (Controllers.get().settings.genbandEnabled() && mIncomingCall != null) {

				Log.d(TAG,"Incoming Call - setting genband specific elements");

				// Under Genband, unless auto-answering, the accept panel is shown only if the
				// account can take incoming VoIP.
				if (!isAutoAnswer) {
					if ( Controllers.get().phone.isIncomingVoIPAvailable(mIncomingCall.getAccountNickname())) {
						mHideAnswerButton = false;
						mAcceptPanel.setVisibility(View.VISIBLE);
					} else {
						mHideAnswerButton = true;
						mAcceptPanel.setVisibility(View.GONE);
					}
				}

				
				Account account = Controllers.get().accounts.getPrimaryAccount();
				
				// Disposition buttons (push to mobile, send to voicemail) appear only for a
				// registered primary account with the CCCD setting enabled.
				if(account != null && account.getAccountStatus().equals(EAccountStatus.Registered)) {
					
					if(account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
						if (llCallDisposition != null){
							llCallDisposition.setVisibility(View.VISIBLE);

							mActivity.getUnifiedScreen().btnPushToMobile.setOnClickListener(this);
							mActivity.getUnifiedScreen().btnSendToVM.setOnClickListener(this);
						} else {
							// Without the disposition container, the button listeners are removed
							// so the buttons cannot act.
							Log.e(TAG, "Can not find llCallDisposition view, removing listeners");
							mActivity.getUnifiedScreen().btnPushToMobile.setOnClickListener(null);
							mActivity.getUnifiedScreen().btnSendToVM.setOnClickListener(null);
						}
					}
				}
				
			} // end of Genband case
		} // if mActivity != null
	}

	/**
	 * Detaches the panel listeners so the panels stop calling back into this handler.
	 */
	public void destroy() {
		
		if(mAcceptPanel != null && mDeclinePanel != null) {
			mAcceptPanel.setOnPanelListener(null);
			mDeclinePanel.setOnPanelListener(null);
		}
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
	
			case R.id.btnPushToMobile:
				
				if (mIncomingCall != null){
					Controllers.get().phone.dispositionPushToMobile(mIncomingCall.getCallId());
				}
				
				break;
				
			case R.id.btnSendToVM:
				
				if (mIncomingCall != null){
					Controllers.get().phone.dispositionSendToVoicemail(mIncomingCall.getCallId());
				}
				
				break;
				
			default:
				
				Log.w(TAG, "Clickable component not handled!");
				break;
		}
	}

	@Override
	public void onPanelClosed(Panel panel) {
		
		// Restores the start drawables and the visibility that applies at rest, keeping the accept
		// panel hidden when mHideAnswerButton is set.
		if(mHideAnswerButton) {
			mAcceptPanel.setVisibility(View.GONE);
		} else {
			mAcceptPanel.setVisibility(View.VISIBLE);
		}

		mDeclinePanel.setVisibility(View.VISIBLE);
		
		mAcceptPanel.setHandle(R.drawable.slider_answer_start);
		mDeclinePanel.setHandle(R.drawable.slider_decline_start);
		mArrows.setBackgroundResource(R.drawable.slider_arrows);
		mPanelState = PanelState.Closed;
	}

	@Override
	public void onPanelFling(Panel panel, float velocity) {
	}

	@Override
	public void onPanelMoved(Panel panel, float offset, float handlePos) {
		
		// Handle Accept Panel
		if(panel.getId() == R.id.acceptPanel) { 
			
			// The accept offset is negative while dragging; with a content width of 300, an offset
			// of -80 is above -100 (three quarters), -120 lies between -150 and -100 (more than
			// half), and -200 is less than half.
			if (offset > (panel.getContentWidth() / -3)) { // more than three quarters
				if (mPanelState != PanelState.AcceptMoreThanThreeQuarters) { // only states change
					
					mPanelState = PanelState.AcceptMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					// Near the end of an accept drag the decline panel is hidden so only one
					// action shows.
					mDeclinePanel.setVisibility(View.GONE);
				}
			} else if (offset > (panel.getContentWidth() / -2)) { // more than half
				if (mPanelState != PanelState.AcceptMoreThanHalf) { // only states change
					
					mPanelState = PanelState.AcceptMoreThanHalf;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					mDeclinePanel.setVisibility(View.VISIBLE);
				}
			} else {
				// The arrows drawable is set on every move in this band, not only on the
				// transition.
				mArrows.setBackgroundResource(R.drawable.slider_answer_arrows);
				
				if (mPanelState != PanelState.AcceptLessThanHalf) { //only states change
					
					mPanelState = PanelState.AcceptLessThanHalf;
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_answer_start);
					mDeclinePanel.setVisibility(View.VISIBLE);
					mDeclinePanel.setHandle(R.drawable.slider_decline_disabled);
					
				}
			}
			
		}  // Handle Decline Panel
		else if(panel.getId() == R.id.declinePanel) {
			
			// The decline offset is positive; with a content width of 300, an offset of 80 is
			// below 100 (three quarters), 120 lies between 100 and 150 (more than half), and 200
			// is less than half.
			if (offset < (panel.getContentWidth() / 3)) { // more than three quarters
				if (mPanelState != PanelState.DeclineMoreThanThreeQuarters) { // only states change
					
					mPanelState = PanelState.DeclineMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					mAcceptPanel.setVisibility(View.GONE);
				}
			} else if (offset < (panel.getContentWidth() / 2)) { // more than half
				if (mPanelState != PanelState.DeclineMoreThanHalf) { // only states change
					
					mPanelState = PanelState.DeclineMoreThanHalf;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					
					// The accept panel is shown again only when it is not meant to stay hidden.
					if(!mHideAnswerButton) {
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
				}
			} 
			else { 
				mArrows.setBackgroundResource(R.drawable.slider_decline_arrows);
				if (mPanelState != PanelState.DeclineLessThanHalf) { // only states change
					
					mPanelState = PanelState.DeclineLessThanHalf;
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_decline_start);
					if(!mHideAnswerButton) {
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
					mAcceptPanel.setHandle(R.drawable.slider_answer_disabled);
				}
			}
		}
	}

	@Override
	public void onPanelOpened(Panel panel) {
		
		// position 2: accept panel, position 3: decline panel
		if (panel.getPosition() == 2) {
			answerCall();
			
		} else if (panel.getPosition() == 3) {
			
			if (mIncomingCall != null) {
				try {
					Controllers.get().phone.incomingVoipCallDeclined(mIncomingCall.getCallId());
					// The call is marked cancelled only after the decline call returns without
					// throwing.
					mIncomingCall.setCallCancelled(true);
				} catch (Throwable e) {
					Log.e(TAG, "Incoming call accept error - ", e);
				}
			} else {
				Log.e(TAG, "Nothing to decline?");
			}
		}
		
	}
	
	private enum PanelState {
		Closed, 
		AcceptLessThanHalf, 
		DeclineLessThanHalf, 
		AcceptMoreThanHalf, 
		DeclineMoreThanHalf, 
		AcceptMoreThanThreeQuarters, 
		DeclineMoreThanThreeQuarters
	}

	/**
	 * Update the incoming and other calls.
	 * 
	 * @param incoming	Incoming call.
	 * @param other		Other call.
	 */
	public void onPhoneDataChanged(CallData incoming, CallData other) {
		
		// Replaces both calls, checks whether the incoming call should be auto-answered, finishes
		// a deferred answer, then refreshes visibilities and closes the panels.
		mIncomingCall = incoming;
		mOtherCall = other;
		
		boolean handleAutoAnswer = false;
		
		if(mIncomingCall != null) {
			
			String acctNickname = mIncomingCall.getAccountNickname();
			Account acct = Controllers.get().accounts.getAccount(acctNickname);

			if (acct != null) {
				boolean isAutoAnswerCall = mIncomingCall.getCallType() == CallData.ECallType.AutoAnswer;
				// Auto-answer needs both the account's HandleAutoAnswer setting and a call of type
				// AutoAnswer; an unknown account disables it.
				handleAutoAnswer = acct.getBool(EAccSetting.HandleAutoAnswer) && isAutoAnswerCall;	
			}
		} 
		
		if (!mWaitForOtherCallHoldComplete) { //only one call
			// Auto-answer is only done when there is no other call.
			if(handleAutoAnswer && mOtherCall == null){
				answerCall();
			}
		} 
		else  { //We have more than one call and we should wait for the call to be put on hold before answering the incoming one.
			boolean isOtherOnHold = false;
			if (mOtherCall != null) {
				// A hold by either side counts as the other call being held.
				isOtherOnHold = mOtherCall.getOnHold() || mOtherCall.getRemoteHold();
			}
			// The deferred answer completes when the other call is held or has gone; it passes
			// only the incoming call's id, and the wait flag is cleared even if there is no
			// incoming call.
			if (mOtherCall == null || isOtherOnHold) { //existing call has been put on hold or is not a two-calls situation anymore
				if(mIncomingCall != null) {
					try {
						mActivity.incomingVoipCallAccepted();
						Controllers.get().phone.incomingVoipCallAccepted(mIncomingCall.getCallId());
					} catch(Throwable e) {
						Log.e(TAG, "Incoming call accept error. ", e);
					}
				}
				mWaitForOtherCallHoldComplete = false;
			}
		}

		manageVisibilitiesForPanels();
		//reset panels
		mAcceptPanel.setOpen(false, false);
		mDeclinePanel.setOpen(false, false);
	}

}
