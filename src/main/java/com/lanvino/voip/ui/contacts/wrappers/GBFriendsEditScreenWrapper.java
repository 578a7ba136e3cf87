/*
 * Gives typed access to the picture, name, nickname and email fields, the subscribe checkbox and
 * the save and cancel buttons of a contact-edit layout, all searched for under one root view
 * passed in at construction.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.solmetro.gd.R;

/**
 * Looks up views in the base view lazily and caches them on first access. The screen also finds
 * some of these ids directly, and both refer to the same views.
 */
public class GBFriendsEditScreenWrapper {
	/**
	 * Root of every lookup; it is assigned only in the constructor, so all getters search the same
	 * view tree.
	 */
	private View mBaseView;
	
	/**
	 * Each cached field stays null until its getter first runs; if the id is absent from the tree,
	 * findViewById returns null, the field stays null, and the search repeats on every later call.
	 */
	private ImageView mFriendImage;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mNickname;
	private EditText mEmail;
	private CheckBox mSubscribe;
	private Button mSaveContactButton;
	private Button mCancelButton;
	
	public GBFriendsEditScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
		
	public ImageView getFriendImage() {
		if( mFriendImage == null ) {
			// If the id belongs to a view of another type, the cast throws ClassCastException on
			// first access; the same holds for each getter.
			mFriendImage = (ImageView)mBaseView.findViewById(R.id.contacts_edit_gb_ivContactImage);
		}
		return mFriendImage;
	}
	
	public EditText getFirstName(){
		if( mFirstName == null ){
			mFirstName = (EditText)mBaseView.findViewById(R.id.contacts_edit_gb_etFirstName);
		}
		return mFirstName;
	}
	
	public EditText getLastName(){
		if( mLastName == null ){
			mLastName = (EditText)mBaseView.findViewById(R.id.contacts_edit_gb_etLastName);
		}
		return mLastName;
	}
	
	public EditText getNickname(){
		if(mNickname == null){
			mNickname = (EditText)mBaseView.findViewById(R.id.contacts_edit_gb_etNickname);
		}
		return mNickname;
	}
	
	public EditText getEmail(){
		if(mEmail == null){
			mEmail = (EditText)mBaseView.findViewById(R.id.contacts_edit_gb_etEmail);
		}
		return mEmail;
	}
	
	public CheckBox getSubscribe(){
		if(mSubscribe == null){
			mSubscribe = (CheckBox)mBaseView.findViewById(R.id.contacts_edit_gb_cbSubscribePresence);
		}
		return mSubscribe;
	}
	
	public Button getSaveContactButton(){
		if(mSaveContactButton == null){
			mSaveContactButton = (Button)mBaseView.findViewById(R.id.contacts_edit_gb_ibSaveContact);
		}
		return mSaveContactButton;
	}
	
	public Button getCancelButton(){
		if(mCancelButton == null){
			mCancelButton = (Button)mBaseView.findViewById(R.id.contacts_edit_gb_ibCancel);
		}
		return mCancelButton;
	}

	/** The ring drawn over the friend's picture. */
	public ImageView getTransparentCircle(){
		// Unlike the other getters, this one searches the tree on every call and keeps no
		// reference.
		return (ImageView)mBaseView.findViewById(R.id.contacts_edit_gb_ivTransparentCircle);
	}
}
