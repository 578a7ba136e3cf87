/*
 * Routes phone UI state changes to the matching EPhoneScreen value, which creates or returns the
 * PhoneScreen for this tab and handles the actual display. onConnectedToService attaches this tab
 * as an observer of the phone and video UI bases, picks the screen for the current phone state and
 * shows it. After that, onPhoneStatusChanged drives showScreen, which leaves the old screen,
 * records it as previous and enters the new one; a call end goes to CallEndHandler instead. The
 * static smeActiveTabBeforeTabsAreHidden outlives each instance and remembers which tab to restore
 * once call screens stop hiding the tab bar. The proximity sensor darkens the whole screen at once
 * when the phone is close and waits 500 ms before lighting it again.
 */
package com.lanvino.voip.ui.phone;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.dialogs.ApplicationRater;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.TabBase2;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents.EVideoUIState;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;

import java.util.Timer;

public class PhoneTab extends TabBase2 implements IPhoneUIObserver, IVideoUICtrlObserver, SensorEventListener, ITimerTask
{
	/**
	 * Public fixed positions 0, 1 and 2 for the headset, speaker and Bluetooth entries, so other
	 * classes can share the same values.
	 */
	public static final int HEADSET_INDEX = 0;
	public static final int SPEAKER_INDEX = 1;
	public static final int BLUETOOTH_INDEX = 2;

	private static final String LOG_TAG = "PhoneTab";

	/**
	 * Set in onConnectedToService and nulled in onDestroyUI; the accessors below use it without a
	 * null check, so they only work between those two calls.
	 */
	private IUIController mUiController;
	
	/**
	 * Starts as the idle screen; key, menu, presentation and network-quality events are all
	 * forwarded to whichever screen this holds.
	 */
	private EPhoneScreen meCurrentPhoneScreen = EPhoneScreen.eIdlePhoneScreen;
	/**
	 * Stays null until the first showScreen call, because onConnectedToService sets the current
	 * screen without recording a previous one.
	 */
	private EPhoneScreen mePreviousPhoneScreen = null;
	/**
	 * Package-visible; when it is non-null, setupAudioAfterCall applies it once to the activity
	 * and then clears it.
	 */
	Integer mVolumeControlStream = null;
	private boolean mProximitySensorLock = false;
	/**
	 * Holds "-" until onConnectedToService reads the PhoneNumberSeperator setting.
	 */
	private String mDefaultPhoneNumberSeparator = "-";
	private boolean isUserSelectedAct = false;
	private int selectedItemPos = 0;
	
	/**
	 * 
	 * @return default phone number separator in the settings.
	 */
	public String getDefaultPhoneNumberSeparator() {
		return mDefaultPhoneNumberSeparator;
	}
	
	public boolean getIsUserSelectedAct()
	{
		return this.isUserSelectedAct;
	}
	public void setIsUserSelectedAct(boolean isSelected)
	{
		this.isUserSelectedAct = isSelected;
	}
	
	public int getSelectedItemPos()
	{
		return this.selectedItemPos;
	}
	public void setSelectedItemPos(int selectedPos)
	{
		this.selectedItemPos = selectedPos;
	}

	/**
	 * If the current screen hides the tabs and no tab is stored yet, the active tab is saved first
	 * so it can still be restored after the UI is recreated. Observers are detached while mUiController is still set,
	 * since it is nulled afterwards.
	 */
	@Override
	public void onDestroyUI() {
		Log.d(LOG_TAG, "last leaving phone screen "+meCurrentPhoneScreen);
		if (meCurrentPhoneScreen.areTabsVisible() == false && smeActiveTabBeforeTabsAreHidden == null)
		{
			smeActiveTabBeforeTabsAreHidden = getMainAct().getCurrentTab();
		}
		
		// The current screen leaves before the observers are detached and before every screen type
		// gets onDestroyUI.
		meCurrentPhoneScreen.leaveScreen();
		
		if (mUiController != null)
		{
		    mUiController.getPhoneUICBase().getObservable().detachObserver(this);
		    if (mUiController.getVideoUICBase() != null)
		        mUiController.getVideoUICBase().getObservable().detachObserver(this);
		}

		// Notifies every EPhoneScreen value, not just the current one.
		for (EPhoneScreen ePhoneScreenI : EPhoneScreen.values())
		{
			ePhoneScreenI.onDestroyUI();
		}

		mUiController = null;
	    
		// Unregisters the sensor like deactivateProximitySensor does, but leaves the window flags
		// and darkening alone.
		if(mProximitySens != null)
		{
		    mSensorManager.unregisterListener(this, mProximitySens);
            mProximitySens = null;
            mSensorManager = null;
		}
		
		// Cancelling the Timer also drops any pending screen re-enable; clearing the task lets a
		// later activation schedule again.
		if(mProximityTimer!= null)
		{
		    mProximityTimer.cancel();
		    mProximityTimer = null;
            mProximityTask = null;
		}
		
		super.onDestroyUI();
	}
	
	/**
	 * Static, so it survives recreation of this tab. It is written on an incoming or ringing call,
	 * in onDestroyUI and on a visible-to-hidden tab change, and it is read and cleared when a call
	 * ends.
	 */
	static private EBriaTab smeActiveTabBeforeTabsAreHidden;
	
	
	
	@Override
	public void onConnectedToService() {
		Log.i(LOG_TAG, "onConnectedToService()");
		
	    if (getMainAct() == null)
	        Log.e("PhoneTab::onConnectedToService() : getMainAct() == null");
	    
		mUiController = getMainAct().getUIController();
		// The separator is read once for each service connection; later changes to the setting are
		// not picked up here.
		mDefaultPhoneNumberSeparator = mUiController.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.PhoneNumberSeperator);
		
		IUIBaseType.Phone phoneUIBase = mUiController.getPhoneUICBase();
		
		if (phoneUIBase == null)
		{
			Log.e("unexpected: PhoneUIBase is null!!!");
		}
		else
		{
			phoneUIBase.getObservable().attachObserver(this);
			
			IUIBaseType.VideoInterface videoUIBase = mUiController.getVideoUICBase();
			if (videoUIBase != null)
				videoUIBase.getObservable().attachObserver(this);
			
			// sGetRelatedScreen can return null (the log names the call-ended state); the field
			// then keeps its earlier value, which is the idle screen on a fresh instance.
			EPhoneScreen ePhoneScreen = EPhoneScreen.sGetRelatedScreen(phoneUIBase.getState());
			if (ePhoneScreen != null)
				meCurrentPhoneScreen = ePhoneScreen;
			else
				Log.w(LOG_TAG, "meCurrentPhoneScreen==null -> current phone state is call ended which does not have appropriate layout");
				
			// The phone UI controller keeps no parameters of its current state.
			Object [] params = null;
			
			// Clears any parameters left on the enum value from an earlier state, since none are
			// available for the current state.
			meCurrentPhoneScreen.setParam(params);
			
			Log.i(LOG_TAG, "first entering in phone screen = "+meCurrentPhoneScreen);
			
			// On first entry there is no old screen to leave, so switchToScreen is called directly
			// and mePreviousPhoneScreen is left unchanged.
			meCurrentPhoneScreen.getPhoneScreen (this).switchToScreen();

			//this has to be created always to receive events it listens
			EPhoneScreen.eIncomingVoipCallPhoneScreen.getPhoneScreen(this);
		}
	}
	
	/**
	 * The enum value creates or returns the PhoneScreen bound to this tab.
	 */
	public PhoneScreen getPhoneScreen (EPhoneScreen ePhoneScreen)
	{
		return ePhoneScreen.getPhoneScreen(this);
	}
	
	public void showScreen (EPhoneScreen ePhoneScreen)
	{
		Log.i(LOG_TAG, "PhoneTab::showScreen(): oldScreen="+meCurrentPhoneScreen+" newScreen="+ePhoneScreen);
		
		// The old screen leaves before the field changes, so it is never switched in while another
		// is still active. Showing the current screen again makes previous equal to current.
		getPhoneScreen(meCurrentPhoneScreen).leaveScreenB();
		
		mePreviousPhoneScreen = meCurrentPhoneScreen;
		meCurrentPhoneScreen = ePhoneScreen;
		
		getPhoneScreen (meCurrentPhoneScreen).switchToScreen();
	}
	
	@Override
	public void showScreen (int screenOrdinal)
	{
		// The ordinal indexes EPhoneScreen.values(); a value outside 0 to length-1 throws
		// ArrayIndexOutOfBoundsException.
		EPhoneScreen ePhoneScreenToShow = EPhoneScreen.values()[screenOrdinal];
		
		showScreen(ePhoneScreenToShow);
		
	}
	
	@Override
	public void justPresentedToUser()
	{
		getPhoneScreen(meCurrentPhoneScreen).justPresentedToUserB();
	}
	
	@Override
	public void notMorePresentedToUser()
	{
		getPhoneScreen(meCurrentPhoneScreen).notMorePresentedToUserB();
	}
	
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		Log.i(LOG_TAG, "PhoneTab::onKeyDown() called; keyCode="+keyCode+" meCurrentPhoneScreen="+meCurrentPhoneScreen);
		
		// The current screen's return value decides whether the key event counts as consumed.
		return meCurrentPhoneScreen.getPhoneScreen(this).onKeyDown(keyCode, event);
	}
	
	
	public void backToPreviousScreen()
	{
		// Goes to the parent screen type, not to mePreviousPhoneScreen; a screen with no parent
		// makes this a no-op.
		EPhoneScreen lParentScreenType = meCurrentPhoneScreen.getParentScreenType();
			
		if (lParentScreenType != null)
				showScreen(lParentScreenType);
	}
	
	
	public IUIController getUiController()
	{
		return mUiController;
	}
	
	public IPhoneUIEvents getPhoneUiController()
	{
		// Each of these accessors reaches a UI base through mUiController, so calling one after
		// onDestroyUI throws a NullPointerException.
		return mUiController.getPhoneUICBase().getUICtrlEvents();
	}
	
	public IContactsUICtrlEvents getContactsUiController()
	{
		return mUiController.getContactsUICBase().getUICtrlEvents();
	}
	
	public IVideoUICtrlEvents getVideoUiController()
	{
		return mUiController.getVideoUICBase().getUICtrlEvents();
	}
	
	public IVideoUICtrlEvents.EVideoUIState getVideoUiState()
	{
		return mUiController.getVideoUICBase().getState();
	}
	
	public EPhoneScreen getPreviousPhoneScreen()
	{
		return mePreviousPhoneScreen;
	}
	
	@Override
	public void callFrom (String fromNum)
	{
		Log.d(LOG_TAG, "callFrom "+fromNum);
	}
	
	@Override
	public EBriaTab getETab() {
		
		return EBriaTab.ePhoneTab;
	}
	
	@Override
	public void onPhoneStatusChanged(EPhoneUIState uiState, Object[] params)
	{
		Log.i(LOG_TAG, "onPhoneStatusChanged() called; uiState=="+uiState);
		if(!Utils.isMainThread()){
	        Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
		}
		
		// Example: ringing starts while the Contacts tab is active, so Contacts is saved; on
		// eCallEnded, Contacts is made active again and the field is cleared.
		if (uiState == EPhoneUIState.eIncomingVoipCall || uiState == EPhoneUIState.eRinging)
		{
			smeActiveTabBeforeTabsAreHidden = mMainAct.getCurrentTab();
		}
		
		if (uiState == EPhoneUIState.eCallEnded)
		{
			if (smeActiveTabBeforeTabsAreHidden != null && mMainAct != null)
				mMainAct.setActiveTab(smeActiveTabBeforeTabsAreHidden);
			smeActiveTabBeforeTabsAreHidden = null;
		}
		
		// A call end does not show a screen from here; CallEndHandler decides what comes next.
		// Every other state is mapped to its screen, given the parameters and shown.
		if (uiState == EPhoneUIState.eCallEnded)
			CallEndHandler.sHandleCallEnd(this);
		else
		{
			EPhoneScreen ePhoneScreen = EPhoneScreen.sGetRelatedScreen(uiState);
			ePhoneScreen.setParam(params);
			showScreen(ePhoneScreen);
		}
	}

	@Override
	public void onPhoneUIShutdown()
	{
	    // Every screen type is told that the phone UI controller is gone before the main activity
	    // shuts down.
	    for (EPhoneScreen ePhoneScreenI : EPhoneScreen.values())
            ePhoneScreenI.onDestroyPhoneUiCtrl();
	    
	    mMainAct.shutDown();
	}
	
	@Override
    public boolean isScreenPresentedToUser(int screenOrdinal) {
	    // True only for the ordinal of the current screen.
	    return (meCurrentPhoneScreen.ordinal() == screenOrdinal);
    }
	
	public INotificationsUiController getStBarUICtrlEvents() {
	    return mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents();
	}

	protected boolean getProximitySensorLock() {
		return mProximitySensorLock;
	}

	protected void setProximitySensorLock(boolean lck) {
		mProximitySensorLock = lck;
	}

	@Override
	public void onNewCommLog(ICommLog commLog) {
		
	}
	
	/**
	 * This class's own hook gets the first chance to build the dialog; otherwise the screen type
	 * that owns the dialog id builds it.
	 */
	@Override
	public final Dialog onCreateDialog(int dlgId)
	{
		Dialog dialog = onCreateDialogMine(dlgId);
		
		if (dialog == null)
		{
			EPhoneScreen ePhoneScreen = EPhoneScreen.sGetCorrespondingScreenType(dlgId);
			dialog = ePhoneScreen.onCreateDialog(dlgId);
		}
		
		return dialog;
	}
	
	/**
	 * this function is to be overridden here in case we want to handle some dialogs in Activity itself
	 */
	protected Dialog onCreateDialogMine (int dlgId)
	{
		return null;
	}

	public final void removeDialog (int dlgId)
	{
		mMainAct.removeDialog2 (dlgId);
	}
	
	public void showDialog(int dlgId) {
		// Records that this dialog id belongs to the phone tab before the activity is asked to
		// show it, so dialog creation is routed back here.
		EBriaTab.updateDlgRoutingMap (dlgId, EBriaTab.ePhoneTab);
		mMainAct.showDialog (dlgId);
	}
	
	/*
	 * Handle menu events
	 */

	@Override
	public boolean onPrepareOptionsMenuEx(Menu menu)
	{
		return getPhoneScreen(meCurrentPhoneScreen).onPrepareOptionsMenuEx(menu);
	}
	
	@Override
	public boolean onOptionsItemSelectedEx(MenuItem menuItem)
	{
		return getPhoneScreen(meCurrentPhoneScreen).onOptionsItemSelectedEx(menuItem);
	}

	//	Audio settings
	
	public void setupAudioBeforeCall() {
		// The microphone is unmuted both before and after a call, so a mute never carries over
		// between calls.
		getPhoneUiController().setMicrophoneMute(false);
	}

	public void setupAudioAfterCall() {
		getPhoneUiController().setMicrophoneMute(false);
        // Restore the saved volume control stream, if any
		if(mVolumeControlStream != null) {
			mMainAct.setVolumeControlStream(mVolumeControlStream);
			mVolumeControlStream = null;
		}

	}

	//Proximity Sensor

    private Sensor mProximitySens;
    private SensorManager mSensorManager;
    
    /**
     * Created on each successful registration and used only to schedule the delayed screen
     * re-enable.
     */
    private Timer mProximityTimer;
    /**
     * Non-null while a re-enable is pending; this blocks a second schedule until onTimeout clears
     * it.
     */
    private TimeoutTask mProximityTask;
    
    /**
     * Last distance reported by the sensor; Android reports proximity in centimeters.
     */
    private float mCurrentDistance;
    /**
     * Delay in milliseconds before a darkened screen is lit again.
     */
    private static final int smDisplayDelay = 500;
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        Log.d(LOG_TAG, "onSensorChanged started");
        
        if (mProximitySens == null)
        {
            Log.e(LOG_TAG, "Received sensor event when not registered");
        }
        else
        {
            mCurrentDistance = event.values[0];
            Log.i(LOG_TAG, "Sensor Value: " + mCurrentDistance);
            Log.i(LOG_TAG, "sensor maxRange: " + mProximitySens.getMaximumRange());
            // Close readings darken the screen at once and leave any pending task alone, because
            // onTimeout checks again. Far readings only start the 500 ms timer if the screen is
            // dark and no task is pending.
            if (isPhoneClose())
            {
                mMainAct.darkenWholeScreen(true);
                Log.d(LOG_TAG, "Proximity - screen disabled");
            }
            else
            {
                if(mMainAct.isWholeScreenDarkened()) {
                    if( mProximityTask == null) {
                        Log.i(LOG_TAG, "Timer for Proximity started");
                        mProximityTask = new TimeoutTask(this);
                        mProximityTimer.schedule(mProximityTask, smDisplayDelay);
                    } else
                    {
                        Log.i(LOG_TAG, "Second call to enable screen, ignore");
                    }
                    
                    
                }
                else
                {
                    Log.i(LOG_TAG, "Timer for Proximity not started");
                }
                
                
                
            }
            Log.d(LOG_TAG, "onSensorChanged done");
        }
    }

    public boolean isPhoneClose()
    {
       // Close means a reading below 1, or at most 5 and below the sensor's maximum range. With a
       // maximum range of 5, a reading of 0 is close and 5 is far; with a maximum range of 10, 3
       // is close and 8 is far. Requires mProximitySens to be set.
       return  (mCurrentDistance < 1f || (mCurrentDistance <= 5f && mCurrentDistance < mProximitySens.getMaximumRange() ) );
    }
    
    public void activateProximitySensor()
    {
        if(Utils.isEmulator())
        {   
            Log.d(LOG_TAG, "Emulator doesn't have proximity sensor");
            return;
        }
        
        Log.i(LOG_TAG, "activateProximitySensor()");
        
        // Checks the system feature before asking the SensorManager, and treats a missing feature
        // like a failed registration.
        if(Utils.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY))
        {
            mSensorManager = (SensorManager) mMainAct.getSystemService(Context.SENSOR_SERVICE);
            mProximitySens = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            
	        // Counts as active only if the sensor exists and registerListener accepts the listener
	        // at the SENSOR_DELAY_UI rate.
	        if(mProximitySens != null && mSensorManager.registerListener(this, mProximitySens, SensorManager.SENSOR_DELAY_UI))
	        {
	            Log.d(LOG_TAG, "Proximity Sensor found and registered");
	            mProximityTimer = new Timer();
	            
	            Window window = mMainAct.getWindow(); 
	            // Switches the window to fullscreen while the sensor is active;
	            // deactivateProximitySensor reverses both flags.
	            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	        }
	        else
	        {
	            Log.w(LOG_TAG, "Can't get Proximity Sensor!");
	            // On failure both fields are cleared so the other methods treat the sensor as
	            // unregistered.
	            mProximitySens = null;
	            mSensorManager = null;
	        }
        }
        else
        {
            Log.i(LOG_TAG, "Device doesn't have Proximity Sensor");
            mProximitySens = null;
            mSensorManager = null;
        }
    }
    
    public void deactivateProximitySensor()
    {
        Log.i(LOG_TAG, "deactivateProximitySensor()");
        if(mProximitySens != null)
        {
            mSensorManager.unregisterListener(this, mProximitySens);
            mProximitySens = null;
            mSensorManager = null;
            Log.d(LOG_TAG, "Proximity Sensor unregistered");
        }
        
        // The window is reset and the screen lit even when no sensor was registered, so after this
        // call the screen is always visible.
        Window window = mMainAct.getWindow(); 
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
       
        
        mMainAct.darkenWholeScreen(false);
        
        if(mProximityTimer != null)
        {
            mProximityTimer.cancel();
            mProximityTimer = null;
            mProximityTask = null;
        }
    }

    @Override
    public void onTimeout()
    {
        Log.i(LOG_TAG, "Timer for Proximity done");
        // Clears the pending task so the next far reading can schedule another one.
        mProximityTask.cancel();
        mProximityTask = null;
        
        // Checks again after the delay; if the phone moved close within the 500 ms, the screen
        // stays dark.
        if (isPhoneClose() == false && mMainAct.isWholeScreenDarkened() )
        {
            Log.d(LOG_TAG, "Proximity - screen enabled");
    
            mMainAct.darkenWholeScreen(false);
        }
        else
        {
            Log.i(LOG_TAG, "Proximity is Close again" );
        }       
    }

    @Override
    public void onGoodQualityProven()
    {
        if(!Utils.isMainThread()){
            Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
        }        
        // Shows the rating dialog without forcing it; the thread check above only logs.
        ApplicationRater.showRateDialog(mMainAct, false);
    }

    @Override
    public void updateTabVisibilityForCurrentScreen (EBriaTab eOldTab)
    {
        if (mMainAct == null)
        {
            Log.e(LOG_TAG, "unexpected case: mMainAct is null in PhoneTab::updateTabVisibilityForCurrentScreen()");
            return;
        }
        
        boolean wantedTabsVisibility = meCurrentPhoneScreen.areTabsVisible();
        boolean currentTabsVisibility = mMainAct.areTabsVisible();
        
        // Example: the user is on Contacts and an in-call screen hides the tabs; the wanted
        // visibility is false and the current one is true, so Contacts is remembered. If the tabs
        // are already hidden, the saved tab is left alone.
        if (wantedTabsVisibility == false && currentTabsVisibility == true)
        {
            // remember the tab only on the transition from visible to hidden tabs
            if (eOldTab != null)
                smeActiveTabBeforeTabsAreHidden = eOldTab;
        }
        
        // Always applies the current screen's visibility, whether or not a tab was saved.
        mMainAct.updateTabsVisibility(meCurrentPhoneScreen.areTabsVisible());
    }

    @Override
    public void onPktLossInfo(int lossRatio)
    {
        // Packet loss goes only to the plain in-call screen, which is cast to IncallPhoneScreen2
        // to reach updatePacketLossInfo.
        if (meCurrentPhoneScreen == EPhoneScreen.eInCallPhoneScreen)
        {
            IncallPhoneScreen2 incallSc = (IncallPhoneScreen2)meCurrentPhoneScreen.getPhoneScreen(this);
            incallSc.updatePacketLossInfo(lossRatio);
        }
    }

    @Override
    public void onPoorNetworkQuality(boolean poor)
    {
        //don't check state
        if (meCurrentPhoneScreen == EPhoneScreen.eInCallPhoneScreen || 
                meCurrentPhoneScreen == EPhoneScreen.eInCallAddPhoneScreen ||
                meCurrentPhoneScreen == EPhoneScreen.eInCallVideoPhoneScreen)
        {
            PhoneScreen incallSc = meCurrentPhoneScreen.getPhoneScreen(this);
            incallSc.setPoorNetworkQuality(poor);
        }
        
    }
    
    /**
     * Package-visible read of the saved tab.
     */
    static EBriaTab sGetActiveTabBeforeTabsAreHidden()
    {
        return smeActiveTabBeforeTabsAreHidden;
    }
    
    
    @Override
    public void onVideoStateChanged(EVideoUIState uiState, VideoData data) {
        
        EPhoneUIState phoneState=getUiController().getPhoneUICBase().getState();
        if(uiState ==EVideoUIState.eCaptureStart ) {
            if(phoneState ==EPhoneUIState.eInCallVideo) {
                IncallVideoPhoneScreen2 phoneScreen =  (IncallVideoPhoneScreen2)meCurrentPhoneScreen.getPhoneScreen(this);
            }
        }else
        if(uiState ==EVideoUIState.eRenderChange) {
            Log.i(LOG_TAG,"Render event");
            if(phoneState ==EPhoneUIState.eInCallVideo) {
                IncallVideoPhoneScreen2 phoneScreen =  (IncallVideoPhoneScreen2)meCurrentPhoneScreen.getPhoneScreen(this);
            }
        }else
        if(uiState ==EVideoUIState.eRemoteOrient) {
            if(phoneState ==EPhoneUIState.eInCallVideo) {
                IncallVideoPhoneScreen2 phoneScreen =  (IncallVideoPhoneScreen2)meCurrentPhoneScreen.getPhoneScreen(this);
            }
        }
    }
    
    public void OnCallVideoStateChanged(CallData callData) {
        EPhoneUIState phoneState=getUiController().getPhoneUICBase().getState();
        // The video screen is updated only while the phone state is eInCallVideo. The stop toast
        // below is shown whatever the state is.
        if(phoneState ==EPhoneUIState.eInCallVideo) {
            IncallVideoPhoneScreen2 videoSc =  (IncallVideoPhoneScreen2)meCurrentPhoneScreen.getPhoneScreen(this);
            videoSc.OnCallVideoStateChanged(callData);
        }
        if(  VideoData.of(callData).getLastEvent() == VideoData.EVideoEvent.VideoStopped )  {
            
            // The rejected flag picks the message: a rejected video reads as not available,
            // otherwise the remote party stopped it.
            if(VideoData.of(callData).getRejected()) {
                CustomToast.makeText(getMainAct(), "Video not available.", Toast.LENGTH_LONG).show();
            }
            else {
                CustomToast.makeText(getMainAct(), "Video stopped by remote party.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onNoAudioFix(final CallData callData, final INetworkCtrlObserver.EConnType ntkType) {
        // Builds a non-cancelable dialog with three choices. Yes asks the controller to try an
        // audio fix; Never tells the controller to stop fixing for this network type and account
        // nickname; Not now only closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
        
        builder.setTitle(LocalString.getStr(R.string.tCallNoAudioTitle))
               .setMessage(LocalString.getStr(R.string.tCallNoAudioMsg))
               .setCancelable(false)
               .setPositiveButton(LocalString.getStr(R.string.tCallNoAudioYes), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // tryToFixAudio returning false leads to a centered long toast with the
                       // message that every fix has been tried.
                       if( !getPhoneUiController().tryToFixAudio(callData, ntkType) )
                       {
                           final String message = LocalString.getStr(R.string.tCallNoAudioTriedAllMsg);
                           Log.d(LOG_TAG, message);
                           final CustomToast toast = CustomToast.makeText(getMainAct(), message, Toast.LENGTH_LONG);
                           toast.setGravity(Gravity.CENTER, 0, 0);
                           toast.show();
                       }
                   }
               })
               .setNegativeButton(LocalString.getStr(R.string.tCallNoAudioNever), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                       getPhoneUiController().doNotFixAudio(ntkType, callData.getAccountNickname());
                   }
               })
               .setNeutralButton(LocalString.getStr(R.string.tCallNoAudioNotNow), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Do nothing
                   }
               });
        // Created and shown directly, not through showDialog, so it does not use the dialog-id
        // routing.
        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    public void onSetPhoneNumber(String phoneNumber) {
        
    }

	/**
	 * This callback and the ones after it take no action in this tab.
	 */
	@Override
	public void onWiredHeadsetStateChanged(boolean pluggedIn) {
	}

	@Override
	public void onUIEventCallback(int eventId, Object[] params) {
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceState) {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	@Override
	public void onMissedCall() {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
	}

	@Override
	public void onCallQualityChanged(int quality) {
	}

	@Override
	public void onBlueToothStateChanged(boolean on) {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}
}
