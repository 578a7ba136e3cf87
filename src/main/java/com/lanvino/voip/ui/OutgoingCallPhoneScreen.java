/*
 * Shows the outgoing-call screen of the phone tab. The constructor inflates the layout once and
 * wires the cancel button. Each showScreen adds that layout to the tab's frame and takes a copy of
 * the call list. It looks for a call in STATE_CALLING among the first two entries and fills the
 * name, number and photo views from it. The chosen call's id is kept in mOutgoingCallId so the
 * cancel button can hang up that call. When a calling call is found, the main activity and phone
 * tab are also brought to the front.
 */
package com.lanvino.voip.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;

import java.util.ArrayList;

class OutgoingCallPhoneScreen extends PhoneScreen implements View.OnClickListener 
{
    private static final String LOG_TAG = "PhoneTab";

	private ViewGroup 				    mInflatedLayout;

	/**
	 * Id of the call the cancel button hangs up; -1 means the last showScreen found no call in
	 * STATE_CALLING.
	 */
	private int						    mOutgoingCallId;
	private CallData 					mCall1; // first call in the call list
	private CallData					mCall2; // second call in the call list
	private ArrayList<CallData> 		mCalls;
	
	public OutgoingCallPhoneScreen(PhoneTab phoneTab)
	{
	    super(phoneTab);
	    
	    mOutgoingCallId = -1;
	    // Inflated once with no parent, so the same view tree can be added to the frame on every
	    // showScreen; PhoneScreen.switchToScreen empties the frame before that.
	    mInflatedLayout = ( ViewGroup ) View.inflate( mPhoneTab.getMainAct(), R.layout.phone_outgoing_call, null );
	    mInflatedLayout.findViewById( R.id.btnCancel_Outgoing ).setOnClickListener( this );
	}

	@Override
	public void showScreen() 
	{
    	mPhoneTab.getFrameLayout().addView(mInflatedLayout);

    	String 	strExtension = new String();
		String 	strDisplayName = new String();
		Bitmap 	image = null;

		// Reset on each show so an id left from an earlier call is not reused.
		mOutgoingCallId = -1;
		mCalls = mPhoneTab.getPhoneUiController().getCallListCopy();
		if( mCalls.size() > 0 )
		{
			mCall1 = mCalls.get( 0 );
			Log.d(LOG_TAG, "mCall1 state " + mCall1.getCallState().ordinal() );
			if( mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING) 
			{
				mOutgoingCallId = mCall1.getCallId();
				strExtension = formatPhoneNumber( mCall1.getRemoteUser() );
				strDisplayName = mCall1.getRemoteDisplayName();
				if( mCall1.getPhoto() != null ) 
				{
					image  = mCall1.getPhoto();
				}
			}
		}
		// The second call is checked after the first, so when both are in STATE_CALLING the second
		// one's id, number, name and photo win.
		if( mCalls.size() > 1 )
		{
			mCall2 = mCalls.get( 1 );
			if( mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING) 
			{
				mOutgoingCallId = mCall2.getCallId();
				strExtension = formatPhoneNumber( mCall2.getRemoteUser() );
				strDisplayName = mCall2.getRemoteDisplayName();
				if( mCall2.getPhoto() != null ) 
				{
					image  = mCall2.getPhoto();
				}
			}

			Log.d(LOG_TAG, "mCall2 state " + mCall2.getCallState().ordinal() );
		}
		else
		{
			mCall2 = null;
		}

		if ( mOutgoingCallId == -1) 
		{
			Log.e(LOG_TAG, "Outgoing Call State Failure");
		} 
		else 
		{
			TextView	tvDisplayName = (TextView) mInflatedLayout.findViewById( R.id.tvDisplayName_Outgoing );
			TextView	tvExtension = (TextView) mInflatedLayout.findViewById( R.id.tvExtension_Outgoing );
			// Computed before the branch but only used on the Metaswitch path.
			String 		formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber( strExtension );
			String 		emptyExtension = "";

			if( Utils.isMetaswitch() )
	        {
				// A non-empty display name goes on the top line with the number under it.
				// Otherwise the number moves to the top line and the lower line is cleared. For
				// example, with no name and "6045551234", the non-Metaswitch path puts
				// "604-555-1234" on top.
				if( strDisplayName.length() > 0 )
				{
					tvDisplayName.setText( strDisplayName );
					tvExtension.setText( formattedMetaswitchExtension );
				}
				else
				{
					tvDisplayName.setText( formattedMetaswitchExtension );
					tvExtension.setText( emptyExtension );
				}
		    }
			else
			{
				if( strDisplayName.length() > 0 )
				{
					tvDisplayName.setText( strDisplayName );
					tvExtension.setText( strExtension );
				}
				else
				{
					tvDisplayName.setText( strExtension );
					tvExtension.setText( "" );
				}
			}
			
			ImageView ivContactImage = (ImageView) mInflatedLayout.findViewById( R.id.ivContactImage_Outgoing );
			if( image != null )
			{
				ivContactImage.setImageBitmap( image );
			}
			else
			{
				// Fallback when the call has no photo.
				ivContactImage.setImageResource( R.drawable.android_picture );
			}

			moveMainActAndPhoneTabToForeground();
			mPhoneTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);
		}
	}

	public EPhoneScreen getScreenType()
	{
	    return EPhoneScreen.eOutgoingCallPhoneScreen;
	}
	

	public void onClick(View v) 
	{
		switch( v.getId() ) 
		{
			case R.id.btnCancel_Outgoing:
			    // Hangs up whatever id the last showScreen stored, so it relies on showScreen
			    // having run first.
			    mPhoneTab.getPhoneUiController().hangup( mOutgoingCallId );
			    break;
		}
	}
    
	public void onDestroyUI()
	{
	}
}
