package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Process-wide holder of the SDK wrapper managers (registration, calls, MWI, sound, video). The
 * first getInstance() builds and starts them; stop() tears them down, and the next getInstance()
 * builds a fresh set.
 */
public class SipStackManager {
	private static final String LOG_TAG = "SipStackManager";
	private static SipStackManager sInstance;

	private final RegistrationManager mRegistrationManager;
	private final CallManager mCallManager;
	private final MwiManager mMwiManager;
	private final SoundManager mSoundManager;
	private final VideoManager mVideoManager;
	private boolean mLoggingEnabled = true;

	private SipStackManager() {
		mRegistrationManager = new RegistrationManager();
		mCallManager = new CallManager(mRegistrationManager);
		mMwiManager = new MwiManager(mRegistrationManager);
		mSoundManager = new SoundManager();
		mVideoManager = new VideoManager();
	}

	public static SipStackManager getInstance() {
		SipStackManager created;
		synchronized (SipStackManager.class) {
			if (sInstance != null)
				return sInstance;
			created = sInstance = new SipStackManager();
		}
		created.start();
		return created;
	}

	private void start() {
		Log.i(LOG_TAG, "start()");
		PhoneHolder.get();
		mSoundManager.start();
		mVideoManager.start();
		mCallManager.start();
		mMwiManager.start();
		mRegistrationManager.start();
		updateLoggingLevels();
	}

	/**
	 * True while regManager belongs to the running stack.
	 */
	static synchronized boolean isRunning(RegistrationManager regManager) {
		return sInstance != null && sInstance.mRegistrationManager == regManager;
	}

	/**
	 * Unregisters everything and stops the managers; the next getInstance() starts anew.
	 */
	public void stop() {
		Log.i(LOG_TAG, "stop()");
		synchronized (SipStackManager.class) {
			if (sInstance == this)
				sInstance = null;
		}
		mMwiManager.stop();
		mCallManager.stop();
		mRegistrationManager.stop();
		mVideoManager.stop();
		mSoundManager.stop();
	}

	/**
	 * Registers all enabled accounts anew, after the network or the stack settings changed.
	 */
	public void reInitialize() throws StackInitException {
		synchronized (SipStackManager.class) {
			if (sInstance != this)
				throw new StackInitException("SIP stack is stopped");
		}
		Log.i(LOG_TAG, "reInitialize()");
		mRegistrationManager.logoutAllActive();
		mRegistrationManager.loginAllActive();
	}

	public IController getController() {
		return Controllers.get().base;
	}

	public ISettingsCtrlActions getSettingsCtrl() {
		return getController().getSettingsCtrl().getEvents();
	}

	public RegistrationManager getRegistrationManager() {
		return mRegistrationManager;
	}

	public CallManager getCallManager() {
		return mCallManager;
	}

	public MwiManager getMwiManager() {
		return mMwiManager;
	}

	public SoundManager getSoundManager() {
		return mSoundManager;
	}

	public VideoManager getVideoManager() {
		return mVideoManager;
	}

	public void setLoggingEnabled(boolean enabled) {
		mLoggingEnabled = enabled;
		updateLoggingLevels();
	}

	/**
	 * SDK logging follows the verbose and max logging settings, unless logging was switched off.
	 */
	public void updateLoggingLevels() {
		ISettingsCtrlActions settings = getSettingsCtrl();
		int level = !mLoggingEnabled ? 0 : settings.getBool(ESetting.MaxLogging) ? 3 : settings.getBool(ESetting.VerboseLogging) ? 2 : 1;
		Log.i(LOG_TAG, "SDK logging level " + level);
	}
}
