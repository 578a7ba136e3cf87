package com.lanvino.voip.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

/*
 * Wraps standard Android AlertDialog and hides access to unnecessary functionality.
 * In addition to standard AlertDialog, manages "dialog is visible" state handling.
 */
public class NotificationDialog
implements	DialogInterface.OnClickListener,
			DialogInterface.OnCancelListener,
			DialogInterface.OnDismissListener	{

	/* FIELDS */
	public enum ETextType {eNormalText, eSimpleHtml};
	private INotificationDialogButtonClick mAlertDialogButtonClickListener;
	private AlertDialog.Builder mAlertDialogBuilder;
	private AlertDialog mAlertDialog; // Note: is null when context was null
	private String mTitle;
	private String mMessage;
	/**
	 * Set only by show(), and only when a dialog exists. It is cleared by the cancel and dismiss
	 * callbacks, so it stays false when the context was null.
	 */
	private boolean mbIsShown = false;
	private ETextType meTextType;
	
	
	/* METHODS */
	/**
	 * Prepares but does not show notification dialog.
	 */
	public  NotificationDialog(
			Activity context,                                 // if specified null, no dialog is created
			String title,
			String message, 
			ETextType eTextType,
			INotificationDialogButtonClick clickListener){	//special interface to get informed about button clicks on this dialog

		mTitle=title;
		mMessage=message;
		meTextType = eTextType;
		mAlertDialogButtonClickListener = clickListener;
		
		// With a null context, no builder or dialog is created. show() and dismiss() then do
		// nothing.
		if(context==null){
			Log.e("UI", "specified context==null, application will crash!");
		}else{
			mAlertDialogBuilder = new AlertDialog.Builder(context);
			mAlertDialogBuilder.setTitle(mTitle);

			View inflatedView;
			if(meTextType==ETextType.eNormalText){
				mAlertDialogBuilder.setMessage(message); 
				// Only plain-text dialogs block the back button. The simple-HTML branch keeps the
				// builder's default, which is cancelable.
				mAlertDialogBuilder.setCancelable(false);	// disable "return from alert on back button" 
			}else{
				LayoutInflater li = LayoutInflater.from(context); 
				inflatedView = li.inflate(R.layout.about, null);
				// The inflated layout is placed in a frame only to look up its text view. It is
				// removed again below before being handed to the builder.
				FrameLayout fl = new FrameLayout(context); 
				fl.addView(inflatedView);
				TextView tv1 = (TextView)fl.findViewById(R.id.tvAboutText);
				// Passing a single int replaces any state-dependent color list with its default
				// color.
				tv1.setTextColor(tv1.getTextColors().getDefaultColor());
				// The auto-link mask applies on the next setText, so it must come before the text
				// is set.
				tv1.setAutoLinkMask(Linkify.WEB_URLS);
				fl.removeView(inflatedView);	// detach again so the view can be given to the dialog without a parent
				tv1.setText(mMessage);
				mAlertDialogBuilder.setView(inflatedView);
			}		

			// There is a single neutral OK button, and its clicks come back to onClick in this
			// class.
			mAlertDialogBuilder.setNeutralButton(LocalString.getStr(R.string.tOk), this);

			mAlertDialogBuilder.setIcon(R.drawable.icon_alert_dialog); // to get icon from System Settings use android.R.drawable.ic_dialog_alert;
			mAlertDialog = mAlertDialogBuilder.create();
			// Both cancel and dismiss reset mbIsShown, so the flag follows every way the dialog
			// can close.
			mAlertDialog.setOnCancelListener(this);
			mAlertDialog.setOnDismissListener(this);
		}
	}

	public void show(){
		if(mAlertDialog!=null){
			mAlertDialog.show();
			mbIsShown=true;
		}
	}
		
	public void dismiss(){
		if(mAlertDialog!=null)
			mAlertDialog.dismiss();
	}
	
	public String getTitle(){ return mTitle; };

	public boolean isShown(){ return mbIsShown;}
	
	public String getMessage(){ return mMessage;}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// close the dialog explicitly before notifying the listener
		mAlertDialog.dismiss();
		if(mAlertDialogButtonClickListener!=null){
			mAlertDialogButtonClickListener.onNotificationDialogButtonClick(dialog, which);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mbIsShown=false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mbIsShown=false;
	}
}
