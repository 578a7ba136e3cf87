/*
 * Billing warnings arrive through onUiNotification and go into a FIFO list, and one reused dialog
 * shows them one at a time. Each press of the close button dismisses the current warning and shows
 * the next, until the list is empty. Ticking the suppress box reports suppression to the billing
 * controller and drops whatever is still waiting. Every read or change of the list and the dialog
 * happens inside a lock on this observer.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.EBillingNotification;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;

/**
 * Displays warnings to the user that occurred within the inapp billing code.
 * Pending warnings are queued and shown one after another.
 */
public class BillingUiNotificationObserver implements IBillingUiCtrlObserver
{
	private static final String LOG_TAG = "BillingUiNotificationObserver";
	
	private IBillingUiCtrlActions mInAppBillingController; // Needed for checkbox "suppress warnings".
	private Context mActivityContext;
	private Dialog mNotificationDialog;
	private ArrayList<EBillingNotification> mPendingNotifications = 
	    new ArrayList<EBillingNotification>();
	
	public BillingUiNotificationObserver(IBillingUiCtrlActions aInAppBillingController, Context aActivityContext)
	{
		this.mInAppBillingController = aInAppBillingController;
		this.mActivityContext = aActivityContext;
		// The dialog is built once and reused for every warning; only the message text changes
		// between warnings.
		mNotificationDialog = new Dialog(mActivityContext);
		mNotificationDialog.setContentView(R.layout.inappbilling_ui_notification);
		mNotificationDialog.setTitle(R.string.tInAppBillingWarningTitle);
		
		// Back cannot close it, so the close button's handler, which also advances the queue, is
		// how the user leaves a warning.
		mNotificationDialog.setCancelable(false); // Non-cancelable.
		
		Button closeButton = (Button) mNotificationDialog.findViewById(R.id.btnInAppBillingNotificationClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				// Same monitor as showNotification and onUiNotification; Java locks are reentrant,
				// so the nested showNotification call below does not block.
				synchronized(BillingUiNotificationObserver.this)
				{
                    CheckBox suppresWarningsCheckBox = (CheckBox) mNotificationDialog.findViewById(R.id.cbInAppBillingNotificationSuppressWarnings);
                    // When ticked, suppression is stored through the controller and the remaining
                    // queue is discarded, so the showNotification call that follows finds nothing
                    // and the dialog stays closed.
                    if(suppresWarningsCheckBox.isChecked())
                    {
                    	mInAppBillingController.updateSuppessWarnings(true);
                    	mPendingNotifications.clear();
                    }

                    mNotificationDialog.dismiss();
                    showNotification();
				}
			}
		});
	}
	
	public void showNotification()
	{
		synchronized(this)
		{
			// With an empty queue nothing happens and the dialog stays as it is.
			if (mPendingNotifications.size() > 0)
			{
			    // The head is taken off before display: with a queue of two warnings, the first is
			    // shown and the second waits until close is pressed.
			    EBillingNotification notification = mPendingNotifications.get(0);
				mPendingNotifications.remove(0);
			    
				TextView tv = (TextView) mNotificationDialog.findViewById(R.id.tvInAppBillingNotificationMessage);
				
			    switch (notification)
                {
                case eWarningBillingNotSupported:                
                    tv.setText(mActivityContext.getResources().getString(R.string.tInAppBillingNotificationBillingNotSupportedMessage));
                    break;
                
                case eWarningCouldNotRestoreTransactions:
                    tv.setText(mActivityContext.getResources().getString(R.string.tInAppBillingNotificationCouldNotRestoreTransactionsMessage));
                    break;
                    
                default:
                    Log.e(LOG_TAG, "showNotification() - Unknown notification.");
                    break;
                }
                
				mNotificationDialog.show();
			}
		}
	}

	@Override
	public void onItemPurchaseStateChange(EBillingItem aItem, boolean fState)
	{
	}

	/**
	 * Drops the queued warnings and closes the dialog; the observer is not used afterwards.
	 */
	public void destroy()
	{
		synchronized(this)
		{
			mPendingNotifications.clear();
			if (mNotificationDialog.isShowing())
			{
				mNotificationDialog.dismiss();
			}
		}
	}

    @Override
    public void onUiNotification(
        EBillingNotification aInAppBillingUiNotification)
    {
        synchronized(this)
        {
            mPendingNotifications.add(aInAppBillingUiNotification);
            // A warning that arrives while the dialog is open only waits in the queue; the close
            // handler shows it later.
            if(false == mNotificationDialog.isShowing())
            {
                showNotification();
            }
        }
    }
}
