package com.lanvino.voip.ui;

import android.view.KeyEvent;

import com.lanvino.common.ui.ETabBase;
import com.lanvino.common.ui.TabBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.commlog.ICommLog;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;

/**
 * Tab that hosts the phone screens. Exactly one EPhoneScreen is current, and its screen object is
 * obtained through getPhoneScreen(this).
 */
public class PhoneTab extends TabBase<IUIController, BriaVoipService, MainAct> implements IPhoneUIObserver 
{
    private static final String LOG_TAG = "PhoneTab";

    private IUIController mUiController;
    
    private EPhoneScreen mCurrentPhoneScreen = EPhoneScreen.eIdlePhoneScreen;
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
        // The current screen is left before the observer is detached and the screens are torn
        // down.
        mCurrentPhoneScreen.leaveScreen();
        
        if(mUiController != null)
        {
            // Stops the controller from calling back into this tab. The null check covers a tab
            // whose service connection never completed.
            mUiController.getPhoneUICBase().getObservable().detachObserver(this);
        }
        
        // Every screen type is notified, not only the ones that were shown.
        for(EPhoneScreen ePhoneScreenI : EPhoneScreen.values())
        {
            ePhoneScreenI.onDestroyUI();
        }
        
        // After this, getPhoneUiController and getUiController no longer reach a controller.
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
            // The first screen follows the controller's current state. Params are set before
            // switchToScreen because screens read them through getParam while showing.
            mCurrentPhoneScreen = uicb.getState().getRelatedScreen();
            Object[] params = uicb.getParams();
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
        // The old screen is always left before the switch, even when the new type is the same, in
        // which case it is left and shown again.
        mCurrentPhoneScreen.getPhoneScreen( this ).leaveScreen();
        mCurrentPhoneScreen = ePhoneScreen;
        mCurrentPhoneScreen.getPhoneScreen( this ).switchToScreen();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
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
    public void callFrom( String fromNum )
    {
        Log.d(LOG_TAG, "callFrom "+fromNum);
    }

    @Override
    public void onPhoneStatusChanged( IPhoneUIEvents.EPhoneUIState uiState, Object[] params )
    {
        Log.d(LOG_TAG, "onPhoneStatusChanged() called; uiState=="+uiState);
        EPhoneScreen ePhoneScreen = uiState.getRelatedScreen();
        // Params must be set before showScreen, since the new screen reads them during its own
        // showScreen.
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
            // Every screen type releases its controller resources before the activity shuts down.
            ePhoneScreenI.onDestroyPhoneUiCtrl();
        }
        
        mMainAct.shutDown();
    }
    
    public IStBarUICtrlEvents getStBarUICtrlEvents()
    {
        return mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents();
    }
    
    protected boolean getProximitySensorLock()
    {
        return mProximitySensorLock;
    }

    protected void setProximitySensorLock(boolean lck)
    {
        mProximitySensorLock = lck;
    }
}
