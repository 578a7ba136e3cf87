/*
 * A Dialog, despite its builder name, showing a custom layout with title, icon, message and one OK
 * button, colored from ColorHelper. The constructor inflates the layout and keeps its views; the
 * setters only change those views, and both the OK button and the back key dismiss the dialog.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

public class CustomAlertDialogBuilder extends Dialog implements OnClickListener
{
	private TextView mTitle;
	private TextView mMessage;
	private ImageView mIcon;

	private final Context mContext;

	public CustomAlertDialogBuilder(Context context)
	{
		super(context, R.style.ThemeDialogCustom);

		mContext = context;

		/* Don't display standard dialog title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Colors are read once here, so ColorHelper.init should have run first, and a later
		// reinitColors does not change this dialog; before init the static fields still hold 0,
		// which is fully transparent.
		final int primaryColor = ColorHelper.getPrimaryColor();
		final int textColor = ColorHelper.getTextGrayColor();

		/* Inflate custom content */
		View customTitle = View.inflate(mContext, R.layout.custom_notification_dlg,
				null);

		/* Title */
		mTitle = (TextView) customTitle.findViewById(R.id.tvCustomAlertDlgTitle);
		mTitle.setTextColor( textColor );
		/* Icon */
		mIcon = (ImageView)customTitle.findViewById(R.id.ivCustomAlertDlgIcon);
		/* Message */
		mMessage = (TextView) customTitle.findViewById(R.id.tvCustomAlertDlgMessage);
		mMessage.setTextColor( textColor );

		View ll = customTitle.findViewById( R.id.llCustomAlertDlg );
		ll.setBackgroundColor( primaryColor );

		/* Ok */
		View okButton = customTitle.findViewById(R.id.btnCustomAlertDlgOk);
		// The dialog itself is the listener, and its onClick dismisses whatever view was clicked.
		okButton.setOnClickListener(this);

		/* Now we can set the custom content to the Dialog */
		setContentView(customTitle);
	}

	@Override
	public void setTitle(int textResId)
	{
		mTitle.setText(textResId);
	}

	@Override
	public void setTitle(CharSequence text)
	{
		mTitle.setText(text);
	}

	public void setMessage(int textResId)
	{
		mMessage.setText(textResId);
	}
	
	public void setMessage(CharSequence text)
	{
		mMessage.setText(text);
	}
	
	public void setIcon( int drawableResId )
	{
		mIcon.setImageResource( drawableResId );
	}
	
	public void setIcon( Drawable icon )
	{
		mIcon.setImageDrawable( icon );
	}
	
	@Override
	public void onClick(View v)
	{
		dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret;
		// Back dismisses and reports the key as handled; any other key returns false.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			dismiss();
			ret = true;
		} else
			ret = false;

		return ret;
	}
}
