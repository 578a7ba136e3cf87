/*
 * Lazily finds and caches the controls of the conversation screen inside the given root view,
 * looking each one up with findViewById only on first use. A control missing from the root view
 * yields null and is searched for again on the next call.
 */
package com.lanvino.voip.ui.im.conversation;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.mdm.MdmUtils;
import com.solmetro.gd.R;

public class ImConversationScreenWrapper{
	
    private View mBaseView;
    private TextView mCounter;
    private EditText mMessageText;
    private ImageView mTypingImage, mVoiceInput;
    
    public ImConversationScreenWrapper(View baseView) {
        mBaseView = baseView;
    }
    
    public TextView getCounter() {
    	if (mCounter == null) {
    		mCounter = (TextView) mBaseView.findViewById(R.id.im_message_screen_tvCounter);
    	}
    	return mCounter;
    }
    
    public EditText getMessageText() {
    	if (mMessageText == null) {
    		mMessageText = (EditText) mBaseView.findViewById(R.id.im_message_screen_etMessageText);
    	}
    	
    	// Whenever the device-management restriction is active, the copy-paste block is applied on
    	// every call, not only on the first lookup.
    	if (MdmUtils.isCopyPasteRestricted()) {
    		MdmUtils.blockCopyPasteOnEditText(mMessageText);
    	}
    	
    	return mMessageText;
    }
    
    public ImageView getTypingImage() {
    	if (mTypingImage == null) {
    		mTypingImage = (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivTyping);
    	}
    	return mTypingImage;
    }
    
    public ImageView getVoiceInput() {
    	if (mVoiceInput == null) {
    		mVoiceInput = (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivMessageTextVoice);
    	}
    	return mVoiceInput;
    }
}
