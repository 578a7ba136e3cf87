/*
 * Tracks the dialogs shown through it, so they can be hidden when an incoming VoIP call arrives
 * and then shown again or dismissed once calls have ended. Each tracked entry pairs a Dialog with
 * an optional type string and a flag saying whether it should come back after the call. A new
 * dialog with a type replaces any tracked dialog of that type, so at most one entry per non-null
 * type exists. The controller sets itself as each tracked dialog's dismiss listener, so a dialog
 * dismissed elsewhere is still untracked. onStartCtrl must run first, since it creates the lists
 * and attaches to phone and settings events; onDestroyCtrl detaches them again.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DialogController extends RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> implements IDialogCtrlActions, IPhoneCtrlObserver, ISettingsObserver, DialogInterface.OnDismissListener
{
    private static final String             TAG                     = DialogController.class.getSimpleName();

    /**
     * Entries in insertion order; null until onStartCtrl.
     */
    private ArrayList<DialogDescriptor>             mListOfActiveDialogs;
    /**
     * Closed on an incoming VoIP call and cleared on destroy.
     */
    private List<Menu> mListOfActiveMenus;
    /**
     * Only stored and read back through the EULA accessors; no dialog logic here reads it.
     */
    private boolean                         mIsEulaShowing;

    private IController                     mController;

    /**
     * Any tracked dialog with the same non-null type is dismissed (or hidden, if it is the same
     * dialog) and untracked first. The new
     * descriptor is then added unless compareTo finds it already present.
     */
    private void add(DialogDescriptor dialogDescriptor)
    {
        // A null type skips this replacement pass, so untyped dialogs never displace each other.
        if (dialogDescriptor.getType() != null)
        {
            Iterator<DialogDescriptor> it = mListOfActiveDialogs.iterator();
            
            while (it.hasNext())
            {
                DialogDescriptor descriptor = it.next();

                if (descriptor.getType() != null)
                {
                    if (descriptor.getType().equals(dialogDescriptor.getType()))
                    {
                        if (descriptor.getDialog().isShowing())
                        {
                            // The dismiss listener runs later and finds no entry, so the removal
                            // below is the only removal for that entry.
                            if (descriptor.getDialog() != dialogDescriptor.getDialog())
                            {
                                descriptor.getDialog().dismiss();
                            }
                            else
                            {
                                hide(descriptor.getDialog());
                            }
                        }

                        // Removed through the iterator, which is the only way to drop entries
                        // mid-loop without a ConcurrentModificationException.
                        it.remove();
                    }
                }
            }
        }

        if (mListOfActiveDialogs.size() != 0)
        {
            boolean isPresent = false;

            for (Iterator<DialogDescriptor> iterator = mListOfActiveDialogs.iterator(); iterator.hasNext();)
            {
                DialogDescriptor descriptor =  iterator.next();

                // After the type pass, a typed descriptor can only match an untyped entry that
                // holds the same Dialog; an untyped one matches any entry with the same Dialog, so
                // calling show(d) twice keeps one entry.
                if (descriptor.compareTo(dialogDescriptor) == 0)
                {
                    isPresent = true;
                    break;
                }
            }

            if (!isPresent)
            {
                // The listener is set only when an entry is added, so an already tracked dialog
                // keeps its old entry and return flag.
                dialogDescriptor.getDialog().setOnDismissListener(this);
                mListOfActiveDialogs.add(dialogDescriptor);
            }
        }
        else
        {
            mListOfActiveDialogs.add(dialogDescriptor);
            dialogDescriptor.getDialog().setOnDismissListener(this);
        }
    }

    /**
     * Drops only the first entry for the dialog, and break stops the iterator once the list has
     * changed.
     */
    private void remove(Dialog dialog)
    {
        for (Iterator<DialogDescriptor> iterator = mListOfActiveDialogs.iterator(); iterator.hasNext();)
        {
            DialogDescriptor descriptor =  iterator.next();

            if (descriptor.getDialog().equals(dialog))
            {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public void show(Dialog dialog)
    {
        // Untyped and marked to return after calls.
        show(dialog, false);
    }
    
    @Override
    public void show(Dialog dialog, String type)
    {
        show(dialog, type, false);
    }

    @Override
    public void show(Dialog dialog, boolean dismissAfterReturning) 
    {
        show(dialog, null, dismissAfterReturning);
    }
    
    /**
     * add runs before show so that a previous dialog of the same type is dismissed first. With
     * dismissAfterReturning false, the dialog is shown again after calls end.
     */
    public void show(Dialog dialog, String type, boolean dismissAfterReturning)
    {
        DialogDescriptor dd = new DialogDescriptor(dialog, type, dismissAfterReturning);
        add(dd);
        dialog.show();
        return;
    }
    
    @Override
    public void dismiss(Dialog dialog)
    {
        // Dismissing before untracking means the later onDismiss callback finds no entry left to
        // remove.
        dialog.dismiss();
        remove(dialog);
    }
    
    @Override
    public void hide(Dialog dialog)
    {
        // Only hides the window; the entry stays tracked so it can be shown again after the call.
        dialog.hide();
    }
    
    @Override
    public IDialogCtrlActions getEvents() 
    {
        // The controller is its own actions interface.
        return this;
    }

    @Override
    public void onStartCtrl(IController controller, Context context)
    {
        mController = controller;
        mController.getPhoneCtrl().getObservable().attachObserver(this);
        mController.getSettingsCtrl().getObservable().attachObserver((ISettingsObserver) DialogController.this);

        // The lists are created here, so any dialog call made before onStartCtrl fails on a null
        // list.
        mListOfActiveDialogs = new ArrayList<DialogDescriptor>();
        mListOfActiveMenus = new ArrayList<>();
        
        return;
    }
    
    @Override
    public void onReadyCtrl()
    {
    }
    
    @Override
    public void onDestroyCtrl()
    {
        Log.d(TAG, "shutdown()" );

        mListOfActiveDialogs.clear();
        mListOfActiveMenus.clear();
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        mController.getSettingsCtrl().getObservable().detachObserver((ISettingsObserver)this);
    }
    
    /**
     * Left empty: of the phone events, only onPhoneStateChanged affects dialogs.
     */
    @Override
    public void OnCallDataUpdated(CallData pData)
    {
    }

    @Override
    public void OnDisplayMessage(String message)
    {
    }

    @Override
    public void OnMissedCall()
    {
    }
    
    @Override
    public void OnBluetoothStateChanged(boolean pBTConnected)
    {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean pWiredHeadsetConnected)
    {
    }
    
    @Override
    public void OnKeyguardEnable()
    {
    }

    @Override
    public void OnKeyguardDisable()
    {
    }

    @Override
    public void onCallQualityChanged(int rating)
    {
    }

    @Override
    public void onMicrophoneMuteChanged()
    {
    }

    @Override
    public void onIncomingCallUiNeeded()
    {
    }

    @Override
    public void OnGoodQualityProven()
    {
    }

    @Override
    public void onPoorNetworkQuality(boolean bPoorQuality)
    {
    }

    @Override
    public void OnManualHandoff(boolean pButtonPressed)
    {
    }

    @Override
    public void onNoAudioFix(CallData pCurrentCallData, INetworkCtrlObserver.EConnType pPreviousAudioPath)
    {
    }

    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state)
    {
        // Showing dialogs are hidden but kept; dialogs not showing are untracked, so only what was
        // on screen can come back after the call.
        if (state == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall)
        {
            Iterator<DialogDescriptor> it = mListOfActiveDialogs.iterator();

            while (it.hasNext())
            {
                DialogDescriptor descriptor = it.next();

                if (descriptor.getDialog().isShowing())
                {
                    hide((descriptor.getDialog()));
                }
                else
                {
                    it.remove();
                }
            }

            for (Menu menu : mListOfActiveMenus)
            {
                menu.close();
            }
        }
        else if (state == IPhoneCtrlEvents.EPhoneState.eCallEnded)
        {
            // Nothing is restored while the application context reports itself restricted.
            if (!mController.getContext().getApplicationContext().isRestricted())
            {
                IPhoneCtrlEvents phoneEvents = mController.getPhoneCtrl().getEvents();
                // No calls remain when there is no conference call and either no active call or
                // the active one is already disconnected.
                boolean bNoCalls = ((!phoneEvents.isConferenceCall())
                        && (!phoneEvents.hasActiveCall() || phoneEvents.getActiveCall().getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED));

                if (bNoCalls)
                {
                    try
                    {
                        // Iterate over a copy, since show() and dismiss() modify the list
                        ArrayList<DialogDescriptor> listOfActiveDialogsClone = new ArrayList<DialogDescriptor>(mListOfActiveDialogs);
                        Iterator<DialogDescriptor> it = listOfActiveDialogsClone.iterator();

                        while (it.hasNext())
                        {
                            DialogDescriptor descriptor = it.next();

                            // A typed entry is re-shown through show, and add replaces it with a
                            // fresh entry of the same type. An untyped entry is kept as it is,
                            // because compareTo finds its dialog already tracked.
                            if (descriptor.isSupposedToReturn())
                            {
                                if (descriptor.getType() != null)
                                {
                                    show(descriptor.getDialog(), descriptor.getType());
                                }
                                else
                                {
                                    show(descriptor.getDialog());
                                }
                            }
                            else
                            {
                                // A non-returning dialog that is still on screen stays tracked.
                                if ((descriptor.getDialog().isShowing()) == false)
                                {
                                    dismiss(descriptor.getDialog());
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        // Any failure ends the restore loop, and the remaining entries are left as
                        // they were.
                        Log.e(TAG, "", e);
                    }
                }
            }
        }
    }

    @Override
    public void OnNewCommLog(ICommLog pCommLog)
    {
    }

    @Override
    public void onForceCallUi()
    {
    }

    @Override
    public void OnPktLossInfo(int pLossPercent)
    {
    }

    @Override
    public void OnPowerManagerActivate()
    {
    }

    @Override
    public void OnPowerManagerDeactivate()
    {
    }

    @Override
    public void OnVQmonServerPostFinished(boolean pSuccess, Exception pOptionalException)
    {
    }

    @Override
    public void OnUIEventCallback(int pArg1, Object[] pArg2)
    {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> pChangedSettings)
    {
        // Only switching ImPresence off has an effect here.
        if (pChangedSettings.contains(ESetting.ImPresence))
        {
            boolean imPresenceEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence);
            
            if (!imPresenceEnabled)
            {
                Iterator<DialogDescriptor> iterator = mListOfActiveDialogs.iterator();
    
                while (iterator.hasNext())
                {
                    DialogDescriptor dialogDescriptor = iterator.next();
                    
                    // At most one entry can carry this type. The break is needed because dismiss
                    // removes from the list being iterated, and another next() would throw
                    // ConcurrentModificationException.
                    if (dialogDescriptor.getDialog().isShowing() 
                        && TextUtils.equals(dialogDescriptor.getType(), "buddy_req_options"))
                    {
                        dismiss(dialogDescriptor.getDialog());
                        break;
                    }
                }
            }            
        }
    }

    @Override
    public void OnNativeCallTerminated()
    {
    }
    
    @Override
    public void onDismiss(DialogInterface dialogInterface) 
    {
        // Runs for each tracked dialog's dismissal, including direct ones. dismiss untracks the
        // entry, and break stops the iterator before the changed list is read again.
        Iterator<DialogDescriptor> it = mListOfActiveDialogs.iterator();

        while (it.hasNext())
        {
            DialogDescriptor descriptor = it.next();
            
            if (descriptor.getDialog().equals(dialogInterface))
            {
                dismiss(descriptor.getDialog());
                break;
            }
        }
    }
    
    @Override
    public void setIsEulaShowing(boolean pIsEulaShowing)
    {
        mIsEulaShowing = pIsEulaShowing;
    }
    
    @Override
    public boolean isEulaShowing()
    {
        return mIsEulaShowing;
    }
    
    /**
     * Non-static inner class pairing a dialog with its type and return flag.
     */
    private class DialogDescriptor implements Comparable<DialogDescriptor>
    {
        private Dialog dialog;
        private boolean dismissAfterReturning;
        private String type;
        
        public DialogDescriptor(Dialog dialog, String type, boolean dismissAfterReturning)
        {
            super();
            this.type = type;
            this.dialog = dialog;
            this.dismissAfterReturning = dismissAfterReturning;
        }
        
        @Override
        public int compareTo(DialogDescriptor another)
        {   
            // Typed pairs are ordered by type string. Otherwise the result is 0 only for the same
            // Dialog and -1 for any other, so add relies on it only as an equality test.
            if ((getType() != null) && (another.getType() != null))
                return getType().compareTo(another.getType());
            else
            {
                if (getDialog().equals(another.getDialog()))
                    return 0;
                else
                    return -1;
            }
        }
        
        public Dialog getDialog()
        {
            return dialog;
        }

        public String getType() 
        {
            return type;
        }
        
        /**
         * True when shown with dismissAfterReturning false, which is the case for every show
         * overload that takes no boolean.
         */
        public boolean isSupposedToReturn()
        {
            return !dismissAfterReturning;
        }
    }
}
