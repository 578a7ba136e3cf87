/*
 * Sits between the UI controller hub and MainAct, and tracks the activity's lifecycle through
 * onActStateChange. That state decides whether tab switches and dialogs go straight to a live
 * MainAct, launch it by intent, or are remembered for later. Dialog notifications that arrive
 * while MainAct is destroyed are queued by id for it to collect. A restart first finishes MainAct
 * from a posted Runnable, then relaunches it once the destroyed state is reported; a restart asked
 * for while MainAct is paused or stopped waits for the next running state. get() hands out one
 * shared instance per hub.
 */
package com.lanvino.voip.uicontroller.tab;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.ui.TabBase2;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.HashMap;
import java.util.LinkedList;

public class TabUICtrl extends SpecUICtrl<ITabUICtrlObserver, ITabUICtrlEvents, ITabUICtrlEvents.ETamUIState> implements ITabUICtrlEvents,
    MainAct.IMainActStateListener
{

    private static final String LOG_TAG = "TabUiCtrl";

    private MainAct             mMainAct;
    /**
     * Starts as destroyed, so until MainAct reports a state, launch requests start the activity.
     */
    private MainAct.EActState2  meMainActState = MainAct.EActState2.eDestroyed;

    private IUIController       mUiController;

    /**
     * Shared instance; get() replaces it whenever a different hub is passed in.
     */
    private static TabUICtrl smTabUiCtrl;
    
    private EBriaTab            mLastActiveTab = EBriaTab.ePhoneTab;
    
    /**
     * Dialog ids asked for while MainAct was destroyed, in request order; the same id can appear
     * more than once.
     */
    private LinkedList<Integer> mNotificationsToShow = new LinkedList<Integer>();
    
    /**
     * Maps each dialog id to the first notification given for it; later ones with the same id do
     * not replace it.
     */
    private HashMap<Integer, SimpleNotification> mNotificationsToCreate = new HashMap<Integer, SimpleNotification>();
    
    /**
     * Set just before finishing MainAct, and cleared by the eDestroyed callback that then
     * relaunches it.
     */
    private boolean mbRestartMainAct = false;

    /**
     * Records a restart held back while MainAct was paused or stopped; the next eRunning callback
     * clears it and restarts.
     */
    private boolean mbRestartNeeded = false;
    
    
    public TabUICtrl(IUIController a_uiController)
    {
        mUiController = a_uiController;
    }

    /**
     * The tab UI controller of the given UI controller hub, made on first use; the hub itself has
     * no tab controller, since only MainAct's tabs need one.
     */
    public static synchronized TabUICtrl get(IUIController a_uiController)
    {
        // The hub is compared by identity, so any new hub object, even an equal one, gets a fresh
        // controller and loses the old queued state.
        if (smTabUiCtrl == null || smTabUiCtrl.mUiController != a_uiController)
            smTabUiCtrl = new TabUICtrl(a_uiController);
        return smTabUiCtrl;
    }

    public void setMainAct(MainAct a_act)
    {
        mMainAct = a_act;
    }

    @Override
    public void setActiveTab(EBriaTab eBriaTab, boolean bStartActivityIfNotStarted)
    {
        // During a native call no activity is started or switched; only the last active tab is
        // recorded.
        boolean fHeldByNative = mUiController.getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress();
        
        // Example: start requested, state eStopped, no native call, so the existing MainAct
        // switches tab, the tab is recorded, and an intent brings MainAct forward. With
        // eDestroyed, only the tab is recorded before launching, and mMainAct is not touched.
        if (bStartActivityIfNotStarted && (meMainActState == MainAct.EActState2.eStopped || meMainActState == MainAct.EActState2.eDestroyed) && !fHeldByNative)
        {
            Log.d(LOG_TAG, "Starting the Activity! fHeldByNative = " + ((fHeldByNative)?"TRUE":"FALSE"));
            if(meMainActState == MainAct.EActState2.eStopped)
            {
                mMainAct.setActiveTab(eBriaTab);            
            }
            setLastActiveTab(eBriaTab);
            
            ComponentName comp = new ComponentName(mUiController.getContext(), MainAct.class.getName());
            Intent myInt = new Intent().setComponent(comp);
            // NEW_TASK lets startActivity run from a non-Activity context, and REORDER_TO_FRONT
            // reuses an existing MainAct instead of stacking a new one.
            myInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myInt.putExtra("EXTRA_INTENT_SOURCE", "TabUiCtrl#1 intSrcThis=" + this);
            
            mUiController.getContext().startActivity(myInt);
        }
        else if(!fHeldByNative)
        {
            // This branch covers running or paused MainAct, and also a stopped one when no launch
            // was asked for; mMainAct may still be unset.
            if (mMainAct != null)
            {
                Log.d(LOG_TAG, "Setting activeTab on MainActivity! fHeldByNative = " + ((fHeldByNative)?"TRUE":"FALSE"));
                mMainAct.setActiveTab(eBriaTab);
            }
        }
        else
        {
            Log.d(LOG_TAG, "Setting last active tab fHeldByNative = " + ((fHeldByNative)?"TRUE":"FALSE"));
            setLastActiveTab(eBriaTab);
        }
    }
    
    @Override
    public void bringMainActToForeground() {
        // Does nothing while MainAct is running or paused.
        if (meMainActState == MainAct.EActState2.eStopped || meMainActState == MainAct.EActState2.eDestroyed)
        {
        	ComponentName comp = new ComponentName(mUiController.getContext(), MainAct.class.getName());
            Intent myInt = new Intent().setComponent(comp);
            myInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myInt.putExtra("EXTRA_INTENT_SOURCE", "TabUiCtrl#2 intSrcThis=" + this);
            mUiController.getContext().startActivity(myInt);
        }
    }

    @Override
    public TabBase2 getActiveTab()
    {
    	// Returns null until a MainAct has been set.
    	return (mMainAct != null) ? mMainAct.getActiveTab() : null;
    }

    @Override
    public boolean isActiveTab(EBriaTab eTab)
    {
    	return (mMainAct != null) ? mMainAct.isActiveTab(eTab) : false;
    }
    
    @Override
    public void setLastActiveTab(EBriaTab tab)
    {
        mLastActiveTab = tab;
    }
    
    @Override
    public EBriaTab getLastActiveTab()
    {
        return mLastActiveTab;
    }

    /**
     * No parameters are kept, so this always returns null.
     */
    public Object[] getParams()
    {
        return null;
    }

    @Override
    public ITabUICtrlEvents getUICtrlEvents()
    {
        return this;
    }

    @Override
    public void onUiCtrlShutDown()
    {

    }

    @Override
    public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl)
    {

    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl)
    {

    }

    /*
     * ************************************************************************
     * INotificationAction calls
     * ************************************************************************
     */
    void fireOnTabChanged2()
    {
        // Passes the callback to notifyObserver from SpecUICtrl, which calls onTabChanged2 on the
        // observers.
        notifyObserver(new INotificationAction<ITabUICtrlObserver>()
        {
            @Override
            public void execute(ITabUICtrlObserver a_observer)
            {
                a_observer.onTabChanged2();
            }
        });
    }
    
    @Override
    public void onActStateChange(MainAct.EActState2 newState)
    {
        // The new state is stored first, so the restart steps below see it.
        meMainActState = newState;
        
        // Second half of a restart: the flag set before finish() marks this destruction as one to
        // undo, and 20 ms later bringMainActToForeground sees eDestroyed and starts MainAct. The
        // Handler is made here, so it must be created on a thread with a Looper.
        if (meMainActState == MainAct.EActState2.eDestroyed && mbRestartMainAct)
        {
            mbRestartMainAct = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    Log.d(LOG_TAG, "TabUiCtrl: starting MainAct");
                    bringMainActToForeground();
                        
                }
            }, 20);
        }
        
        // A restart held back while MainAct was paused or stopped runs as soon as it is running
        // again.
        if(meMainActState == MainAct.EActState2.eRunning && mbRestartNeeded) 
        {
            mbRestartNeeded = false;
            destroyAndStartAgainMainAct();
        }
    }

    @Override
    public void onTabChanged()
    {   
        fireOnTabChanged2();
    }

    @Override
    public MainAct.EActState2 getMainActState()
    {
        return meMainActState;
    }

    @Override
    public void showNotification(int id,  SimpleNotification n)
    {
        // The first notification given for an id is kept.
        if(!mNotificationsToCreate.containsKey(id))
        {
            mNotificationsToCreate.put(id, n);
        }
        // Only a destroyed MainAct causes queuing; in the paused or stopped states showDialog is
        // called right away on mMainAct, which must then be set.
        if(meMainActState == MainAct.EActState2.eDestroyed) {
            mNotificationsToShow.addLast(id);
        } 
        else
        {
            mMainAct.showDialog(id);
        }
    }

    @Override
    public SimpleNotification getAssociatedSimpleNotification(int id)
    {
        return mNotificationsToCreate.get(id);
    }

    @Override
    public LinkedList<Integer> getIdsOfNotificationsToShow()
    {
        return mNotificationsToShow;
    }

    @Override
    public void destroyAndStartAgainMainAct()
    {
        Log.i(LOG_TAG, "called TabUiCtrl::destroyAndStartAgainMainAct() ");
        
        // Example with MainAct running: after 1 ms the flag is set and MainAct finishes; its
        // eDestroyed callback then posts the relaunch 20 ms later. If MainAct is already
        // destroyed, it is simply started.
        if(meMainActState != MainAct.EActState2.eDestroyed)
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    Log.d(LOG_TAG, "TabUiCtrl: finishing main act ");
                    // The flag must be set before finish(), or the destroyed callback would not
                    // relaunch MainAct.
                    mbRestartMainAct = true;
                    
                    if(mMainAct != null) {
                        // don't add any exit animation from mainact while it is being restarted.
                        mMainAct.overridePendingTransition(0,0);
                        
                        // If mMainAct is null, nothing finishes, and the flag stays set until some
                        // later eDestroyed callback.
                        mMainAct.finish();                    
                    }
                }
            }, 1);
        }
        else 
        {
            bringMainActToForeground();
        }
        
    }
    
    @Override
    public void destroyAndStartAgainMainAct(boolean waitWithRestartIfMainActIsStoppedOrPaused)
    {
        Log.i(LOG_TAG, "destroyAndStartAgainMainAct() called, waitWithRestart=" + waitWithRestartIfMainActIsStoppedOrPaused);
        
        // Only paused and stopped are held back; running or destroyed restart at once, whatever
        // the flag.
        if(waitWithRestartIfMainActIsStoppedOrPaused && (meMainActState == MainAct.EActState2.ePaused || meMainActState == MainAct.EActState2.eStopped)) {
            mbRestartNeeded = true;           
        }
        else 
        {
            destroyAndStartAgainMainAct();
        }          
    }

    @Override
    public boolean isScreenPresentedToUser(EBriaTab eBriaTab, int screenOrdinal)
    {
        // Short-circuiting means mMainAct is only asked when the state is eRunning.
        return (meMainActState == MainAct.EActState2.eRunning && mMainAct.isScreenPresentedToUser(eBriaTab, screenOrdinal));
    }
}
