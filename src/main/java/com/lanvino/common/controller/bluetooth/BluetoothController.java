/*
 * Routes voice audio through Bluetooth SCO, following the UseBluetooth setting. The constructor
 * subscribes to settings changes in the MediaSettings group. init, reached through onStartCtrl,
 * gets the AudioManager from the SIP stack's sound manager and the default adapter, then may start
 * SCO. enable and onSettingsChanged turn SCO on or off, each gated by isBluetoothAvailable. These
 * methods dereference mAudioManager, so init must run first and again after onDestroyCtrl.
 */
package com.lanvino.common.controller.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

import java.util.Iterator;
import java.util.Set;

public class BluetoothController extends RCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> implements IBluetoothCtrlActions, ISettingsObserver
{
    private BluetoothAdapter mAdapter;
    private SoundManager mSoundManager;
    private IController mController;
    /**
     * The public constructor still allows more instances, and any extra ones share the static
     * fields below.
     */
    private static BluetoothController mInstance;

    /**
     * The one Bluetooth controller; init (onStartCtrl) must still run before it finds devices.
     */
    public static synchronized BluetoothController getInstance(IController controller)
    {
        // Only the first call's controller is used; later arguments are ignored.
        if (mInstance == null)
            mInstance = new BluetoothController(controller);
        return mInstance;
    }
	
	//--------------------------------------------------------------------------------
    public BluetoothController(IController lController)
    {
    	mController = lController;
    	// These registrations are what make onSettingsChanged fire. They happen at construction,
    	// before init has set mAudioManager.
    	mController.getSettingsCtrl().getObservable().attachObserver(this);
    	mController.getSettingsCtrl().getEvents().attachObserver(this, new ESettingGroup[] {ESettingGroup.MediaSettings}); 
    }

	private static final String LOG_TAG = "BluetoothController";
	
	/**
	 * Static, so the value is shared by every instance. onDestroyCtrl on any one of them clears it for
	 * all.
	 */
	private static AudioManager mAudioManager = null;
	private static Context mContext = null;
	//--------------------------------------------------------------------------------
	@Override
	public void onStartCtrl(IController controller, Context context)
	{
		// The controller argument is ignored; init relies on the one passed to the constructor.
		init(context);
	}

	@Override
	public void onReadyCtrl()
	{
	}

	@Override
	public void onDestroyCtrl()
	{
		// Only the audio manager is cleared, and mAdapter stays set. enable or onSettingsChanged
		// with SCO work to do would throw NullPointerException until init runs again.
		mAudioManager = null;
	}

	//--------------------------------------------------------------------------------
	@Override
	public IBluetoothCtrlActions getEvents()
	{
		return this;
	}

	//--------------------------------------------------------------------------------
	@Override
	public void init(Context context)
	{
		mContext = context;
		mSoundManager = SipStackManager.getInstance().getSoundMgr();
		// This must be assigned before the condition below reads it.
		mAudioManager = mSoundManager.getAudioManager();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// isBluetoothAvailable reads UseBluetooth as well, so the first operand only
		// short-circuits early.
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.UseBluetooth) && this.isBluetoothAvailable() && !mAudioManager.isBluetoothScoOn())
		{
			mAudioManager.startBluetoothSco();
			mAudioManager.setBluetoothScoOn(true);
		}
	}

	@Override
	public void enable(boolean mode)
	{
		// enable(false) also needs isBluetoothAvailable to be true. If UseBluetooth is off, SCO is
		// left as it is; onSettingsChanged handles that case.
		if ( mode )
		{
			if ( this.isBluetoothAvailable() && !mAudioManager.isBluetoothScoOn() ) 
			{
				mAudioManager.setBluetoothScoOn(true);
				mAudioManager.startBluetoothSco();
			}
		}
		else
		{
			if ( this.isBluetoothAvailable() && mAudioManager.isBluetoothScoOn() )
			{
				mAudioManager.stopBluetoothSco();
				mAudioManager.setBluetoothScoOn(false);
			}
		}
	}
	
	@Override
	public AudioManager getAudioManager() 
	{
		return mAudioManager;
	}

	@Override
	public void setAudioManager(AudioManager audioManager) 
	{
		mAudioManager = audioManager;
	}

	//--------------------------------------------------------------------------------
	@Override
	public boolean isBluetoothAvailable()
	{
        // Returns true only with an adapter, at least one bonded device, and UseBluetooth on.
        // Example: two paired headsets, none in range, setting on gives true.
        boolean bRet = false;
		// If the adapter is null, then Bluetooth is not supported
	    if (mAdapter != null)
	    {
	    	boolean isConnected = false;
	    	Set<BluetoothDevice> deviceList = mAdapter.getBondedDevices();
	    	if (deviceList.size() > 0) 
	    	{
	    	    Iterator<BluetoothDevice> iterator = deviceList.iterator();
	    	    while (iterator.hasNext()) 
	    	    {
	    	        BluetoothDevice device = iterator.next();	    	       
	    	        // Any bonded device sets this; the bond state is only logged, not checked.
	    	        isConnected = true;
	    	        Log.d(LOG_TAG, "headset address = " + device);
	    	        Log.d(LOG_TAG, "headset state = " + device.getBondState());
	    	    }
	    	}
	    	Log.d(LOG_TAG,"isConnected = " + isConnected);
	    	// The setting is read fresh on each call, so a change takes effect without a callback.
	    	bRet = (isConnected && mController.getSettingsCtrl().getEvents().getBool(ESetting.UseBluetooth));
        }
        return bRet;
	}

	/** A Bluetooth headset is connected now (not only bonded). */
	@Override
	public boolean getHeadsetIsPlugged()
	{
		// Unlike isBluetoothAvailable, this checks a live HEADSET profile connection rather than
		// bonding.
		return mAdapter != null && mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}

	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
	{
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings)
	{
		// Other settings are ignored. When UseBluetooth changes, SCO starts if the check below
		// holds and is stopped when Bluetooth is not available.
		if ( changedSettings.contains(ESetting.UseBluetooth) )
		{
	        // When available and SCO is already on, nothing happens.
	        if ( this.isBluetoothAvailable() && !mAudioManager.isBluetoothScoOn() ) 
			{
				mAudioManager.startBluetoothSco();
				mAudioManager.setBluetoothScoOn(true);
			}
			else if ( !this.isBluetoothAvailable() )
			{
				// Runs whenever Bluetooth is unavailable, even if SCO was never started.
				mAudioManager.stopBluetoothSco();
				mAudioManager.setBluetoothScoOn(false);
			}
		}
	}
}
