/*
 * Adapts the call log held by the call-log UI controller to a ListView, deriving each row's
 * displayed name, number, label, icons and colours from the entry and the current settings.
 * getView binds a row and wires two icons: the call icon rebuilds an actions dialog through
 * callDialog and then either dials at once or shows that dialog, while the transfer icon carries
 * its number, action and account as view tags that onClick reads back. When scrolling stops, the
 * visible rows are queued into a background CallLogUpdateThread that matches them against
 * contacts, writes any changes back to the log and then asks the main thread to refresh. The
 * adapter's own monitor guards mCallLogUpdateThread and that thread's queue, and every
 * notifyDataSetChanged is routed to the main thread.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Serves as the list's adapter, the click listener for each row's transfer icon, the scroll
 * listener that starts and stops contact matching, and the callback for adding a log number to an
 * existing contact.
 */
public class CallLogListAdapter extends BaseAdapter implements View.OnClickListener, AbsListView.OnScrollListener, IContactsAddToExistingCallback
{
    private static final String         LOG_TAG             = CallLogListAdapter.class.getSimpleName();

    /**
     * The list this adapter feeds; updateCallLogEntryNames reads its visible range and checks its
     * adapter for emptiness.
     */
    private ListView                    mListView;
    private ICallLogUiCtrlEvents        mLogUiCtrl;
    private IContactsUICtrlEvents       mContactsUiCtrl;
    private IAccountsUiCtrlActions      mAccountsUiCtrl;
    private ISettingsUiCtrlActions      mSettingsUiCtrl;
    private IImUICtrlEvents             mImUiCtrl;
    private IBuddyUICtrlEvents          mBuddyUiCtrl;
    private IPhoneUIEvents              mPhoneUiCtrl;
    private MainActivity                mMainActivity;
    /**
     * Actions dialog rebuilt by callDialog on every call-icon click; its own listeners dismiss it
     * through the dialog UI controller once an action has run.
     */
    private Dialog                      mDialog;

    /**
     * Read once at construction; when set, getView takes the Metaswitch naming path instead of the
     * URI-domain handling.
     */
    private boolean                     mIsMetaswitch;
    /**
     * Set from outside through setCallTransferDisabled and read by updateVisibilities to keep the
     * transfer icon hidden.
     */
    private boolean                     mCallTransferDisabled;

    /**
     * Background matcher currently running, or null; created in updateCommLogEntryName and cleared
     * by stopCallLogUpdateThread or by the thread itself when its queue runs dry, always under the
     * adapter's lock.
     */
    private CallLogUpdateThread         mCallLogUpdateThread      = null;
    private Drawable[]                  mArDrawables            = new Drawable[5];

    /**
     * Written at the end of callDialog (true when the video row was hidden) and read by the
     * call-icon click right after, which is why that click builds the dialog before deciding
     * whether to dial directly.
     */
    private boolean                     mNoVideoButton          = false;
    
    /**
     * At most one wait dialog at a time: a new one replaces a showing one, and the OK button
     * clears this field.
     */
    public AlertDialog                  mGBAlertDialog          = null;


    /**
     * View.setTag(int, Object) needs a resource id as its key, so three distinct existing string
     * resource ids serve as the keys for the number, action and account stored on the row icons.
     */
    private final int                   KEY_NUMBER_TO_CALL      = R.string.abc_action_bar_home_description;
    private final int                   KEY_ACTION              = R.string.abc_action_bar_home_description_format;
    private final int                   KEY_ACCOUNT             = R.string.abc_action_bar_home_subtitle_description_format;

    /**
     * Runs the base class notifyDataSetChanged; it calls super because this class's own
     * notifyDataSetChanged only posts this runnable, so calling that again here would post once
     * more instead of refreshing.
     */
    Runnable            mRunnableCallLog       = new Runnable()
                                               {
                                                   @Override
                                                   public void run()
                                                   {
                                                       CallLogListAdapter.super.notifyDataSetChanged();
                                                   }

                                               };

    /**
     * Caches the UI-controller event interfaces for logs, contacts, accounts, settings, IM,
     * buddies and phone so that row binding does not walk the controller chain each time, and
     * loads the five row drawables once.
     */
    public CallLogListAdapter(MainActivity activity, ListView listView)
    {
        super();
        mListView = listView;
        mMainActivity = activity;
        mLogUiCtrl = mMainActivity.getUIController().getLogUICBase().getUICtrlEvents();
        mContactsUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mAccountsUiCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mImUiCtrl       = mMainActivity.getUIController().getImUICBase().getUICtrlEvents();
        mBuddyUiCtrl    = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
        mPhoneUiCtrl    = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        // Indexed by call status (0-2) and by icon action (3 = call, 4 = transfer)
        mArDrawables[0] = activity.getResources().getDrawable(com.solmetro.gd.R.drawable.cl_call_incoming);
        mArDrawables[1] = activity.getResources().getDrawable(com.solmetro.gd.R.drawable.cl_call_outgoing);
        mArDrawables[2] = activity.getResources().getDrawable(com.solmetro.gd.R.drawable.cl_call_missed);
        mArDrawables[3] = activity.getResources().getDrawable(com.solmetro.gd.R.drawable.btn_call_small);
        mArDrawables[4] = activity.getResources().getDrawable(com.solmetro.gd.R.drawable.btn_transfer_small);

        mIsMetaswitch = Utils.isMetaswitch();
    }

    /**
     * Builds, but does not show, the per-entry actions dialog: the title rows show the number
     * shaped by the ShowUriDomain setting, callback and prefix rows appear only when those
     * features are enabled, and the video row only when the entry's account allows video without
     * always offering it. Every action dials the raw log number, with the remote host appended
     * where one exists, not the displayed text. superAdapter is not used in the body.
     */
    private void callDialog(final CallLogDataObject dataObj, final BaseAdapter superAdapter)
    {
        mDialog = new Dialog(mMainActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(com.solmetro.gd.R.layout.call_log_actions_dialog);
        TextView callNumberText = (TextView) mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_call_number), videoNumberText = (TextView) mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_video_number);
        String number = dataObj.getNumber();
        ISettingsUiCtrlActions setCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        boolean showURIDomain = setCtrl.getBool(ESetting.ShowUriDomain);

        // With domains hidden, keeps only the user part: "1001@hostA" becomes "1001". An '@' at
        // index 0 is left alone because the check needs chr > 0.
        if (number != null && !showURIDomain)
        {
            int chr = number.indexOf("@");
            if (chr > 0)
            {
                CharSequence name = number.subSequence(0, chr);
                number = (String) name;
            }
        }
        
        // With domains shown and none present, appends the entry's remote host, or the account
        // domain when the host is empty: "1001" with host "hostB" becomes "1001@hostB".
        if( showURIDomain && number != null && !number.contains("@"))
        {
            if( !TextUtils.isEmpty(dataObj.getRemoteHost()))
            {
                number += "@"+dataObj.getRemoteHost();
            }
            else
            {
                number += "@"+dataObj.getAccountDomain();
            }
        }
        
        // Copied to a final local so the anonymous click listeners below can capture it.
        final String finalNumber = number;
        callNumberText.setText(LocalString.getStr(R.string.tCallNumber) + " " + finalNumber);
        videoNumberText.setText(LocalString.getStr(R.string.tVideoNumber) + " " + finalNumber);

        if (mSettingsUiCtrl.isCallbackEnabled())
        {
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_callback).setVisibility(View.VISIBLE);
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_divider_down).setVisibility(View.VISIBLE);
            TextView callBackText = (TextView) mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_callback_number);
            callBackText.setText(LocalString.getStr(R.string.tCallBack) + " " + finalNumber);
            callBackText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callBack(finalNumber);
                    if (mDialog != null && mDialog.isShowing())
                    {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
            });
            // mNoVideoButton still holds what the previous dialog built here decided; the video
            // block at the end of this method sets the video row's visibility again either way.
            if(mNoVideoButton)
            {
                mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_video).setVisibility(View.GONE);
                mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_divider_up).setVisibility(View.GONE);
            }
        }
        if (mSettingsUiCtrl.prefixCallingEnabled())
        {
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_prefixCall).setVisibility(View.VISIBLE);
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_divider_last).setVisibility(View.VISIBLE);
            TextView prefixCallText = (TextView) mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_prefixCall_number);
            prefixCallText.setText(LocalString.getStr(R.string.tPrefixCall) + " " + finalNumber);
            prefixCallText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    IUIController ui = mMainActivity.getUIController();

                    // Builds the dial string from the raw log number rather than finalNumber, so
                    // the account domain that may have been shown is never dialled; the domain is
                    // added only when the entry has a remote host.
                    String uri = dataObj.getNumber();
                    if (!TextUtils.isEmpty(dataObj.getRemoteHost()))
                        uri += ("@" + dataObj.getRemoteHost());

                    // On failure the phone controller's last error goes to the status bar and the
                    // list is refreshed; the dialog is dismissed whether or not the call started.
                    if (!ui.getPhoneUICBase().getUICtrlEvents().prefixCall(uri, dataObj.getAccount(), null))
                    {
                        BriaError lastError = ui.getPhoneUICBase().getUICtrlEvents().getLastError();

                        ui.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError,
                                StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        notifyDataSetChanged();
                    }
                    if (mDialog != null && mDialog.isShowing())
                    {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
            });
        }
        // The entry's account decides below whether the video row is offered; the accounts
        // controller is also captured for the long-click account pickers.
        final IAccountsUiCtrlActions accCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        Account acc = accCtrl.getAccount(dataObj.getAccount());

        // --Action: Call.
        mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_call).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Dials the entry on its own account. On failure the error goes to the status bar;
                // on success, a Genband-specific code of 100 or 101 opens the wait dialog in place
                // of any one already showing.
                IUIController ui = mMainActivity.getUIController();
                String uri = dataObj.getNumber();
                if (!TextUtils.isEmpty(dataObj.getRemoteHost()))
                    uri += ("@" + dataObj.getRemoteHost());

                if (!ui.getPhoneUICBase().getUICtrlEvents().call(uri, dataObj.getAccount()))
                {
                    BriaError lastError = ui.getPhoneUICBase().getUICtrlEvents().getLastError();
                    ui.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError,
                            StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));

                    notifyDataSetChanged();
                }
                else {
                    final int genbandSpecificCallCode = ui.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode();
                    switch(genbandSpecificCallCode) 
                    {
                    case 100:
                    case 101:
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                        builder.setMessage(R.string.tCallInProgressWait)
                               .setCancelable(true)
                               .setPositiveButton(LocalString.getStr(R.string.tOk),
                                                  new DialogInterface.OnClickListener() {
                                   public void onClick(final DialogInterface dialog, final int id) {
                                       dialog.dismiss();
                                       mGBAlertDialog = null;
                                   }
                               });
                        
                        if(mGBAlertDialog != null && mGBAlertDialog.isShowing())
                        {
                            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
                        }
                        mGBAlertDialog = builder.create();
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
                        break;
                    }
                    default:
                        break;
                    }
                }
                if (mDialog != null && mDialog.isShowing())
                {
                    mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                }

            }
        });

        // --Action: Call long click.
        mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_call).setOnLongClickListener(new View.OnLongClickListener()
        {
            // Offers an account picker only when more than one SIP account is active. The picker
            // dials the number plus remote host with the chosen account's nickname, after checking
            // it is a valid user name or phone number. Returning true consumes the long press even
            // when there is a single account, so no ordinary click follows.
            public boolean onLongClick(View v)
            {
                if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1)
                {
                    final IPhoneUIEvents phoneCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
                    AccountSelectDialog accSelectDlg = new AccountSelectDialog(mMainActivity, accCtrl.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP,
                            accCtrl.getPrimaryAccount(), new IAccountSelectDialogObserver()
                            {
                                @Override
                                public void onAccountSelected(AccountSelectDialog dlg, Account selectedAcc)
                                {
                                    dlg.dismiss();
                                    String remoteParty;
                                    if( TextUtils.isEmpty(dataObj.getRemoteHost())) {
                                        remoteParty = dataObj.getNumber();
                                    }
                                    else {
                                        remoteParty = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
                                    }
                                    if (!Validator.isValidUserName(remoteParty) && !Validator.isValidPhoneNumber(remoteParty))
                                    {
                                        CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        if (!phoneCtrl.call(remoteParty, selectedAcc.getStr(EAccSetting.Nickname)))
                                        {
                                            BriaError err = phoneCtrl.getLastError();
                                            StatusMessage msg = new StatusMessage(err, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                                            mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
                                        }
                                    }
                                }
                            });
                    accSelectDlg.show();
                    if (mDialog != null && mDialog.isShowing())
                    {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
                return true;
            }
        });

        // The video row is offered only when video is enabled for the entry's account and
        // AlwaysOfferVideo is off; otherwise the row and its divider are hidden and mNoVideoButton
        // is set for the caller to read.
        if (accCtrl.isVideoEnabled(acc) && !acc.getBool(EAccSetting.AlwaysOfferVideo))
        {
            mNoVideoButton = false;
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_video).setVisibility(View.VISIBLE);
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_divider_up).setVisibility(View.VISIBLE);
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_video).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    IUIController ui = mMainActivity.getUIController();
                    // Video calls pass the bare log number with no remote host appended, unlike
                    // the audio call action.
                    if (!ui.getPhoneUICBase().getUICtrlEvents().callVideo(dataObj.getNumber(), dataObj.getAccount()))
                    {
                        BriaError lastError = ui.getPhoneUICBase().getUICtrlEvents().getLastError();
                        ui.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError,
                                StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));

                        notifyDataSetChanged();
                    }
                    if (mDialog != null && mDialog.isShowing())
                    {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
            });

            // --Action: Video call long click.
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_video).setOnLongClickListener(new View.OnLongClickListener()
            {
                // Same picker flow as the audio long click, except that the bare number is
                // validated and passed to callVideo with the chosen account's nickname.
                public boolean onLongClick(View v)
                {
                    if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1)
                    {
                        final IPhoneUIEvents phoneCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();

                        AccountSelectDialog accSelectDlg = new AccountSelectDialog(mMainActivity, accCtrl.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, accCtrl
                                .getPrimaryAccount(), new IAccountSelectDialogObserver()
                        {
                            @Override
                            public void onAccountSelected(AccountSelectDialog dlg, Account selectedAcc)
                            {
                                dlg.dismiss();
                                String remoteParty = dataObj.getNumber();
                                if (!Validator.isValidUserName(remoteParty) && !Validator.isValidPhoneNumber(remoteParty))
                                {
                                    CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    if (!phoneCtrl.callVideo(dataObj.getNumber(), selectedAcc.getStr(EAccSetting.Nickname)))
                                    {
                                        BriaError err = phoneCtrl.getLastError();
                                        StatusMessage msg = new StatusMessage(err, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                                        mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
                                    }
                                }
                            }
                        });
                        accSelectDlg.show();
                        if (mDialog != null && mDialog.isShowing())
                        {
                            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                        }
                    }
                    return true;
                }
            });
        }
        else
        {
            // Hiding both the row and its divider keeps the dialog from showing an empty
            // separator.
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_video).setVisibility(View.GONE);
            mDialog.findViewById(com.solmetro.gd.R.id.call_log_action_divider_up).setVisibility(View.GONE);
            mNoVideoButton = true;
        }
    }

    /**
     * Synchronized on the adapter, like the worker's dequeue step and clearQueue, so adding work
     * cannot interleave with the worker deciding it is finished and clearing mCallLogUpdateThread.
     * The existing thread is reused when one is set; otherwise a new one is created, filled and
     * started. The stop flag is cleared afterwards in both cases. Nothing is queued when
     * BroadWorks is enabled.
     */
    private synchronized void updateCommLogEntryName(QueueElement[] qe)
    {
        if (!mSettingsUiCtrl.broadWorksEnabled())
        {
            if (mCallLogUpdateThread == null)
            {
                Log.i(LOG_TAG, "updateCommLogEntryName - Creating thread.");

                mCallLogUpdateThread = new CallLogUpdateThread();
                mCallLogUpdateThread.addToQueue(qe);
                mCallLogUpdateThread.start();
            }
            else
            {
                Log.i(LOG_TAG, "updateCommLogEntryName - Adding to queue of existing thread.");

                mCallLogUpdateThread.addToQueue(qe);
            }
            mCallLogUpdateThread.setShouldStopThread(false);
        }
    }
    
    /**
     * Sets the row's icon and number visibility from the live phone state. The call icon is hidden
     * with two calls or for anonymous entries. The transfer icon shows only during a single call
     * in the eInCall state, when transfer is allowed and the entry is not anonymous. The number is
     * hidden when the entry is anonymous or either name view is visible, so it has to run after
     * getView has settled the name views.
     */
    private void updateVisibilities(final CallLogItemWrapper wrap, boolean isAnonymous)
    {
        // calls icon
        int callCount = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount();
        wrap.getCallIcon().setVisibility((callCount == 2) || isAnonymous ? View.GONE : View.VISIBLE);
        // transfer icon
        if (callCount == 1
            && mMainActivity.getUIController().getPhoneUICBase().getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall
            && !mCallTransferDisabled
            && !isAnonymous)
        {
            wrap.getTransferIcon().setVisibility(View.VISIBLE);
        }
        else
            wrap.getTransferIcon().setVisibility(View.GONE);
        // name
        if ((isAnonymous || wrap.getFirstName().getVisibility() == View.VISIBLE || wrap.getLastName().getVisibility() == View.VISIBLE))
            wrap.getNumber().setVisibility(View.GONE);
        else
            wrap.getNumber().setVisibility(View.VISIBLE);
    }

    /**
     * Count and items are read straight from the call-log UI controller, so the list reflects
     * whatever that controller holds at layout time.
     */
    @Override
    public int getCount()
    {
        return mLogUiCtrl.getListSize();
    }

    @Override
    public Object getItem(int pos)
    {
        return mLogUiCtrl.getCallLogItem(pos);
    }

    /**
     * Returns the position, so ids follow row order and are not stable across data changes.
     */
    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    /**
     * Binds one row: reuses the recycled view's CallLogItemWrapper, derives the text to show, sets
     * the label, recording indicator, icons with their tags and listeners, and visibilities, and
     * then applies fonts and colours. Every view property changed in one branch is reset in
     * another, because recycled rows keep what an earlier entry set.
     */
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent)
    {
        final View view;
        final CallLogItemWrapper wrapper;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(com.solmetro.gd.R.layout.call_log_list_item, parent, false);
            wrapper = new CallLogItemWrapper(view);
            view.setTag(wrapper);
        }
        else
        {
            view = convertView;
            wrapper = (CallLogItemWrapper) view.getTag();
        }

        // The entry is read afresh for this position; the call-icon listener reads it again at
        // click time, so a click uses the data present then.
        final CallLogDataObject dataObj = mLogUiCtrl.getCallLogItem(pos);
        String number = dataObj.getNumber();
        String nameFromCallLog = dataObj.getName();
        String accountDomain = dataObj.getAccount();
        String numberType = dataObj.getNumberType();
        long callTime = dataObj.getTime();
        int action = dataObj.getAction();
        int status = dataObj.getCallStatus();
        int transfer = dataObj.getTransfer();
        String remoteDisplayName = dataObj.getRemoteName();
        String remoteHostname = dataObj.getRemoteHost();
        // Kept as the raw log number, because number is reshaped below while the transfer icon
        // needs the dialable form.
        String displayUri = dataObj.getNumber();
        ISettingsUiCtrlActions setCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        boolean showURIDomain = setCtrl.getBool(ESetting.ShowUriDomain);

        String contactName = null;

        String callTimeStr = Utils.makeFormattedTimeString(new Date(callTime));

        String fromwho = nameFromCallLog;

        // Metaswitch path: fromwho falls back to the formatted number when the log has no name,
        // and contactName is the formatted number, or the raw number when formatting yields only
        // blanks.
        if (mIsMetaswitch) {
            Log.i(LOG_TAG, "getView - scrollingState == ?");
            if(TextUtils.isEmpty(fromwho)){
                fromwho = Validator.getMetaswitchFormattedNumber(number);
            }
            contactName = Validator.getMetaswitchFormattedNumber(number);
            
            if (contactName == null) {
                Log.e(LOG_TAG, "Validator.getMetaswitchFormattedNumber(lsNumber) is null");
            } else {
                if (contactName.trim().length() == 0) {
                    if (number == null) {
                        Log.e(LOG_TAG, "originalRemotePartyExtension is null");
                    }
                    contactName = number;
                }
            }
        }
        else {
            // Domains hidden: strips the domain from the number, and if the log name is a URI
            // whose user part equals that number, shows the formatted number as the name. For
            // example number "1001@hostA" and name "1001@hostA" both reduce to "1001", and the
            // name becomes the formatted "1001".
            if( !showURIDomain )
            {
                int indexOfAnd = number.indexOf("@");
                if (indexOfAnd > 0)
                {
                    CharSequence name = number.subSequence(0, indexOfAnd);
                    number = (String) name;
                }
                
                if( !TextUtils.isEmpty(fromwho ))
                {
                    indexOfAnd = fromwho.indexOf("@");
                    if(indexOfAnd > 0)
                    {
                        String tmpName = (String) fromwho.subSequence(0, indexOfAnd);
                        if( tmpName.compareTo(number) == 0 )
                        {
                            fromwho = mPhoneUiCtrl.getFormattedNumber(tmpName, true);
                        }
                    }
                }
            }
            else
            {
                // Domains shown: appends the remote host, or else the account domain, when
                // missing, then cuts URI parameters at the first ';', so "1001@hostA;x=1" becomes
                // "1001@hostA". A name with parameters whose leading part equals that number is
                // replaced with its formatted form.
                if( !number.contains("@"))
                {
                    if( !TextUtils.isEmpty(dataObj.getRemoteHost()))
                    {
                        number += "@"+dataObj.getRemoteHost();
                    }
                    else
                    {
                        number += "@"+dataObj.getAccountDomain();
                    }
                }
                
                int indexOfAnd = number.indexOf(";");
                if (indexOfAnd > 0)
                {
                    CharSequence name = number.subSequence(0, indexOfAnd);
                    number = (String) name;
                }

                if( !TextUtils.isEmpty(fromwho ))
                {
                    indexOfAnd = fromwho.indexOf(";");
                    if(indexOfAnd > 0)
                    {
                        String tmpName = (String) fromwho.subSequence(0, indexOfAnd);
                        if( tmpName.compareTo(number) == 0 )
                        {
                            fromwho = mPhoneUiCtrl.getFormattedNumber(tmpName, true);
                        }
                    }
                }
            }

            // With no name, the main text becomes the remote display name, or else the formatted
            // number when it has no domain, and the secondary number line is left empty. With a
            // name, the name becomes the main text and the number moves to the secondary line.
            if (TextUtils.isEmpty(fromwho))
            {
                if (!TextUtils.isEmpty(remoteDisplayName))
                {
                    number = remoteDisplayName;
                }
                else if( !number.contains("@"))
                {
                    number = mPhoneUiCtrl.getFormattedNumber(number, true);
                }
                contactName = "";
            }
            else
            {
                contactName = number;
                number = fromwho;
            }
            
            // With domains hidden, a domain is dropped from the main text only when it equals the
            // account domain: "1001@acct" on account domain "acct" shows "1001", while
            // "1001@other" keeps the full string.
            if( !showURIDomain && number.contains("@") && number.length() > 1 )
            {
                int domainIndex = number.lastIndexOf("@");
                fromwho = number.substring(0, domainIndex);
                String domain = number.substring(domainIndex+1);
                if( TextUtils.isEmpty(domain) || !domain.equals(dataObj.getAccountDomain()) )
                {
                    fromwho = number;
                }
            }
            else
            {
                fromwho = number;
            }
        }

        // A row whose text matches the localized voicemail label shows only that label in the
        // first-name view; the number text is still filled but its view stays hidden.
        if (TextUtils.equals(fromwho, mMainActivity.getResources().getText(R.string.tVoiceMail)))
        {
            wrapper.getLastName().setVisibility(View.GONE);
            wrapper.getNumber().setVisibility(View.GONE);
            wrapper.getLabel().setVisibility(View.GONE);
            wrapper.getFirstName().setText(mMainActivity.getResources().getString(R.string.tVoiceMail));
            wrapper.getNumber().setText(TextUtils.isEmpty(contactName) ? fromwho:contactName);
        }
        else
        {
            // A null fromwho leaves the name views as they were; updateVisibilities later decides
            // whether the number shows.
            if (fromwho != null)
            {
                if (fromwho.contains(" "))
                {
                    // Splits on spaces into a first word and the rest: " A B C " gives first name
                    // "A" and last name "B C". Each part's view is shown only when the part is
                    // non-blank, and showing either hides the number.
                    String splitedName[] = fromwho.trim().split(" ");
                    String firstName = splitedName[0].trim();
                    String lastName = "";
                    for (int i = 1; i < splitedName.length; i++)
                        lastName += " " + splitedName[i];

                    if (firstName.trim().isEmpty())
                        wrapper.getFirstName().setVisibility(View.GONE);
                    else
                    {
                        wrapper.getFirstName().setText(firstName.trim());
                        wrapper.getFirstName().setVisibility(View.VISIBLE);
                        wrapper.getNumber().setVisibility(View.GONE);
                    }

                    if (lastName.trim().isEmpty())
                        wrapper.getLastName().setVisibility(View.GONE);
                    else
                    {
                        wrapper.getLastName().setText(lastName.trim());
                        wrapper.getLastName().setVisibility(View.VISIBLE);
                        wrapper.getNumber().setVisibility(View.GONE);
                    }

                }
                else
                {
                    // A single-word name fills only the first-name view; the last-name view is
                    // hidden so a recycled row cannot keep an older surname.
                    wrapper.getLastName().setVisibility(View.GONE);
                    if (fromwho.trim().isEmpty())
                        wrapper.getFirstName().setVisibility(View.GONE);
                    else
                    {
                        wrapper.getFirstName().setText(fromwho.trim());
                        wrapper.getFirstName().setVisibility(View.VISIBLE);
                        wrapper.getNumber().setVisibility(View.GONE);
                    }
                }
            }
            wrapper.getNumber().setText(contactName);
        }

        wrapper.getCallTime().setText(callTimeStr);
        // The label is made visible first and hidden again only in the final fallback, undoing the
        // hiding done in the voicemail branch of a recycled row.
        wrapper.getLabel().setVisibility(View.VISIBLE);
        // Contact-matched entries show their number type, with "Softphone" and "Home" mapped to
        // localized text. Genband shows the type or a default "Phone". A contact id of -5 shows
        // the raw type, and any other entry hides the label.
        if (numberType != null && !TextUtils.isEmpty(numberType) && dataObj.getContactId() > 0)
        {
            if (numberType.trim().equalsIgnoreCase("Softphone"))
            {
                numberType = mMainActivity.getString(R.string.tPhoneTypeSoftphone);
            }
            else if (numberType.trim().equalsIgnoreCase("Home"))
            {
                numberType = mMainActivity.getString(R.string.tPhoneTypeHome);
            }
            wrapper.getLabel().setText(numberType);
        }
        else if (mSettingsUiCtrl.genbandEnabled())
        {
            if (TextUtils.isEmpty(numberType))
                wrapper.getLabel().setText(mMainActivity.getString(R.string.tPhone));
            else
                wrapper.getLabel().setText(numberType);
        }
       else if( dataObj.getContactId() == -5 )
        {
            wrapper.getLabel().setText(numberType);
        }
        else
        {
            wrapper.getLabel().setText(mMainActivity.getString(R.string.tPhone));
            wrapper.getLabel().setVisibility(View.GONE);
        }
        
        if (mSettingsUiCtrl.callRecordingEnabled())
        {
            // Toggles recording indicator visibility.
            wrapper.getCallRecordedIndicator().setVisibility(RecordingUtils.fileExists(dataObj.getRecordingFile()) ? View.VISIBLE : View.GONE);
        }
        else 
        {
            wrapper.getCallRecordedIndicator().setVisibility(View.GONE);
        }

        // The number stored on the call icon is the secondary line when present, otherwise the
        // main text, so it may be a display name rather than a dialable number.
        String lsNumber = (contactName != null && !contactName.isEmpty()) ? contactName : fromwho;
        // RCS-capable contacts get the RCS icon in place of the action drawable, and the colouring
        // below then skips the phone-call colour for that icon.
        boolean isRcsCapable = mContactsUiCtrl.isContactRcsCapable(dataObj.getContactId(), accountDomain);

        if (isRcsCapable)
        {
            wrapper.getCallIcon().setImageResource(com.solmetro.gd.R.drawable.rcs_cap_general);
        }
        else
        {
            // The entry's action value indexes mArDrawables directly, so it must be 0 to 4.
            wrapper.getCallIcon().setImageDrawable(mArDrawables[action]);
        }
        wrapper.getCallIcon().setTag(KEY_NUMBER_TO_CALL, lsNumber);
        wrapper.getCallIcon().setTag(KEY_ACTION, action);
        wrapper.getCallIcon().setTag(KEY_ACCOUNT, accountDomain);
        
        // Captured so the anonymous listener can refresh this adapter after a failed call.
        final BaseAdapter superAdapter = this;

        // click on call icon: direct call or actions dialog
        wrapper.getCallIcon().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds the actions dialog first, since the decision below reads mNoVideoButton,
                // which only callDialog sets for this entry.
                CallLogDataObject item = (CallLogDataObject) getItem(pos);
                IUIController ui = mMainActivity.getUIController();
                callDialog(item, superAdapter);

                String uri = item.getNumber();
                if (!TextUtils.isEmpty(item.getRemoteHost()))
                    uri += ("@" + item.getRemoteHost());

                // Dials at once only when single-touch calling is on and the dialog would offer
                // nothing but the plain call, meaning no video, no callback and no prefix row;
                // otherwise it shows the dialog.
                if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall) && mNoVideoButton
                        && !mSettingsUiCtrl.isCallbackEnabled() && !mSettingsUiCtrl.prefixCallingEnabled())
                {
                    if (!ui.getPhoneUICBase().getUICtrlEvents().call(uri, item.getAccount()))
                    {
                        BriaError lastError = ui.getPhoneUICBase().getUICtrlEvents().getLastError();
                        ui.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError,
                                StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        superAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
                    if (mDialog != null)
                    {
                        // Window attributes are set after showing, widening the dialog to the
                        // screen width with height wrapping its content.
                        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        mDialog.getWindow().setAttributes(lp);
                    }
                }
            }
        });

        // Call status indexes the first three drawables; the missed-call case also turns the name
        // and number red, and every other case sets them back to black for recycled rows.
        wrapper.getCallTypeIcon().setImageDrawable(mArDrawables[status]);
        // status 2 is a missed call
        if (status == CommLogs.CALL_MISSED)
        {
            wrapper.getFirstName().setTextColor(android.graphics.Color.RED);
            wrapper.getLastName().setTextColor(android.graphics.Color.RED);
            wrapper.getNumber().setTextColor(android.graphics.Color.RED);
        }
        else
        {
            wrapper.getFirstName().setTextColor(android.graphics.Color.BLACK);
            wrapper.getLastName().setTextColor(android.graphics.Color.BLACK);
            wrapper.getNumber().setTextColor(android.graphics.Color.BLACK);
        }

        // Dialable form for transfers: the raw log number, plus "@" and the remote host when one
        // is recorded.
        String fullNumber = TextUtils.isEmpty(remoteHostname) ? displayUri : displayUri + "@" + remoteHostname;
        wrapper.getTransferIcon().setImageDrawable(mArDrawables[transfer]);
        wrapper.getTransferIcon().setTag(KEY_NUMBER_TO_CALL, fullNumber);
        wrapper.getTransferIcon().setTag(KEY_ACTION, transfer);
        wrapper.getTransferIcon().setTag(KEY_ACCOUNT, accountDomain);
        // The transfer icon is handled by this adapter's onClick, which reads back the three tags
        // set just above.
        wrapper.getTransferIcon().setOnClickListener(this);

        // An entry counts as anonymous when flagged so or when its number is literally
        // "anonymous", ignoring case.
        updateVisibilities(wrapper, dataObj.isAnonymous() || dataObj.getNumber().equalsIgnoreCase("anonymous"));

        Utils.applyFontsToAllChildViews((ViewGroup)view, true);
        
        Collection<ColoringData> colors = new ArrayList<ColoringData>();
        
        // The call icon is tinted with ColorPhoneCall only when it is not showing the RCS
        // drawable; the RCS case passes null in its place. The transfer icon always gets
        // ColorPhoneCall.
        if(!isRcsCapable)
        {
            colors.add(new ColoringData(com.solmetro.gd.R.id.call_log_item_call, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
        }
        else
        {
            colors.add(new ColoringData(com.solmetro.gd.R.id.call_log_item_call, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));                 
        }
        colors.add(new ColoringData(com.solmetro.gd.R.id.call_log_item_transfer, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));

        ColoringHelper.colorViews((ViewGroup)view, colors);

        return view;
    }

    /**
     * Compares the given type with the entry's stored number type; newNumberType must not be null,
     * because equals is called on it.
     */
    boolean isNumberTypeSame(final CallLogDataObject dataObj, String newNumberType)
    {
        return newNumberType.equals(dataObj.getNumberType());
    }

    /**
     * Every refresh, including the worker thread's, is posted to the main thread through
     * mRunnableCallLog, so this may be called from any thread.
     */
    @Override
    public void notifyDataSetChanged()
    {
        Threading.executeOnMainThreadFront(mRunnableCallLog);
    }

    /**
     * Handles transfer-icon clicks using the number, action and account stored as tags in getView.
     * Action 3 dials the number, with the same failure and Genband wait-dialog handling as the
     * actions dialog. Action 4 transfers the single active call to the number.
     */
    @Override
    public void onClick(View v)
    {
        Integer action = 0;
        String accountDomain = "";

        // Any missing tag makes the click a no-op; a tag of the wrong type for the action also
        // returns early through the catch below.
        if (v.getTag(KEY_NUMBER_TO_CALL) == null || v.getTag(KEY_ACTION) == null || v.getTag(KEY_ACCOUNT) == null)
        {
            return;
        }

        String number = ((String) v.getTag(KEY_NUMBER_TO_CALL)).trim();
        try
        {
            action = (Integer) v.getTag(KEY_ACTION);
        }
        catch (Exception err)
        {
            return;
        }
        accountDomain = ((String) v.getTag(KEY_ACCOUNT)).trim();

        // The string "null" stored as the account is treated as no account.
        if (accountDomain == null || accountDomain.equals("null"))
        {
            accountDomain = "";
        }

        Log.d(LOG_TAG, "onClick. Address is: " + number);
        Log.d(LOG_TAG, "onClick. Action is: " + action);
        Log.d(LOG_TAG, "onClick. Account is: " + accountDomain);

        // action 3: call
        if (action == CommLogs.ACTION_CALL)
        {
            final IUIController ui = mMainActivity.getUIController();
            if (!ui.getPhoneUICBase().getUICtrlEvents().call(number, accountDomain))
            {
                BriaError lastError = ui.getPhoneUICBase().getUICtrlEvents().getLastError();
                ui.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                notifyDataSetChanged();
            }
            else
            {
                final int genbandSpecificCallCode = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode();
                switch(genbandSpecificCallCode) 
                {
                case 100:
                case 101:
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                    builder.setMessage(R.string.tCallInProgressWait)
                           .setCancelable(true)
                           .setPositiveButton(LocalString.getStr(R.string.tOk),
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(final DialogInterface dialog, final int id) {
                                                      dialog.dismiss();
                                                      mGBAlertDialog = null;
                                                  }
                           });
                    
                    if(mGBAlertDialog != null && mGBAlertDialog.isShowing())
                    {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
                    }
                    mGBAlertDialog = builder.create();
                    mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
                    break;
                }
                default:
                    break;
                }
            }
        }

        // action 4: transfer
        if (action == 4)
        {
            final IPhoneUIEvents phoneCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();

            // it make sense to perform transfer only if we have exactly one
            // call in list
            if (phoneCtrl.getCallCount() == 1)
            {
                // Transfers the one active call if the call reports that transfer is possible;
                // otherwise a status-bar message says it is not.
                CallData callData = phoneCtrl.getCallListCopy().get(0);
                if (callData.isTransferPossible())
                {
                    phoneCtrl.transfer(callData.getCallId(), number, accountDomain, false);
                    notifyDataSetChanged();
                }
                else
                {
                    mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
                            .sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
                }
            }
        }
        else
        {
            Log.d(LOG_TAG, "onClick. Action Type is IM.");
        }
    }
    
    /**
     * Appends the log number to the chosen contact as a phone entry and opens the contact editor.
     * A non-numeric number such as "user1" gets the softphone subtype when HaveSoftphoneType is
     * set, while "12345" or any number without that setting is typed as mobile.
     */
    @Override
    public void onExistingContactSelected(ContactFullInfo contact, String number) {
        PhoneNumber num = new PhoneNumber();
        num.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
        if (!Validator.isNumeric(number) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
            num.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
        } else {
            num.setSubType(Phone.TYPE_MOBILE);
        }
        num.setNumber(number);

        contact.getPhones().add(num);
        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    /**
     * When scrolling comes to rest, the rows now visible are queued for contact matching. A touch
     * drag stops the worker and drops its queue, and a fling leaves it running.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        switch (scrollState)
        {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            updateCallLogEntryNames();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            stopCallLogUpdateThread();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            break;
        }
    }

    /**
     * Returns the text after the first '|': "Name|42" gives "42". Without a '|', indexOf gives -1,
     * so the whole string comes back.
     */
    public String parseID(String from)
    {
        int pos = from.indexOf("|");
        return from.substring(pos + 1);
    }

    /**
     * Returns the text before the first '|': "Name|42" gives "Name", and a string without '|'
     * comes back whole.
     */
    public String parseName(String from)
    {
        int pos = from.indexOf("|");
        return pos < 0 ? from : from.substring(0, pos);
    }

    public void setCallTransferDisabled(boolean state)
    {
        mCallTransferDisabled = state;
    }

    /**
     * The stop flag makes the worker skip remaining elements and its final list notification, the
     * interrupt ends its loop, and clearing the field makes the next queue request start a fresh
     * thread.
     */
    public synchronized void stopCallLogUpdateThread()
    {
        Log.i(LOG_TAG, "stopCommLogUpdateThread()");
        if (mCallLogUpdateThread != null)
        {
            Log.i(LOG_TAG, "stopCommLogUpdateThread() - thread is not null.");
            mCallLogUpdateThread.setShouldStopThread(true);
            mCallLogUpdateThread.clearQueue();
            mCallLogUpdateThread.interrupt();
            mCallLogUpdateThread = null;
        }
    }

    /**
     * Queues the rows currently on screen for background matching, but only when BroadWorks is
     * off, the list is not empty and the contacts cursor has loaded.
     */
    public void updateCallLogEntryNames()
    {
        if (!mSettingsUiCtrl.broadWorksEnabled() && !mListView.getAdapter().isEmpty() && mContactsUiCtrl.isCursorLoaded())
        {
            int from = mListView.getFirstVisiblePosition();
            int to = mListView.getLastVisiblePosition();
            // One slot per visible row, indexed from the first visible position: rows 3 to 9 give
            // 7 slots. Slots stay null where the entry is missing or building the element throws;
            // the worker passes over those nulls.
            QueueElement[] queueElemArray = new QueueElement[(to - from) + 1];

            for (int i = from; i <= to; i++)
            {
                CallLogDataObject dataObj = mLogUiCtrl.getCallLogItem(i);
                if (dataObj != null)
                {
                    try
                    {
                        queueElemArray[i - from] = new QueueElement(dataObj.getContactId(), dataObj.getNumber(), i, dataObj.getName());
                    }
                    catch (NullPointerException e)
                    {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
            updateCommLogEntryName(queueElemArray);
        }
    }

    /**
     * Worker that takes queued rows in FIFO order, looks each entry up in generic contacts,
     * Genband contacts and XMPP buddies, and writes matches back through the call-log controller.
     * It counts the rows it changes and, if there were any, refreshes the call list and the
     * adapter on the main thread when its loop ends.
     */
    public class CallLogUpdateThread extends Thread
    {
        /**
         * Accessed by this thread and by the adapter's methods; every access in this file happens
         * while holding the adapter's monitor.
         */
        private ArrayList<QueueElement>          queue            = new ArrayList<QueueElement>();
        private boolean                          shouldStopThread;

        /**
         * Removes and returns the head of the queue, or null when the queue is empty; a stored
         * null slot is also returned as null.
         */
        private QueueElement getFromQueue()
        {
            QueueElement returnValue;

            if (queue.size() == 0)
            {
                returnValue = null;
            }
            else
            {
                returnValue = queue.get(0);
                queue.remove(0);
            }

            return returnValue;
        }

        public void addToQueue(int id, String number, int position, String name)
        {
            queue.add(new QueueElement(id, number, position, name));
        }

        public void addToQueue(QueueElement[] elements)
        {
            queue.addAll(Arrays.asList(elements));
        }

        /**
         * Takes the adapter lock itself, because stopCallLogUpdateThread calls it directly.
         */
        public void clearQueue()
        {
            synchronized (CallLogListAdapter.this)
            {
                if (!queue.isEmpty())
                    queue.clear();
            }
        }

        public boolean isShouldStopThread()
        {
            return shouldStopThread;
        }

        public void notifyCommLogItemChanged()
        {
            // The refresh is skipped if the thread has been told to stop. A thread that stopped
            // because its queue was empty has only interrupted itself, so it still refreshes at
            // the end of a normal run.
            if (!shouldStopThread)
            {
                Threading.executeOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(LOG_TAG, "CommLogUpdateThread.notifyCommLogItemNameChanged()");
                        CallLogListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Ends when interrupted, either from stopCallLogUpdateThread or by itself once the queue
         * is drained. The updated count covers the whole run, so only one refresh is posted at the
         * end.
         */
        @Override
        public void run()
        {
            QueueElement qElem;
            int updated = 0;
            while (!isInterrupted())
            {
                synchronized (CallLogListAdapter.this)
                {
                    qElem = getFromQueue();
                    // The empty-queue check tells a drained queue apart from a null slot taken
                    // from it. Clearing mCallLogUpdateThread under the same lock as
                    // updateCommLogEntryName means later work always goes to a new thread and is
                    // never added to this ending one.
                    if (qElem == null && queue.isEmpty())
                    {
                        Log.i(LOG_TAG, "CommLogUpdateThread.run() - empty queue, stopping thread.");
                        interrupt();
                        mCallLogUpdateThread = null;
                    }
                }

                // Work stops as soon as the stop flag is set, even though the loop itself exits
                // only on interrupt.
                if (qElem != null && !shouldStopThread)
                {
                    // The entry is re-read by stored position, so it reflects the log as it is
                    // now, which may differ from when the row was queued.
                    final CallLogDataObject logItem = mLogUiCtrl.getCallLogItem(qElem._position);
                    if (logItem != null)
                    {
                        // Voicemail rows and the case where the phone-number trie is not built are
                        // skipped; the element has already been removed, so it is not retried.
                        if (logItem.getName().equals(mMainActivity.getResources().getString(R.string.tVoiceMail)))
                        {
                            continue;
                        }

                        if (Controllers.get().contacts.getPhoneNumbersTrie() == null)
                        {
                            continue;
                        }

                        ArrayList<ContactIDPhoneNumberPair> genericResults;
                        List<GenbandContactDataObject> genbandResults;
                        ArrayList<XmppBuddy> xmppResults;

                        // All three sources are queried before anything is written, because the
                        // reset below needs to know whether every one of them came back empty.
                        genericResults = mLogUiCtrl.checkGenericOnly(logItem);
                        genbandResults = mLogUiCtrl.checkGenbandOnly(logItem);
                        xmppResults = mLogUiCtrl.checkXMPPBuddiesOnly(logItem);

                        if (!genericResults.isEmpty())
                        {
                            updated += mLogUiCtrl.updateGenericList(genericResults, logItem);
                        }

                        if (!genbandResults.isEmpty())
                        {
                            updated += mLogUiCtrl.updateGenband(genbandResults, logItem);
                        }

                        if (!xmppResults.isEmpty())
                        {
                            updated += mLogUiCtrl.updateXMPPBuddies(xmppResults, logItem);
                        }

                        // no match found: reset the stored contact data
                        if (logItem.getContactId() != -4 && genericResults.isEmpty() && genbandResults.isEmpty() && xmppResults.isEmpty())
                        {
                            // Entries linked to a contact (id above 0, or -3) are unlinked by
                            // setting id -1; a stored name and a stored number type are cleared
                            // too. Entries with id -4 are never reset.
                            if ((logItem.getContactId() > 0) || (logItem.getContactId() == -3))
                            {
                                updated += mLogUiCtrl.updateContactIdByPhoneNumberAndName(logItem.getName(), logItem.getNumber(), -1L);
                            }

                            if (!TextUtils.isEmpty(logItem.getName()))
                            {
                                updated += mLogUiCtrl.updateContactNameById("", -1L);
                            }

                            if (!TextUtils.isEmpty(logItem.getNumberType()))
                            {
                                updated += mLogUiCtrl.updateNumberType("", -1);
                            }
                        }
                    }
                }
            }

            // The main-thread runnable replaces the list data; notifyCommLogItemChanged then posts
            // the adapter refresh unless the thread was told to stop.
            if (updated > 0)
            {
                // The cursor that the list reads on the main thread is replaced there too.
                Threading.executeOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mLogUiCtrl.refreshCallList();
                    }
                });
                notifyCommLogItemChanged();
            }
        }

        public void setShouldStopThread(boolean shouldStopThread)
        {
            this.shouldStopThread = shouldStopThread;
        }
    }

    /**
     * Snapshot of one row taken when it is queued; the worker uses only _position, which it uses
     * to re-read the current entry.
     */
    public static class QueueElement
    {
        public int          _id;
        public String       _number;
        public String       _name;
        public int          _position;

        public QueueElement(int id_, String number_, int position_, String name_)
        {
            this._id = id_;
            this._number = number_;
            this._position = position_;
            this._name = name_;
        }
    }
}
