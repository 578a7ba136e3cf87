/*
 * Lazily looks up and caches the child views of one inflated message row, so each control is
 * searched with findViewById once and then reused while the row is recycled. It also keeps the
 * message type the row was inflated for. The list adapter stores the wrapper in the row's tag and
 * compares this type to decide whether the row can be reused for another message. A control absent
 * from the row's layout yields null, and the search repeats on the next call.
 */
package com.lanvino.voip.ui.im.conversation;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage;
import com.solmetro.gd.R;

public class ImMessageItemWrapper {
	
    private View mBaseView;
    /**
     * Fixed at construction, this names the message type whose layout was inflated, not the type
     * of whatever message is currently bound to the row.
     */
    private InstantMessage.EInstantMessageType mMessageType;
    
	private TextView mMessageText;
    private TextView mMessageState;
    private ImageView mMessageErrorSymbol;
	private TextView mFileNameText;
	private TextView mFileSize;
	private TextView mFileStatus;
	private ImageButton mFileActionButton;
	private ProgressBar mFileProgress;
	private ImageView mFilePreviewImage;

	public ImMessageItemWrapper(View baseView, InstantMessage.EInstantMessageType messageType) {
        mBaseView = baseView;
        mMessageType = messageType;
    }
    
    public ImageView getErrorSymbol() {
    	if (mMessageErrorSymbol == null) {
    		mMessageErrorSymbol = (ImageView) mBaseView.findViewById(R.id.im_message_item_ivMessageErrorSynbol);
    	}
    	return mMessageErrorSymbol;
    }
    
    public ImageButton getFileActionButton() {
    	if (mFileActionButton == null) {
    		mFileActionButton = (ImageButton) mBaseView.findViewById(R.id.im_message_item_ibAction);
    	}
    	return mFileActionButton;
    }
    
    public TextView getFileNameText() {
    	if (mFileNameText == null) {
    		mFileNameText = (TextView) mBaseView.findViewById(R.id.im_message_item_tvFileName);
    	}
    	return mFileNameText;
    }
    
    public ImageView getFilePreviewImage() {
    	if (mFilePreviewImage == null) {
    		mFilePreviewImage = (ImageView) mBaseView.findViewById(R.id.im_message_item_ivFilePreview);
    	}
    	return mFilePreviewImage;
    }
    
    public ProgressBar getFileProgress() {
    	if (mFileProgress == null) {
    		mFileProgress = (ProgressBar) mBaseView.findViewById(R.id.im_message_item_pbSendProgress);
    	}
    	return mFileProgress;
    }
    
    public TextView getFileSize() { 
    	if (mFileSize == null) {
    		mFileSize = (TextView) mBaseView.findViewById(R.id.im_message_item_tvFileSize);
    	}
    	return mFileSize;
    }

    /**
     * Backs the status line of file-transfer rows, which the adapter also turns into a clickable
     * control for accepting an incoming file.
     */
    public TextView getFileStatus() { 
    	if (mFileStatus == null) {
    		mFileStatus = (TextView) mBaseView.findViewById(R.id.im_message_item_tv_info);
    	}
    	return mFileStatus;
    }
    
    public TextView getMessageText() {
    	if (mMessageText == null) {
    		mMessageText = (TextView) mBaseView.findViewById(R.id.im_message_item_tvMessageText);
    	}
    	return mMessageText;
    }
    
    public InstantMessage.EInstantMessageType getMessageType() {
        return mMessageType;
    }
    
    public TextView getmMessageState() {
    	if (mMessageState == null) {
    		mMessageState = (TextView) mBaseView.findViewById(R.id.im_message_item_tvMessageState);
    	}
    	return mMessageState;
    }
}
