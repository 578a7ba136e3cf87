/*
 * Hosts the phone tab. Once connected to the service, it registers as an observer of the phone UI
 * controller, maps the controller's current state to an EPhoneScreen and shows that screen. Each
 * later onPhoneStatusChanged does the same mapping, stores the params on the screen type and
 * switches screens. showScreen always leaves the current screen before entering the new one, and
 * key presses go to the current screen. On UI destruction the tab detaches from the controller and
 * tells every EPhoneScreen value; on phone UI shutdown it tells every value and then shuts the
 * main activity down.
 */
package com.lanvino.voip.ui;

import android.view.KeyEvent;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.ui.ETabBase;
import com.lanvino.common.ui.MainActBase;
import com.lanvino.common.ui.TabBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

public class PhoneTab extends TabBase<IUIController, BriaVoipService, MainActBase<BriaVoipService, IUIController>> implements IPhoneUIObserver 
{
    private static final String LOG_TAG = "PhoneTab";

    /**
     * Set in onConnectedToService and cleared in onDestroyUI. getPhoneUiController dereferences
     * it, so that call needs the service to be connected.
     */
    private IUIController mUiController;
    
    /**
     * Starts at the idle screen so key handling and screen switches have a current screen before
     * the service connects.
     */
    private EPhoneScreen mCurrentPhoneScreen = EPhoneScreen.eIdlePhoneScreen;
    /**
     * Only stored here; it is reached through the protected getter and setter.
     */
    private boolean mProximitySensorLock = false;

    @Override
    protected void finalize()
    {
        Log.d(LOG_TAG, "finalize() called, this = " + this);
    }
    
    @Override
    public void onDestroyUI()
    {
        Log.d(LOG_TAG, "last leaving phone screen " + mCurrentPhoneScreen );
        mCurrentPhoneScreen.leaveScreen();
        
        if(mUiController != null)
        {
            // Detaching stops phone state callbacks from reaching a tab whose UI is gone.
            mUiController.getPhoneUICBase().getObservable().detachObserver(this);
        }
        
        // Goes through every screen type, not only the current one.
        for(EPhoneScreen ePhoneScreenI : EPhoneScreen.values())
        {
            ePhoneScreenI.onDestroyUI();
        }
        
        mUiController = null;
        super.onDestroyUI();
    }

    @Override
    public void onConnectedToService()
    {
        Log.i( LOG_TAG, "onConnectedToService()" );
        if( getMainAct() == null )
        {
            Log.e( "PhoneTab::onConnectedToService() : getMainAct() == null" );
        }
        mUiController = getMainAct().getUIController();
        IUIBaseType.Phone uicb = mUiController.getPhoneUICBase();
        if( uicb != null )
        {
            uicb.getObservable().attachObserver( this );
            // The first screen follows whatever state the controller is already in, so a tab
            // created after a state change still opens on the screen for the current state.
            mCurrentPhoneScreen = EPhoneScreen.getRelatedScreen( uicb.getState() );
            Object[] params = null; // the phone UI controller passes no params with its states
            mCurrentPhoneScreen.setParam( params );
            Log.i( LOG_TAG, "first entering in phone screen = " + mCurrentPhoneScreen );
            mCurrentPhoneScreen.getPhoneScreen( this ).switchToScreen();

            // create incoming call screen at start
            EPhoneScreen.eIncomingVoipCallPhoneScreen.getPhoneScreen( this );
        }
        else
        {
            Log.e( "unexpected: PhoneUIBase is null!!!" );
        }

    }

    public void showScreen( EPhoneScreen ePhoneScreen )
    {
        // The old screen's leaveScreen runs before the field changes. The new screen's
        // switchToScreen then clears the frame and shows itself.
        mCurrentPhoneScreen.getPhoneScreen( this ).leaveScreen();
        mCurrentPhoneScreen = ePhoneScreen;
        mCurrentPhoneScreen.getPhoneScreen( this ).switchToScreen();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Returns the current screen's answer, so a false result (for example back on a screen
        // with no parent) lets the key go on to default handling.
        return mCurrentPhoneScreen.getPhoneScreen( this ).onKeyDown( keyCode, event );
    }

    public IUIController getUiController()
    {
        return mUiController;
    }
    
    public IPhoneUIEvents getPhoneUiController()
    {
        return mUiController.getPhoneUICBase().getUICtrlEvents();
    }

    @Override
    public ETabBase getETab()
    {
        return EBriaTab.ePhoneTab;
    }

    @Override
    public void updateTabVisibilityForCurrentScreen( ETabBase eGroupingTab )
    {
        // every phone screen is shown with the tabs
    }

    @Override
    public void callFrom( String fromNum )
    {
        Log.d(LOG_TAG, "callFrom "+fromNum);
    }

    @Override
    public void onPhoneStatusChanged( IPhoneUIEvents.EPhoneUIState uiState, Object[] params )
    {
        Log.d(LOG_TAG, "onPhoneStatusChanged() called; uiState=="+uiState);
        // Params are set on the screen type before showScreen, because a screen can read them
        // through getParam while it is being shown.
        EPhoneScreen ePhoneScreen = EPhoneScreen.getRelatedScreen( uiState );
        ePhoneScreen.setParam( params );
        showScreen( ePhoneScreen );
    }

    @Override
    public void onNewCommLog( ICommLog log )
    {
    }

    @Override
    public void onPhoneUIShutdown()
    {
        for(EPhoneScreen ePhoneScreenI : EPhoneScreen.values())
        {
            ePhoneScreenI.onDestroyPhoneUiCtrl();
        }
        
        // Each screen type gets onDestroyPhoneUiCtrl before the main activity shuts down.
        mMainAct.shutDown();
    }
    
    public INotificationsUiController getStBarUICtrlEvents()
    {
        // Reads the controller through the main activity rather than mUiController, so this does
        // not depend on onConnectedToService having run.
        return mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents();
    }
    
    // need empty implementations because of implemented IPhoneUIObserver
    @Override public void OnCallDataUpdated( CallData callData ) {}
    @Override public void onBlueToothStateChanged( boolean on ) {}
    @Override public void onCallQualityChanged( int quality ) {}
    @Override public void onDataConnectionStatusChanged( INetworkCtrlObserver.EConnType connType ) {}
    @Override public void onForceCallUi() {}
    @Override public void onGoodQualityProven() {}
    @Override public void onMicrophoneMuteStateChanged() {}
    @Override public void onMissedCall() {}
    @Override public void onNativeCallTerminated() {}
    @Override public void onNoAudioFix( CallData callData, INetworkCtrlObserver.EConnType connType ) {}
    @Override public void onPktLossInfo( int lossRate ) {}
    @Override public void onPoorNetworkQuality( boolean poor ) {}
    @Override public void onServiceStatusChanged( IConnectivityCtrlObserver.EServiceState serviceState ) {}
    @Override public void onSetAddCallPhoneNumber( String number ) {}
    @Override public void onSetPhoneNumber( String number ) {}
    @Override public void onUIEventCallback( int eventId, Object[] params ) {}
    @Override public void onWiredHeadsetStateChanged( boolean pluggedIn ) {}

    protected boolean getProximitySensorLock()
    {
        return mProximitySensorLock;
    }

    protected void setProximitySensorLock(boolean lck)
    {
        mProximitySensorLock = lck;
    }
}
