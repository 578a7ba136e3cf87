/*
 * Runs the app's main tabbed screen: it builds the tab set from feature settings, lays it out, and
 * routes intents, menu keys, dialogs and activity results to the right tab. onCreate first checks
 * that the VoIP service exists, otherwise it forwards to the splash screen and finishes. It then
 * fetches the controllers, fills mTabList, inflates the layout, adds the tabs and calls
 * initialize(). initialize() attaches the observers, checks the trial and license, shows the EULA
 * or provisioning login, and handles the start intent. Each lifecycle callback stores its state in
 * mActState and reports it to the tab UI controller. While the activity is stopped, dialog show
 * and remove requests are queued and are replayed in onStart.
 */
package com.lanvino.voip.ui;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaUncaughtExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.commlog.CommLogTab;
import com.lanvino.voip.ui.commlog.ECommLogScreen;
import com.lanvino.voip.ui.contact.ContactBuddyTab;
import com.lanvino.voip.ui.contact.EBuddyScreen;
import com.lanvino.voip.ui.more.EMoreScreen;
import com.lanvino.voip.ui.more.MoreTab;
import com.lanvino.voip.ui.phone.EPhoneScreen;
import com.lanvino.voip.ui.phone.PhoneTab;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.ImageController;
import android.widget.ImageView;
import com.lanvino.voip.uicontroller.billing.BillingUiNotificationObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.BriaSendLog;
import com.lanvino.voip.contacts.ContactsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Besides hosting the tabs, the activity is the content factory for the TabHost (placeholder views
 * only) and observes the settings, status bar, license and accounts controllers, so it must detach
 * from them in onDestroy.
 */
public class MainAct extends TabActivity implements TabHost.TabContentFactory, TabHost.OnTabChangeListener,
                                                    ISettingsUiObserver, 
                                                    IStBarUICtrlObserver, 
                                                    View.OnTouchListener, ILicenseUiCtrlObserver,
                                                    IAccountsUiCtrlObserver
{
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// Nested Classes ////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public interface IMainActStateListener
    {
        /**
         * Called with each new state as the activity enters it, including the initial report made
         * when the listener is first attached in initialize().
         */
        public void onActStateChange(EActState2 aeActState);
    }

    /**
     * Mirrors the Activity lifecycle callbacks; eRunning is set in onResume and gates the per-tab
     * "presented to user" notifications in onTabChanged.
     */
    public enum EActState2
    {
        eCreated, eRestarted, eStarted, eRunning, ePaused, eStopped, eDestroyed
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////// Members /////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private final static String LOG_TAG = "MainAct";
    /**
     * Obtained in initialize() and nulled in onDestroy(); onTabChanged, onStop and onDestroy check
     * it for null, but onSettingsChanged and checkForNotificationFromService use it directly.
     */
    private ITabUICtrlEvents mTabUiController;

    /**
     * Tabs keyed by their tag string; the Hashtable has no order, so initializeTabs and
     * _prepareOverlayAreaOnEachTab sort its values by tab index before using positions.
     */
    Hashtable<String, TabBase2> mTabList = new Hashtable<String, TabBase2>();
    /**
     * No-op listener until initialize() installs the tab UI controller; onDestroy puts a new dummy
     * back, so state changes after destruction reach nobody.
     */
    IMainActStateListener  mActStateListener = new DummyMainActStateListener();
    /**
     * Starts as eDestroyed and is overwritten by each lifecycle callback; eStopped makes
     * removeDialog2 and onCreateDialog queue requests instead of acting.
     */
    private EActState2 mActState = EActState2.eDestroyed;
    /**
     * Dialog requests made while stopped, replayed in insertion order by onStart and then cleared.
     */
    private ArrayList<DlgRequest> mDlgRequests2 = new ArrayList<DlgRequest>();
    /**
     * A call intent that arrived before the primary account was registered; onAccountStatusChanged
     * places the call and clears it.
     */
    private Intent mActionCall = null;
	/**
	 * True only after the keyboard listener hid the tab widget, so the listener re-shows the tabs
	 * only when it was the one that hid them.
	 */
	private boolean mHeightChanged = false;
	/**
	 * Last value passed to updateTabsVisibility; when false, closing the keyboard leaves the tabs
	 * hidden.
	 */
	private boolean mShowTabs = true;
    
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IProvisioningUiCtrlActions mProvisioningCtrl;
    private IAccountsUiCtrlActions mAccountsUiCtrl;
	/**
	 * Image controller that holds the capture URI and crop state for request codes 210 to 212 in
	 * onActivityResult.
	 */
	private IImageCtrlActions mImageUiCtrl;
    /** The contact picture a screen waits for (set by ContactsEditScreen before it starts the picker) */
    private ImageView mContactImageView;
    /**
     * Status bar UI base whose observable delivers onNewStatusMessage; attached in initialize(),
     * detached in onDestroy().
     */
    private IUIBaseType.StatusBar mStBarUICBase;
    /**
     * Tab currently shown; null until the first onTabChanged call, which onCreate triggers through
     * setCurrentTab(0).
     */
    private EBriaTab meCurrentTab;
    /**
     * Created only when the uncaught-exception handler reports a stored crash flag;
     * onNewStatusMessage uses it to confirm a successful log upload.
     */
    private BriaSendLog mBSL;

    private IUIController mUiController;
    /**
     * The one notification dialog shown at a time; each new error message dismisses it and
     * replaces it.
     */
    private Dialog mAlertDialog;
    private ProvisioningDialog mProvisioningDialog;
    
    /**
     * Created and attached only when the base license type is eAndroidMarket; onDestroy detaches
     * it under the same check.
     */
    private BillingUiNotificationObserver mInAppBillingUiNotificationObserver;

    /* static members */
    private static int mContactSortOrder = -1;
    /**
     * Created minus finalized instances, used only in log output to spot leaked activities.
     */
    private static int smNumberOfNonFinalizedInstances = 0;
    /**
     * Incremented in onCreate and decremented at the end of onDestroy; a second live instance
     * makes onCreate throw.
     */
    private static int smNumberOfInstancesInNonDestroyedState = 0;
	/**
	 * Right padding of each tab's overlay layout in dips; multiplied by the display density, e.g.
	 * 4 * 2.0 = 8 pixels.
	 */
	private static final int smOverlayIndicatorRightOffsetInDips = 4;
    
    /**
     * Full-screen overlay shown while the proximity sensor darkens the screen; its visibility is
     * the darkened flag read by onKeyDown.
     */
    private View mDarkeningView;

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// Core Entry Points //////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private void addTabsToList()
    {
        // The phone, buddy list and call log tabs are added on every start; the IM tab depends on
        // the settings below.
        mTabList.put(EBriaTab.ePhoneTab.getTabTag(), new PhoneTab());
        mTabList.put(EBriaTab.eBuddyListTab.getTabTag(), new ContactBuddyTab());
        mTabList.put(EBriaTab.eCallLogTab.getTabTag(), new CommLogTab());
        
        // These settings are read once per activity instance, which is why onSettingsChanged
        // recreates MainAct when ImPresence or Sms changes.
        boolean isIMPSFeatureAllowed = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
        boolean isIMPresenceEnabled = mSettingsUiCtrl.getBool(ESetting.ImPresence);
        boolean isSMSEnabled = mSettingsUiCtrl.getBool(ESetting.Sms);
        
        // The IM tab exists only when the IMPS feature is allowed and at least one of presence or
        // SMS is on; its label follows the pair, e.g. presence on and SMS off gives the IM label.
        if(isIMPSFeatureAllowed)
        {
            if (isIMPresenceEnabled && isSMSEnabled)
            {
                // setStrResId changes the label on the shared enum constant, so it must run before
                // initializeTabs builds the tab indicators.
                EBriaTab.eImTab.setStrResId(R.string.tMessaging);
                mTabList.put(EBriaTab.eImTab.getTabTag(), new ImTab());
            }
            else if (isIMPresenceEnabled && !isSMSEnabled)
            {
                EBriaTab.eImTab.setStrResId(R.string.tIM);
                mTabList.put(EBriaTab.eImTab.getTabTag(), new ImTab());
            }
            else if (!isIMPresenceEnabled && isSMSEnabled)
            {
                EBriaTab.eImTab.setStrResId(R.string.tSMS);
                mTabList.put(EBriaTab.eImTab.getTabTag(), new ImTab());
            }
        }
        
        // The More tab is always added; its position comes from its tab index, not from the order
        // of insertion.
        mTabList.put(EBriaTab.eMoreTab.getTabTag(), new MoreTab());
    }
    
    /**
     * Casts the More tab entry; addTabsToList always puts a MoreTab under this tag.
     */
    private MoreTab getMoreTab()
    {
        return (MoreTab) mTabList.get(EBriaTab.eMoreTab.getTabTag());
    }

    public Hashtable<String, TabBase2> getTabs()
    {
        return mTabList;
    }

    /**
     * Decrements the instance counter when the garbage collector reclaims an instance, so the
     * onCreate log shows how many old activities are still alive.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        
        smNumberOfNonFinalizedInstances--;
        Log.d(LOG_TAG,"finalize() called, this=" + this);
    }

    /**
     * Picks one of two layouts by the tabs-on-bottom setting; it must run after super.onCreate and
     * before initializeTabs, because getTabHost() needs the content view.
     */
    private void _initLayout()
    {
    	boolean bDrawTabsOnTheBottom = mSettingsUiCtrl.getBool(ESetting.FeatureTabsOnBottom);
    	
    	setContentView(true == bDrawTabsOnTheBottom ?  R.layout.main_activity_tab_beneath : R.layout.main_activity);

        mDarkeningView = findViewById(R.id.vDarkeningOverlayView);
        // The empty click listener makes the overlay consume taps, so nothing under it reacts
        // while the screen is darkened.
        mDarkeningView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
            }
        });
    }

    /**
     * Returns null before onCreate has obtained the controller, on the splash-redirect path, and
     * after onDestroy; it only logs a warning then.
     */
    public final IUIController getUIController()
    {
        if(mUiController == null)
            Log.w("MainAct", "possible error: mUiController==null");
        
        return mUiController;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        System.gc();
        android.util.Log.d(LOG_TAG,"onCreate()");
        
        /* Initialize context for the singleton */
        UtilsController.init(getApplicationContext(), false);
        
        // set context of the LocalString class in order to get localized resources
        LocalString.setContext(getApplicationContext());

        // The source extra is used only for logs and for the message of the duplicate-instance
        // exception.
        String intentSource = getIntent().getStringExtra("EXTRA_INTENT_SOURCE");
        Log.d(LOG_TAG,"*** entering MainAct::onCreate(), this="+ this + " smNumberOfNonFinalizedInstances=" + smNumberOfNonFinalizedInstances);
        Log.d(LOG_TAG,"MainAct::onCreate(), intent="+ getIntent() + "intentSource=" + intentSource );
        smNumberOfNonFinalizedInstances++;
       
        // Counts live instances; with one already created and not destroyed, a second onCreate
        // throws before doing anything else.
        smNumberOfInstancesInNonDestroyedState++;
        if(smNumberOfInstancesInNonDestroyedState > 1)
        {
            throw new RuntimeException("there is more than one MainAct instance in non-destroyed state; intentSource="+intentSource+" intentFlags="+Integer.toHexString(getIntent().getFlags()));
        }
        
        initDeviceContactOrder();
        
        // A window feature must be requested before setContentView, which happens later in
        // _initLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        Log.i(LOG_TAG,"MainAct::onCreate(): intent=="+ intent + " ; intentAction==" + intent.getAction() );
        
        // A null instance means the service was not started, e.g. when MainAct is launched
        // directly instead of through the splash screen.
        BriaVoipService briaVoipService = BriaVoipService.Instance(); 
        if(briaVoipService == null)
        {
            //There is not possible to get service
            //This could happens if user starts MainAct directly without splash screen
            Log.e(LOG_TAG,"MainAct::onCreate() called when BriaVoipService is not initialized !");
            // super.onCreate is still called on this early-return path, because the platform
            // requires it before finish().
            super.onCreate(savedInstanceState);
            
            // start Splash activity e.g. in order to start service, etc.
            Intent in = new Intent(this, SplashScreenActivity.class);

            // In case this activity was started with special type of Intent, then handle it accordingly. 
            if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))
            {
                // A privileged call intent is turned into a plain CALL with the same data URI, so
                // the splash screen can pass the number on after it starts the service.
                in.setComponent(new ComponentName(this, SplashScreenActivity.class));
                in.setAction("android.intent.action.CALL");
                in.setData(intent.getData());
                in.putExtra("EXTRA_INTENT_SOURCE", "MainAct#1 intSrcThis="+this );
            }
            
            startActivity(in);
            finish();
            return; // return immediately
        }
        
        // All controller references come from the service, so they are valid only when the check
        // above found a running service.
        mUiController = briaVoipService.getUiController();
        
        mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
        mAccountsUiCtrl = mUiController.getAccountsUICBase().getUICtrlEvents(); 
        mProvisioningCtrl = mUiController.getProvisioningUICBase().getUICtrlEvents(); 
        mImageUiCtrl = Controllers.get().base.getImageCtrl().getEvents(); 
        
        // The tab list must be filled before initializeTabs, and addTabsToList needs
        // mSettingsUiCtrl, which is set just above.
        addTabsToList();
        super.onCreate(savedInstanceState);
        
        _initLayout();
        initializeTabs();

        TabHost tabHost = getTabHost();

        // The listener is set after initializeTabs, so the tab switches made while adding tabs do
        // not reach onTabChanged.
        tabHost.setOnTabChangedListener(this);
        // After initializeTabs the last added tab is current, so selecting index 0 fires
        // onTabChanged and sets meCurrentTab for the first time.
        tabHost.setCurrentTab( 0 );
        // initialize() reports mActState, still eDestroyed, to the tab controller; the eCreated
        // report follows right after.
        initialize(getUIController());
        
        Log.d(LOG_TAG,"exiting MainAct::onCreate(), this = " + this);
        
        mActState = EActState2.eCreated;
        mActStateListener.onActStateChange(mActState);

    	boolean bDrawTabsOnTheBottom = mSettingsUiCtrl.getBool(ESetting.FeatureTabsOnBottom);
        // Hide the tabs while the soft keyboard is shown; the keyboard is detected
        // by the shrinking of the main activity's root view.
        final View activityRootView = findViewById(true == bDrawTabsOnTheBottom ? R.id.main_activity_tab_beneath : R.id.main_activity); 
        // The tab widget is hidden while the soft keyboard is up; the keyboard is detected by
        // comparing the heights of the root view and the activity view on every layout pass.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
        @Override
         public void onGlobalLayout()
         {
        	// E.g. a root height of 1920 and an activity height of 1100 give a difference of 820,
        	// which hides the tabs; a difference of exactly 200 matches neither branch and changes
        	// nothing.
        	int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
            // if more than 200 pixels, its probably a keyboard...
            if (heightDiff > 200) 
            { 
            	getTabWidget().setVisibility(View.GONE);
            	mHeightChanged = true;
            } 
            else if ( (heightDiff < 200) && (mHeightChanged == true) && (mShowTabs == true) )
            {
            	getTabWidget().setVisibility(View.VISIBLE);
                mHeightChanged = false;
            }
         }
        });
    }    
    
    /**
     * Returns false so the touch still selects the tab; on ACTION_UP it also clears the buddy list
     * search box.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        Log.d(LOG_TAG,"onTouch - " + event.getAction());
        
        if(event.getAction() != MotionEvent.ACTION_UP)
        {
            Log.d(LOG_TAG,"onTouch - UP");
        }
        else
        {
            ((ContactBuddyTab) mTabList.get(EBriaTab.eBuddyListTab.getTabTag())).clearSearchBox();
        }
        
        return false;
    }
    
    /**
     * Called when a new intent reaches the existing instance, e.g. from a notification; it is
     * routed like the start intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i(LOG_TAG,"MainAct::onNewIntent() called; intent="+ intent);
        super.onNewIntent(intent);

        _onIntent(intent);
    }

    /**
     * While stopped, the removal is queued and runs in onStart, when dialog calls can take effect
     * again.
     */
    public void removeDialog2(int dlgId)
    {
        if (mActState == EActState2.eStopped)
        {
            mDlgRequests2.add(new DlgRequest(dlgId, EDlgAction.removeDialog));
        }
        else
        {
            removeDialog(dlgId);
        }
    }

    /**
     * Dispatches on the intent action: notifications switch to the matching tab and screen, and
     * call actions either dial, wait for registration, or fill the dial pad.
     */
    private void _onIntent(Intent intent)
    {
        Log.i(LOG_TAG,"MainAct::_onIntent(): intent=="+ intent + " ; intentAction==" + intent.getAction() );
        String action = intent.getAction();

        // Built from the package name, so a rebranded package name P accepts the action
        // "P.action.CALL".
        String brandableIntentActionCall = getApplicationContext().getPackageName()+".action.CALL";
        if (Intent.ACTION_SEARCH.equals(action))
        {
            // The search query is trimmed and then routed by searchContacts to the buddy tab's
            // current screen.
            String query = intent.getStringExtra(SearchManager.QUERY).trim();
            searchContacts(query);
        }
        else if("com.lanvino.voip.action.PHONE_TAB".equals(action))
        {
            setCurrentTab(EBriaTab.ePhoneTab);
        }
        else if("NOTIFICATION_VOIP_MISSED_CALL".equals(action))
        {
            setCurrentTab(EBriaTab.eCallLogTab);
            // Tab screens are selected by passing the screen enum's ordinal to showScreen.
            mTabList.get(EBriaTab.eCallLogTab.getTabTag()).showScreen(ECommLogScreen.eMain.ordinal());
        }
        else if("NOTIFICATION_UNREAD_IM".equals(action))
        {
            // Unread-IM notifications switch tabs only when the ImFocusTab setting is on;
            // otherwise the intent is ignored.
            if (mSettingsUiCtrl.getBool(ESetting.ImFocusTab))
            {
                // The session type is set before the tab and screen change, so the IM tab opens on
                // IM and not SMS sessions.
                getUIController().getImUICBase().getUICtrlEvents().setSessionType(ImSession.ESessionType.eIM);
                setCurrentTab(EBriaTab.eImTab);
                mTabList.get(EBriaTab.eImTab.getTabTag()).showScreen(EImScreen.eImConversationScreen.ordinal());
            }
        }
        else if("NOTIFICATION_UNREAD_SMS".equals(action))
        {
            getUIController().getImUICBase().getUICtrlEvents().setSessionType(ImSession.ESessionType.eSMS);
            setCurrentTab(EBriaTab.eImTab);
            mTabList.get(EBriaTab.eImTab.getTabTag()).showScreen(EImScreen.eImSessionScreen.ordinal());
        }
        else if("NOTIFICATION_VOIP_VOICE_MAIL".equals(action))
        {
            Account primAccount = mAccountsUiCtrl.getPrimaryAccount();
            if (primAccount != null)
            {
                // Voicemail is dialed with the primary account's nickname; nothing happens when
                // there is no primary account.
                getUIController().getPhoneUICBase().getUICtrlEvents().callVoiceMail(primAccount.getNickname());
            }
        }
        else if ( Intent.ACTION_CALL_BUTTON.equals(action) )
        {
            setCurrentTab(EBriaTab.ePhoneTab);
        }
        else if( Intent.ACTION_CALL.equals(action)
                || brandableIntentActionCall.equals(action)
                || "android.intent.action.CALL_PRIVILEGED".equals(action) )
        {
            setCurrentTab(EBriaTab.ePhoneTab);

            Uri intentData = intent.getData();
            String intentAccountName = intent.getStringExtra("account");
            String intentDisplayName = intent.getStringExtra("display");
            // "dial" defaults to true, so an intent without the extra places the call at once.
            boolean bCallNow = intent.getBooleanExtra("dial", true);

            if (intentData != null)
            {
                // For a "tel:123" URI the scheme-specific part is "123"; an empty contact ends the
                // handling.
                String contact = intentData.getSchemeSpecificPart();
                if(null == contact || contact.equals(""))
                {
                    Log.w(LOG_TAG,"_onIntent,  " + action + ", contatc is null or empty!");
                    return;
                }
                
                Account primAccount = mAccountsUiCtrl.getPrimaryAccount();
                // Calls immediately only when dialing is requested and a primary account exists
                // and is registered; any other case goes to the branch below.
                if (bCallNow && (null != primAccount) && primAccount.getAccountStatus().isRegistered())
                {
                    boolean callOk;

                    // Without an "account" extra an empty account name is passed, leaving the
                    // choice of account to the phone controller.
                    if (intentAccountName == null)
                        callOk = getUIController().getPhoneUICBase().getUICtrlEvents().call(contact, "", intentDisplayName);
                    else
                        callOk = getUIController().getPhoneUICBase().getUICtrlEvents().call(contact, intentAccountName, intentDisplayName);

                    // A failed call becomes a phone-category status message, which
                    // onNewStatusMessage shows as a dialog.
                    if(!callOk)
                    {
                        BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                        StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                        getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
                    }
                }
                else
                {
                    // Only intents forwarded by the splash screen wait for registration; with no
                    // primary account nothing is done.
                    if (intent.getBooleanExtra("splash", false))
                    {
                        if ((null != primAccount) && !primAccount.getAccountStatus().isRegistered())
                        {
                            Log.w(LOG_TAG,"_onIntent,  " + action + ", primAccount is not registered. It is in state " + primAccount.getAccountStatus());
                            
                            // The intent is kept and the accounts observer attached, so
                            // onAccountStatusChanged can place the call once the account
                            // registers.
                            mActionCall = intent;
                            
                            Log.d(LOG_TAG,"Subscribing to listen the account status change");
                            getUIController().getAccountsUICBase().getObservable().attachObserver(this);
                        }
                    }
                    else
                    {   // auto initiate call is NOT needed, only populate the number in dialpad...
                        // refresh the phone screen
                        EPhoneScreen.eIdlePhoneScreen.setParam(contact);
                        // The contact is set as a screen parameter before showScreen, so the idle
                        // phone screen shows the number in the dial pad.
                        mTabList.get(EBriaTab.ePhoneTab.getTabTag()).showScreen(EPhoneScreen.eIdlePhoneScreen.ordinal());
                    }
    
                }
            }
            else
            {
                Log.w(LOG_TAG,"_onIntent,  " + action + ", intent data is null!");
            }
        }
        else if("NOTIFICATION_NEW_BUDDY_REQUEST".equals(action))
        {
            setCurrentTab(EBriaTab.eBuddyListTab);
        }
    }

    /**
     * Hides the soft keyboard at once using the TabHost's window token, unlike hideKeyboard, which
     * only sets the window's input mode.
     */
    public void forceHideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getTabHost().getApplicationWindowToken(), 0);
    }

    /**
     * It must run after initializeTabs, because the tab widget adjustments need the tab indicator
     * views that exist only once the tabs are added.
     */
    private void initialize(IUIController controller)
    {
        _adjustBackgroundForEachTab2();
        _adjustStripLinesOnTabWidget();
        _prepareOverlayAreaOnEachTab();
        
        Hashtable<String, TabBase2> tabs = getTabs();
        // Every tab gets onConnectedToService once, after the controllers are set and before any
        // intent is handled.
        for(TabBase2 tabI : tabs.values())
            tabI.onConnectedToService();

        TabWidget tabWidget = getTabWidget();
        for(int i = 0; i < tabWidget.getChildCount(); i++)
        {
            // Each tab indicator sends touches to onTouch so that tapping a tab clears the buddy
            // search box.
            tabWidget.getChildTabViewAt(i).setOnTouchListener(this);            
        }

        mProvisioningDialog = new ProvisioningDialog(this);

        mTabUiController = TabUICtrl.get(getUIController()).getUICtrlEvents();
        if(mTabUiController == null)
            Log.e("It is not possible to get TabUiController in MainAct::onConnected()");

        // The controller is given this activity, then becomes the state listener and receives the
        // current state at once.
        mTabUiController.setMainAct(this);
        mActStateListener = (IMainActStateListener) mTabUiController;
        mActStateListener.onActStateChange(mActState);
        boolean licenseExpired = false;

        // Trial expiry is checked only for trial builds, except for two brand names that are
        // exempt.
        if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial && !Utils.getBrandName().equalsIgnoreCase("USArmy") && !Utils.getBrandName().equalsIgnoreCase("Cricket"))
        {
            try
            {
                String buildDateStr = Utils.getBuildDate();
                // The build date string is read by position: year from characters 0 to 3, month
                // from 5 and 6, day from 8 and 9.
                int buildYear = Integer.parseInt(buildDateStr.substring(0, 4));
                int buildMonth = Integer.parseInt(buildDateStr.substring(5, 7));
                int buildDay = Integer.parseInt(buildDateStr.substring(8, 10));

                Calendar calendar = new GregorianCalendar();
                Date curDate = calendar.getTime();
                // The month is reduced by 1 because Calendar months count from zero; curDate was
                // read before the calendar was moved, so it still holds the current time.
                calendar.set(buildYear, buildMonth - 1, buildDay, 0, 0, 0);
                int trialDays = Integer.parseInt(mSettingsUiCtrl.getStr(ESetting.TrialDays));
                // Calendar.add rolls over month and year ends, so the trial days can push the
                // expiry date into a later month or year.
                calendar.add(Calendar.DATE, trialDays);
                Date expDate = calendar.getTime();
                if(curDate.after(expDate))
                {
                    licenseExpired = true;
                    String title = LocalString.getStr(R.string.tMainActivityLicenceExpired);
                    String msg = String.format(LocalString.getStr(R.string.tMainActivityTrialExpired),
                            Utils.getVendorName());
                    // The dialog cannot be cancelled, so the only way out is OK, which kills the
                    // service and ends the process.
                    new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Log.i(LOG_TAG, "Exiting");
                            BriaVoipService.Instance().killService();
                            System.exit(0);
                        }
                    }).setIcon(R.drawable.icon_alert_dialog).show();
                }
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Exception", e);
            }
        }

        // Listen to settings changes
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{
                ESettingGroup.MessagingSettings,
                ESettingGroup.ColorSettings});

        mStBarUICBase = getUIController().getStatusBarUICBase();
        mStBarUICBase.getObservable().attachObserver(this);

        // With provisioning on, the base license check is skipped, and the condition below passes
        // through its provisioning term.
        boolean bIsBaseLicensed = false;
        boolean isFeatureProvisioning = mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning);
        if(!isFeatureProvisioning)
        {
            bIsBaseLicensed = getUIController().getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eBaseLicense);
        }  

        // This reads as (licensed and not expired) or provisioning, because && binds tighter than
        // ||.
        if(bIsBaseLicensed && !licenseExpired || isFeatureProvisioning)
        {
            // With no accounts and no provisioning, the More tab's accounts screen is opened and
            // the More tab is stored as the last active tab, so the lines below select it.
            if( !isFeatureProvisioning &&
                mAccountsUiCtrl.getAccountsSize() == 0)
            {
                TabUICtrl.get(getUIController()).getUICtrlEvents().setLastActiveTab(EBriaTab.eMoreTab);
                getMoreTab().showMoreScreen(EMoreScreen.eAccounts2);
            }

            // now switch to last active tab                    
            EBriaTab lastActiveTab = mTabUiController.getLastActiveTab();

            if(lastActiveTab != null)
                getTabHost().setCurrentTabByTag(lastActiveTab.getTabTag()); 


            // Exception handling
            IUIController uic = getUIController();
            INotificationsUiController stb = mStBarUICBase.getUICtrlEvents();

            // A new default uncaught-exception handler is installed; the stored crash flag is read
            // and reset, and "yes" starts an upload of the log.
            BriaUncaughtExceptionHandler bueh = new BriaUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(bueh);
            
            if(BriaUncaughtExceptionHandler.ReadSettingAndResetIfSet().contentEquals("yes"))
            {
                mBSL=new BriaSendLog(this, uic, stb, true);
                mBSL.uploadFile();
            }

            // The login dialog opens only if doEula returned false, i.e. no EULA dialog is
            // showing; when a EULA is shown, its Accept button starts the login under
            // FeatureProvisioning.
            if( (isFeatureProvisioning == true
                           || (mSettingsUiCtrl.getBool( ESetting.FeatureProvisioningOnce )
                               && mAccountsUiCtrl.getAccounts().size() == 0))
            &&  !doEula(licenseExpired) )
                doProvisioningLogin2();

            if (!mSettingsUiCtrl.getBool(ESetting.AudioGainSet))
            {
            }
        }
        else
        {
            // Without a valid license only the More tab is selected, and for the eCounterpath
            // license type its base license screen is opened.
            getTabHost().setCurrentTabByTag(EBriaTab.eMoreTab.getTabTag());
            if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eCounterpath)
                getMoreTab().showMoreScreen(EMoreScreen.eBaseLicence);
        }

        // Without the provisioning feature the EULA check runs here, after the license branch has
        // chosen the tab.
        if(!mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning))
            doEula(licenseExpired);     

        if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)
        {
            // For market licensing, billing notifications go to a dedicated observer that is given
            // this activity.
            IBillingUiCtrlActions inAppBillingCtrl = getUIController().getBillingUICBase().getUICtrlEvents();
            mInAppBillingUiNotificationObserver = new BillingUiNotificationObserver(inAppBillingCtrl, this);
            getUIController().getBillingUICBase().getObservable().attachObserver(mInAppBillingUiNotificationObserver);
            // The billing controller restores the transactions itself when it starts.
        }
        
        // Handle intent from different source, like status bar notification, phone app, SMS, etc.
        Intent intent = getIntent();
        // The start intent is handled last, after the controllers, tabs and observers exist, since
        // its call and screen actions depend on them.
        _onIntent(intent);
        
        LinkedList<Integer> notificationList = mTabUiController.getIdsOfNotificationsToShow();
        
        // poll removes each id from the head of the list, so the pending notifications are shown
        // once, in order.
        while(notificationList.size() > 0)
        {
            showDialog(notificationList.poll());
        }
        
        boolean isHockeyAppFeature = mSettingsUiCtrl.getBool(ESetting.FeatureHockeyApp);
        boolean isTrial = (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial);
        boolean isEclipse = Utils.isEclipse();
        
        // The update check runs only for trial builds with the feature on and when
        // Utils.isEclipse() is false; crash reporting below does not check isEclipse.
        if (isHockeyAppFeature && isTrial && !isEclipse)
            UpdateManager.register(this, mSettingsUiCtrl.getStr(ESetting.HockeyAppPublicId));
        
        if (isHockeyAppFeature && isTrial)
        {
            // register HockeyApp CrashManager for trial builds with FeatureHockeyApp set
            CrashManager.register(this, mSettingsUiCtrl.getStr(ESetting.HockeyAppPublicId));
        }

        Log.d(LOG_TAG,"##### exiting MainAct::initialize(), this = " + this);
    }

    /**
     * The enum ordinal is used as the TabHost index, which selects the right tab only while
     * ordinals match positions after sorting by tab index.
     */
    private void setCurrentTab(EBriaTab eBriaTab)
    {
        getTabHost().setCurrentTab(eBriaTab.ordinal());
    }
    
    /**
     * Tears down in order: the tabs first, then the saved tab state, the provisioning dialog, the
     * listeners, the observers and the references.
     */
    @Override
    protected void onDestroy()
    {
        Log.d(LOG_TAG,"entering MainAct::onDestroy(), this = " + this);

        for(TabBase2 tabI : getTabs().values())
        {
            tabI.onDestroyUI();
        }

        mActState = EActState2.eDestroyed;
        if(mTabUiController != null)
        {
            mTabUiController.setMainAct(null);
            TabHost tabHost = getTabHost();
            Hashtable<String, TabBase2> mTabList = getTabs();
            // The current tab is saved so the next instance can open on it through
            // getLastActiveTab in initialize().
            mTabUiController.setLastActiveTab(mTabList.get(tabHost.getCurrentTabTag()).getETab());            
        }
        else
            Log.w(LOG_TAG, "mTabUiController==null, probably onDestroy() is called before onConnected()");

        if (mProvisioningDialog != null)
            mProvisioningDialog.destroy();
        mActStateListener.onActStateChange(mActState);
        mActStateListener = new DummyMainActStateListener();

        IUIController uiController = getUIController();
        // A null controller means the splash-redirect path, which attached no observers, so there
        // is nothing to detach.
        if(uiController != null)
        {
            mSettingsUiCtrl.detachObserver(this);
            uiController.getStatusBarUICBase().getObservable().detachObserver(this);
            
            if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)
            {
                uiController.getBillingUICBase().getObservable().detachObserver(mInAppBillingUiNotificationObserver);
            }
        }
        
        mTabUiController = null;
        mSettingsUiCtrl = null;
        mAccountsUiCtrl = null;
        mProvisioningCtrl = null;
        mUiController = null;
        mImageUiCtrl = null;
        meCurrentTab = null;
        super.onDestroy();

        // The counter goes down only after super.onDestroy, so a new instance created from here on
        // passes the single-instance check.
        smNumberOfInstancesInNonDestroyedState--;
        System.gc();

        Log.d(LOG_TAG,"*** exiting MainAct::onDestroy(), this = " + this);
    }

    /**
     * Adds the tabs in tab-index order, so TabHost positions follow the index, and gives each tab
     * its own content FrameLayout.
     */
    protected void initializeTabs()
    {
        Log.d(LOG_TAG,"entering MainAct::initializeTabs()");
        TabHost tabHost = getTabHost();

        Object[] lCollection = mTabList.values().toArray();
        Arrays.sort(lCollection, new Comparator<Object>() 
        {
            public int compare(Object aTab1, Object aTab2)
            {
                // Returns -1, 0 or 1 by tab index, e.g. indexes 2 and 0 give 1 and sort the second
                // tab first.
                int liReturnValue = -1;

                TabBase2 lTab1 = (TabBase2)aTab1;
                TabBase2 lTab2 = (TabBase2)aTab2;

                if (lTab1.getETab().getTabIndex() > lTab2.getETab().getTabIndex())
                    liReturnValue = 1;
                else if (lTab1.getETab().getTabIndex() == lTab2.getETab().getTabIndex())
                    liReturnValue = 0;

                return liReturnValue;
            }
        });

        for(Object tTabI : lCollection)
        {
            TabBase2 tabI = (TabBase2) tTabI;
            EBriaTab eTabI = tabI.getETab();

            // The colored drawable is shown when the tab is selected and the grey one otherwise;
            // the empty state set matches everything, so it must be added last.
            Drawable dr = ColorHelper.getDrawable(eTabI.getColoredDrawableResId());
            
            StateListDrawable sld = new StateListDrawable();
            
            sld.addState(new int[]{android.R.attr.state_selected}, dr);
            
            sld.addState(new int[] {}, MainAct.this.getResources().getDrawable(eTabI.getGreyDrawableResId()));
            
            // setContent(this) makes createTabContent supply a placeholder view, which the tab
            // fills during initialize.
            tabHost.addTab(tabHost.newTabSpec(eTabI.getTabTag()).setIndicator(eTabI.getTabIndicator(), sld).setContent(this));
            
            // Selecting each tab as it is added makes its content the current view, so
            // getCurrentView returns that tab's own FrameLayout.
            tabHost.setCurrentTabByTag(eTabI.getTabTag());
            FrameLayout frameLayout = (FrameLayout) tabHost.getCurrentView();

            tabI.initialize(this, frameLayout); 
        }

        Log.d(LOG_TAG,"exiting MainAct::initializeTabs()");
    }
    
	public boolean areTabsVisible() {
		return (getTabWidget().getVisibility() == View.VISIBLE);
	}

	/**
	 * Returns true only when visibility actually changed; the wish is stored in mShowTabs anyway,
	 * so the keyboard listener respects it.
	 */
	public boolean updateTabsVisibility(boolean bVisible) {
		boolean bUpdated = false;
		mShowTabs = bVisible;
		
		if (bVisible != areTabsVisible()) {
			getTabWidget().setVisibility(bVisible ? View.VISIBLE : View.GONE);
			bUpdated = true;
		}
		
		return bUpdated;
	}
    
    /**
     * Notifies the tab controller, then tells the old tab it is hidden and the new one it is
     * shown; those calls are made only while running, since onPause and onResume cover the other
     * cases.
     */
    public void onTabChanged(String tabId)
    {
        if(mTabUiController != null)
            mTabUiController.onTabChanged();        
        
        EBriaTab eOldTab = meCurrentTab;
        
        
       if( mActState == EActState2.eRunning )
       {
            mTabList.get(meCurrentTab.getTabTag()).notMorePresentedToUserB();
       }
        
        meCurrentTab = EBriaTab.sGetTabFromTag(tabId);
        Log.i(LOG_TAG,"swithing from " + eOldTab + " to " + meCurrentTab);
        
        // The new tab gets the previous tab so it can decide whether its current screen should
        // show the tab bar.
        mTabList.get(tabId).updateTabVisibilityForCurrentScreen( eOldTab );

       if( mActState == EActState2.eRunning )
       {
           mTabList.get(meCurrentTab.getTabTag()).justPresentedToUserB();
       }
    }
    
    public EBriaTab getCurrentTab()
    {
        return meCurrentTab;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////// OPTIONS MENU ////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // make sure there is no dupes
        menu.clear();

        // Exit is rebuilt on every preparation for every tab, then the current tab adds its own
        // items after it.
        menu.add(Menu.NONE, R.id.miExit, Menu.NONE, LocalString.getStr(R.string.tExitMenuItem)).setIcon(R.drawable.menu_close_clear_cancel);

        // set tab specific menu items
        mTabList.get(getTabHost().getCurrentTabTag()).onPrepareOptionsMenuEx(menu);
        return true;
    }

    /**
     * Handles Re-initialize and Exit globally; any other item is passed to the current tab, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean bRetVal = false;

        // DO global options menu processing here
        if(menuItem.getItemId() == R.id.miReInitialize)
        {
            Log.i(LOG_TAG, "ReInitializing");
            mAccountsUiCtrl.reInit();
            // Returning false after re-initializing lets the platform keep looking for a handler
            // for the item.
            bRetVal = false;
        }
        else if(menuItem.getItemId() == R.id.miExit)
        {
            Log.i(LOG_TAG, "Exiting");
            BriaVoipService.Instance().killService();
            // Exit kills the service and ends the whole process instead of only finishing the
            // activity.
            System.exit(0);
        }
        else        // filter also through active tab
        {
            TabBase2 lTabBase = mTabList.get(getTabHost().getCurrentTabTag());
            bRetVal = lTabBase.onOptionsItemSelectedEx(menuItem);
        }

        return bRetVal;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////// PROXIMITY HANDLING ///////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(LOG_TAG,"onKeyDown() called, keyCode=" + keyCode + " meCurrentTab="+ meCurrentTab);
        boolean bRetVal = false; // true must be returned when key event is consumed, otherwise false
        
        // While darkened, every key is consumed; only the first press of a volume key changes the
        // voice-call stream, and repeats are swallowed.
        if(isWholeScreenDarkened())
        {
            Log.d(LOG_TAG,"Screen disabled because of Proximity Sensor");
            bRetVal = true; 
            //volume key handling workaround in case of dark screen with proximity sensor
            if (event.getRepeatCount() == 0)
            {
                // Defaults to lowering and switches to raising for volume up, so both volume keys
                // share one call.
                int direction = AudioManager.ADJUST_LOWER;
                switch( keyCode )
                {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    
                    if( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
                    {
                        direction = AudioManager.ADJUST_RAISE;
                    }
                    
                    Log.d(LOG_TAG,"Handling the volume key event when the screen is disabled");
                    AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);                
                    am.adjustStreamVolume( AudioManager.STREAM_VOICE_CALL, direction, 0);
                    return true;
                default:
                    break;
                }

            }
        }
        else
        {        
            // Unless genband mode is on, Search opens the buddy tab's own search box and is
            // consumed, except on the LDAP list, where false lets default search run.
            if( !mSettingsUiCtrl.genbandEnabled() && keyCode == KeyEvent.KEYCODE_SEARCH)
            {
                Log.d(LOG_TAG, "onKeyDown() KEYCODE_SEARCH pressed.");
                ContactBuddyTab lContactBuddyTab = null;
                for (TabBase2 tabI : mTabList.values())
                {
                    if (EBriaTab.eBuddyListTab == tabI.getETab())
                    {
                        lContactBuddyTab = (ContactBuddyTab) tabI;
                        break;
                    }
                }

                if (lContactBuddyTab != null)
                {
                	if(lContactBuddyTab.getCurrentBuddyScreen() == EBuddyScreen.eLdapContactListScreen)
                		return bRetVal;
                	
                   lContactBuddyTab.startCustomSearch();  // start the search box visible.
                }
                
                return true; // consume the event in order to suppress the default search behavior
            }
            
            TabBase2 lTabBase = mTabList.get(getTabHost().getCurrentTabTag());
            // The key goes to the current tab first; an unhandled Back then clears the buddy
            // search box, and only then does the activity handle it.
            bRetVal = lTabBase.onKeyDown(keyCode, event);
    
            if(keyCode == KeyEvent.KEYCODE_BACK && bRetVal == false)
            {
                bRetVal = ((ContactBuddyTab)mTabList.get(EBriaTab.eBuddyListTab.getTabTag())).clearSearchBox();
            }
            
            if(bRetVal == false)
            {
                bRetVal = super.onKeyDown(keyCode, event);
            }
        }
        
        return bRetVal;
    }

    /**
     * Toggles the darkening overlay; it must be called on the main thread, and a call from another
     * thread is only logged.
     */
    public void darkenWholeScreen(boolean bVal)
    {
        if( !Threading.isOnMainThread() )
            Log.e(LOG_TAG, "f-on called from wrong thread, it could cause BRIAN-4253");

        Log.i(LOG_TAG, "Proximity - screen " + (bVal ? "disabling" : "enabling"));

        mDarkeningView.setVisibility( (true == bVal) ? View.VISIBLE : View.GONE);
    }

    public boolean isWholeScreenDarkened()
    {
        return mDarkeningView.getVisibility() == View.VISIBLE;
    }

    /**
     * Dispatches results from the contact editor and the image pick, camera and crop activities by
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        IContactsUICtrlEvents contactsUic = mUiController.getContactsUICBase().getUICtrlEvents(); 
        
        switch(requestCode)
        {
        case 1:
            if(resultCode == RESULT_OK)
            {
                Log.d(LOG_TAG, "Call from Activity returned number: ");

            }
            break;
            
        // The new contact's id is read from the last segment of the returned URI; without an
        // intent, -1 is passed.
        case 100: // new contact added
            if(resultCode == RESULT_OK)
            {
                String currentTabTag = getTabHost().getCurrentTabTag();
                
                if (intent != null)
                {
                    Uri uri = intent.getData();
                    Log.d(LOG_TAG, "OnNewContactActivityResult: Uri, last path segment: " + uri.getLastPathSegment());
                    int id = Integer.parseInt(uri.getLastPathSegment());
                    ContactsHelper.refreshForNewAdded(id, false);
                }
                else
                {
                    Log.w(LOG_TAG, "OnActivityResult: parameter intent is null!");
                    ContactsHelper.refreshForNewAdded(-1, false);
                }

                // The buddy tab is resumed only when it is not current, because the current tab is
                // resumed in onResume anyway.
                if (!TextUtils.equals(currentTabTag, EBriaTab.eBuddyListTab.getTabTag()))
                {
                    mTabList.get(EBriaTab.eBuddyListTab.getTabTag()).onResume();
                }
            }

            break;

        case 101: // contact edited
            // Interception is switched off for every result of the edit activity, before the
            // result code is checked.
            ContactsHelper.setForceIntercept(false);

            Uri uri = null;
            if(resultCode != RESULT_OK)
            {
                if(resultCode == RESULT_CANCELED)
                {
                    Log.w(LOG_TAG, "OnActivityResult: user canceled the operation!");
                    // Cancelling deletes a contact that was added directly before the editor was
                    // opened.
                    ContactsHelper.deleteContactIfCanceledDirectAdding();
                }
            }
            else
            {
                if(intent != null)
                {
                    uri = intent.getData();
                    if(uri != null)
                    {
                        Log.d("ContactsHelperD", "OnNewContactActivityResult: Uri, last path segment: " + uri.getLastPathSegment());
                        int id = Integer.parseInt(uri.getLastPathSegment());
                        // true is passed only here, for an edited contact with a valid URI; the
                        // fallbacks pass -1 and false, as for a new contact.
                        ContactsHelper.refreshForNewAdded(id, true);
                    }
                    else
                    {
                        Log.w(LOG_TAG, "OnActivityResult: parameter uri is null!");
                        ContactsHelper.refreshForNewAdded(-1, false);
                    }
                }
                else
                {
                    Log.w(LOG_TAG, "OnActivityResult: parameter intent is null!");
                    ContactsHelper.refreshForNewAdded(-1, false);
                }

                String currentTabTag = getTabHost().getCurrentTabTag();
                if(!TextUtils.equals(currentTabTag, EBriaTab.eBuddyListTab.getTabTag()))
                {
                    mTabList.get(EBriaTab.eBuddyListTab.getTabTag()).onResume();
                    Log.d(LOG_TAG, "Contact edited, resume contacts data");
                }
            }
            break;
            
        case 210: // contact image chosen from gallery
            // For every image request code, a non-OK result only releases the image controller's
            // resources and returns.
            if(resultCode != RESULT_OK)
            {
                mImageUiCtrl.clearResources();
                return;
            }

            // The picked image's URI is stored first, so the crop application called next can read
            // it.
            mImageUiCtrl.setImageCaptureUri(intent.getData());

            // Without a crop application the controller's reduced image goes straight to the
            // waiting ImageView; otherwise the picture arrives later under code 212.
            if(mImageUiCtrl.callCropApplication(this, null) == ImageController.CropResult.NoCropApp)
            {
                // No image cropper found
                mContactImageView.setImageBitmap(mImageUiCtrl.getSmallerImage());
                mImageUiCtrl.clearResources();
            }
            break;
            
        case 211: // contact image taken with camera
            if(resultCode != RESULT_OK)
            {
                mImageUiCtrl.clearResources();
                return;
            }
            // The camera result uses the capture URI the image controller already holds.
            if(mImageUiCtrl.callCropApplication(this, null) == ImageController.CropResult.NoCropApp)
            {
                // No image cropper found
                mContactImageView.setImageBitmap(mImageUiCtrl.getSmallerImage());
                mImageUiCtrl.clearResources();
            }
            break;
            
        case 212: // image crop
            if(resultCode != RESULT_OK)
            {
                mImageUiCtrl.clearResources();
                return;
            }
            //user may choose to cancel crop operation
            
            // Image crop successfully performed
            Bitmap photo = null;

            // The cropped bitmap comes as the "data" parcelable extra; a missing extra or missing
            // ImageView leaves the picture unchanged.
            if(intent != null && intent.getExtras() != null)
                photo = (Bitmap) intent.getExtras().getParcelable("data");
            
            if(mContactImageView != null && photo != null)
                mContactImageView.setImageBitmap(photo);

            mImageUiCtrl.clearResources();
            break;
            
        default:
            Log.e(LOG_TAG, "Incorrect request code: " + requestCode + " received!");
            break;
        } 
    }
    
    /**
     * Builds a non-cancellable alert with the given title and text; the caller stores it in
     * mAlertDialog and shows it.
     */
    private CustomAlertDialogBuilder createNotificationDialog(String title, String message) 
    {
        CustomAlertDialogBuilder cb = new CustomAlertDialogBuilder(this);
        cb.setMessage(message);
        cb.setTitle(title);
        cb.setCancelable(false);
        cb.setIcon(R.drawable.icon_alert_dialog);
        return cb;
    }
    
    public void onBarStatusIconChanged(int iconID)
    {
    }

    public void onBarStatusMessageChanged(String msg)
    {
    }

    public void onBarStatusPresenceChanged(String msg)
    {
    }
    
    /**
     * Hiding and showing again puts a visible alert back on top, which onResume needs after other
     * windows covered it.
     */
    private void AlertDialogBringToFront()
    {
        if (mAlertDialog != null)
        {
            if (mAlertDialog.isShowing())
            {
                mAlertDialog.hide();
                mAlertDialog.show();
            }
        }
    }
    
    /**
     * Shows the login dialog when logged out and the progress dialog during login; a logged-in
     * state shows nothing.
     */
    private void doProvisioningLogin2()
    {
        // show the login or the progress dialog depending on the provisioning login state
        if (mProvisioningCtrl.getLoginState() == EProvisioningLoginState.LoggedOut )
        {
            showDialog(R.id.dlgProvisionLogin);
        }
        else if (mProvisioningCtrl.getLoginState() == EProvisioningLoginState.TryingToLogin)
        {
            showDialog(R.id.dlgProvisionProgress);
        }
        else
        {
            Log.d(LOG_TAG,"skipping provisioning - already logged in");
        }
    }
    /**
     * Returns true only when the EULA dialog was shown; the caller skips the provisioning login
     * then, because Accept starts it.
     */
    private boolean doEula(boolean licenseExpired) {
        //show eula only if not trial mode
        if(!licenseExpired && LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial)
        {
            try
            {
                // if eula not disabled and not yet shown
                if(!mSettingsUiCtrl.getBool(ESetting.EulaDontShow) && !mSettingsUiCtrl.getBool(ESetting.EulaAccepted))
                {
                    String title = LocalString.getStr(R.string.tEulaHeader);
                    StringBuilder msg = new StringBuilder();
                    // The EULA text is a raw resource found by the name "eula"; each line read
                    // gets a newline appended.
                    int eulaId = getResources().getIdentifier("eula", "raw", getPackageName());
                    InputStreamReader bis = new InputStreamReader(getResources().openRawResource(eulaId));
                    BufferedReader reader = new BufferedReader(bis, 16 * 1024);
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        msg.append(line);
                        msg.append('\n');
                    }
                    reader.close();
                    bis.close();

                    // An empty EULA file is marked as accepted at once, so no dialog is ever shown
                    // for it.
                    if(msg.length() > 0)
                    {
                        // handle linkfy
                        View inflatedView = LayoutInflater.from(this).inflate(R.layout.eula, null);
                        FrameLayout fl = new FrameLayout(this);
                        fl.addView(inflatedView);
                        TextView tv = (TextView)inflatedView.findViewById(R.id.tvEulaText);
                        tv.setTextColor(tv.getTextColors().getDefaultColor());
                        // Web URLs in the EULA text become clickable links.
                        tv.setAutoLinkMask(Linkify.WEB_URLS);
                        fl.removeView(inflatedView);

                        // set message and display
                        tv.setText(msg.toString());
                        new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setView(inflatedView)
                                .setCancelable(false)
                                .setPositiveButton(LocalString.getStr(R.string.tAccept), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Acceptance is stored so the EULA is not shown again,
                                        // then the provisioning login starts if the feature is on.
                                        mSettingsUiCtrl.set(ESetting.EulaAccepted, Boolean.valueOf(true));
                                        if(mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning))
                                            doProvisioningLogin2();
                                    }
                                })
                                .setNegativeButton(LocalString.getStr(R.string.tDecline), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Declining kills the service and ends the process, so the
                                        // app cannot be used without accepting.
                                        Log.i(LOG_TAG, "Exiting");
                                        BriaVoipService.Instance().killService();
                                        System.exit(0);
                                    }
                                }).setIcon(R.drawable.icon_alert_dialog).show();

                        return true;
                    }
                    else
                        mSettingsUiCtrl.set(ESetting.EulaAccepted, Boolean.valueOf(true));
                }
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Exception", e);
            }
        }
        
        return false;
    }

    /**
     * Plain status messages become centered toasts; other types dismiss the current alert and may
     * open a new one.
     */
    @Override
    public void onNewStatusMessage(StatusMessage msg)
    {
        Log.d("onNewStatusMessage() ActState "+mActState);
        
        if(msg.Type == StatusMessage.EStatusMsgType.MSG_TYPE_STATUS)
        {
            CustomToast toast = CustomToast.makeText(this, msg.Message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();            
        }
        else
        {
            // After this block mAlertDialog is null unless dismiss threw before the field was
            // cleared.
            if (mAlertDialog != null)
            {
                Log.d(LOG_TAG,"mAlertDialog dismiss!");
                try
                {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                } catch(Exception e) {}
            }
   
            Log.d(LOG_TAG,"onNewStatusMessage() - called - " + msg.Message);
            
            // A null message only clears the alert, which is how a controller removes an error it
            // posted earlier.
            if (msg.Message == null)
            {
                Log.d(LOG_TAG,"onNewStatusMessage() - clear alert");
        
                if( mAlertDialog != null )
                {
                    try
                    {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                    catch( Exception e)
                    {
                        
                    }
                }
            }
            else
            {
                
                // The "sending log cancelled" text shows no dialog; login messages are dropped,
                // and send-log messages show the upload success only when a log sender exists.
                if (msg.Message.compareTo(LocalString.getStr(R.string.msgSendingLogCancelled)) != 0)
                {
                    if(mAlertDialog == null)
                    {
                        if (msg.Category == StatusMessage.EStatusMsgCategory.LOGIN_CATEGORY)
                        {
                            return;
                        }
                        else if (msg.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY)
                        {
                            if( mBSL != null )
                            {
                                mBSL.showLogSuccess();
                            }
                            return;
                        }
                        else 
                            mAlertDialog = createNotificationDialog(msg.Title, msg.Message);
                    }
                    else
                    {
                        // Replaces a still-set alert with a new one for this message.
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                        mAlertDialog = createNotificationDialog(msg.Title, msg.Message);
                    }
            
                    Log.d(LOG_TAG,"onNewStatusMessage - before show()");
                    mAlertDialog.show();
                    Log.d(LOG_TAG,"onNewStatusMessage - after show()");
                    
                }
            }
        }
    }
    
    public void onBarStatusObjectChanged(IStBarUICtrlEvents.EStatusBarContext statusBarContext, Object[] params)
    {
    }
    
    
    /**
     * Saves the sort order seen at pause time, so onResume can detect a change made elsewhere, and
     * tells the current tab it is no longer shown.
     */
    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG,"entering MainAct::onPause(), this = " + this);
        mActState = EActState2.ePaused;
        super.onPause();

        mContactSortOrder = Utils.mSortOrder;
        mActStateListener.onActStateChange(mActState);

        Log.d(LOG_TAG,"exiting MainAct::onPause(), this = " + this);
        
        mTabList.get(meCurrentTab.getTabTag()).notMorePresentedToUserB(); // yes, it invisible now, no need to present it to user anymore
     }

    /**
     * Sets eRunning before the tab calls below, so later tab changes send presentation
     * notifications again.
     */
    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG,"entering MainAct::onResume(), this = " + this);
        mActState = EActState2.eRunning;
        super.onResume();
        // The main list is refreshed when re-reading the system order changes it, e.g. from 1 to
        // 2.
        int oldSortOrder = Utils.mSortOrder;
        initDeviceContactOrder();
        int newSortOrder = Utils.mSortOrder;
        
        // Refresh Main Buddy List
        if(oldSortOrder != newSortOrder)
        {
            ContactBuddyTab cbt = (ContactBuddyTab) mTabList.get(EBriaTab.eBuddyListTab.getTabTag());
            cbt.refreshMainContacts();
        }
        
        // Refresh Other Contact List
        if(mContactSortOrder != -1 && newSortOrder != mContactSortOrder)
        {
            ContactBuddyTab cbt = (ContactBuddyTab) mTabList.get(EBriaTab.eBuddyListTab.getTabTag());
            cbt.refreshOtherContacts();
        }
        
        // The current tab is refreshed in three steps: tab bar visibility with no previous tab,
        // then shown to user, then resumed.
        mTabList.get(getTabHost().getCurrentTabTag()).updateTabVisibilityForCurrentScreen(null);
        mTabList.get(getTabHost().getCurrentTabTag()).justPresentedToUserB();
        
        mTabList.get(getTabHost().getCurrentTabTag()).onResume();
        
        mActStateListener.onActStateChange(mActState);        
        // An alert raised while paused is put back in front of other windows.
        AlertDialogBringToFront();
        
        Log.d(LOG_TAG,"exiting MainAct::onResume(), this = " + this);
    }

    /**
     * Saves the current tab before going to eStopped, after which removeDialog2 and onCreateDialog
     * queue requests instead of acting.
     */
    @Override
    protected void onStop()
    {
        Log.d(LOG_TAG,"entering MainAct::onStop(), this = " + this);

        if(mTabUiController != null)
        {
            Hashtable<String, TabBase2> lTabList = getTabs();
            TabBase2 lTabBase = lTabList.get(getTabHost().getCurrentTabTag());
            mTabUiController.setLastActiveTab(lTabBase.getETab());            
        }
        
        mActState = EActState2.eStopped;
        super.onStop();
        
        mActStateListener.onActStateChange(mActState);
        Log.d(LOG_TAG,"exiting MainAct::onStop(), this = " + this);
    }

    @Override
    protected void onStart()
    {
        Log.i(LOG_TAG, "entering MainAct::onStart(), this = " + this);
        super.onStart();

        // Replays dialog requests queued while stopped, in the order they were made, each as
        // either a show or a remove.
        if(mDlgRequests2.size() > 0)
        {
            for(int i1 = 0; i1 < mDlgRequests2.size(); i1++)
            {
                DlgRequest dlgRequestI = mDlgRequests2.get(i1);
                if(dlgRequestI.mDlgAction == EDlgAction.showDialog)
                    showDialog(dlgRequestI.mDlgId);
                if(dlgRequestI.mDlgAction == EDlgAction.removeDialog)
                    removeDialog(dlgRequestI.mDlgId);
            }

            mDlgRequests2.clear();
        }

        // eStarted is set only after the replay, since the replayed calls would be queued again
        // while the state is still eStopped.
        mActState = EActState2.eStarted;
        mActStateListener.onActStateChange(mActState);
        
        Log.i(LOG_TAG, "exiting MainAct::onStart(), this = " + this);
    }

    @Override
    protected void onRestart()
    {
        Log.i(LOG_TAG, "entering MainAct::onRestart(), this = " + this);
        super.onRestart();
        mActState = EActState2.eRestarted;
        mActStateListener.onActStateChange(mActState);

        Log.i(LOG_TAG, "exiting MainAct::onRestart(), this = " + this);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////SETTINGS OBS////////////////////////////////

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings)
    {
        Log.d(LOG_TAG, "Settings Changed ");
        
    	if(changedSettings.contains(ESetting.ImPresence)
    			|| changedSettings.contains(ESetting.Sms))
    	{
    		CustomToast.makeText(this, LocalString.getStr(R.string.tActivityRestart), Toast.LENGTH_LONG).show();

			EBuddyScreen.sSetLastVisitedBuddyScreen(null, null);
			
			Log.d(LOG_TAG, "App will restart, IMPS settings: " + mSettingsUiCtrl.getBool(ESetting.ImPresence) + ", SMS: " + mSettingsUiCtrl.getBool(ESetting.Sms));
			TabUICtrl.get(getUIController()).getUICtrlEvents().setLastActiveTab(EBriaTab.eMoreTab);
			mTabUiController.destroyAndStartAgainMainAct();

		}
    	// A color change reloads the colors and recreates the activity, since tab drawables are
    	// colored when the tabs are created.
    	if(changedSettings.contains(ESetting.PhoneForegroundColor))
    	{
    		ColorHelper.reinitColors();
    		mTabUiController.destroyAndStartAgainMainAct(true);
    	}
    }

    /**
     * Initialize device contact display order 
     */
    private void initDeviceContactOrder()
    {
        int dOrder = 1;
        int sOrder = 1;
        
        try 
        {
            dOrder = Settings.System.getInt(getContentResolver(), "android.contacts.DISPLAY_ORDER");
        }
        catch (Exception e) 
        {
            Log.d(LOG_TAG, "Failed to get contact display order - " + e);
        }
        Log.d(LOG_TAG, "Contact display order is " + dOrder);

        try 
        {
            sOrder = Settings.System.getInt(getContentResolver(), "android.contacts.SORT_ORDER");
        }
        catch (Exception e) 
        {
            Log.d(LOG_TAG, "Failed to get contact sort order - " + e);
        }
        Log.d(LOG_TAG, "Contact sort order is " + sOrder);      
        
        Utils.initContactOrder(dOrder, sOrder);
    }

    /**
     * Uses a special search when the buddy tab is active on one of four list screens; otherwise it
     * activates the buddy tab if needed and runs the generic search on its current screen.
     */
    public void searchContacts(String query)
    {
        ContactBuddyTab lContactBuddyTab = null;
        for (TabBase2 tabI : mTabList.values())
        {
            if (EBriaTab.eBuddyListTab == tabI.getETab())
            {
                lContactBuddyTab = (ContactBuddyTab) tabI;
                break;
            }
        }

        if (lContactBuddyTab != null)
        {
            {
                if (isActiveTab(lContactBuddyTab.getETab()) && lContactBuddyTab.getCurrentBuddyScreen() == EBuddyScreen.eBWContactListScreen)
                {
                    lContactBuddyTab.searchBWContact(query);
                }
                else if (isActiveTab(lContactBuddyTab.getETab()) && lContactBuddyTab.getCurrentBuddyScreen() == EBuddyScreen.eGBDirectoryContactListScreen)
                {
                    lContactBuddyTab.searchGBDirectoryContact(query);
                }
                else if (isActiveTab(lContactBuddyTab.getETab()) && lContactBuddyTab.getCurrentBuddyScreen() == EBuddyScreen.eGBFriendsContactListScreen)
                {
                    lContactBuddyTab.searchGBFriendContact(query);
                }
                else if (isActiveTab(lContactBuddyTab.getETab()) && lContactBuddyTab.getCurrentBuddyScreen() == EBuddyScreen.eLdapContactListScreen)
                {
                    lContactBuddyTab.searchLdapContact(query);
                }
                else
                {
                    if (!isActiveTab(lContactBuddyTab.getETab()))
                        setActiveTab(lContactBuddyTab.getETab());

                    lContactBuddyTab.searchContact(query, lContactBuddyTab.getCurrentBuddyScreen());                    
                }
            }
        }
    }

    /**
     * Sets only the window's soft input mode; forceHideKeyboard closes a keyboard that is already
     * open.
     */
    public void hideKeyboard()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void showKeyboard()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onRequestedLicenseVerified2(ELicenseType eLicenseType, boolean bApproved, String reasonIfNotApproved, ELicenseVerificationError error)
    {
        Log.e(LOG_TAG, "onRequestedLicenseVerified2 " + bApproved);
    }

    public EActState2 getActState()
    {
        return mActState;
    }

    /**
     * Looks for a dialog in three places: service notifications, then MainAct's provisioning
     * dialogs, then the tab related to the id; when stopped, the request is queued and null is
     * returned.
     */
    @Override
    protected Dialog onCreateDialog(final int dlgId)
    {
        Dialog dialog = null;
        if(mActState == EActState2.eStopped)
        {
            mDlgRequests2.add(new DlgRequest(dlgId, EDlgAction.showDialog));
        }
        else
        {
            dialog = checkForNotificationFromService(dlgId);
            if(dialog == null)
            {
                dialog = onCreateDialogMine(dlgId);
                if(dialog == null)
                {
                    EBriaTab eBriaTab = EBriaTab.getRelatedTab(dlgId);
                    TabBase2 tabBase = getTabs().get(eBriaTab.getTabTag());
                    dialog = tabBase.onCreateDialog(dlgId);
                }
            }

            if(dialog == null)
            {
                Log.e("MainActDlg", "Unknown dlgId !");
            }
            else
            {
                 // Make sure to remove dialog from memory when closed!
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    // Managed dialogs are kept after their first creation; removing the dialog on
                    // dismiss makes the next showDialog build a fresh one, except after
                    // destruction.
                    public void onDismiss(DialogInterface dlg)
                    {
                        if(mActState != EActState2.eDestroyed)
                            removeDialog(dlgId);
                    }
                });
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    }

    /**
     * A notification the tab controller has stored for this id becomes a plain alert with an OK
     * button that only closes it.
     */
    private Dialog checkForNotificationFromService(int dlgId)
    {
        SimpleNotification notif = null;
        Dialog dlg = null;
        
        notif = mTabUiController.getAssociatedSimpleNotification(dlgId);
        if(notif != null)
        {
            dlg = new AlertDialog.Builder(this).setIcon(notif.mIconResId).setTitle(notif.mNotificationTitle).setMessage(notif.mNotificationMessage)
                    .setPositiveButton(LocalString.getStr(R.string.tOk), null).create();
        }
        
        return dlg;
    }

    /*
     * Creates the dialogs owned by MainAct itself (provisioning login and progress)
     */
    private Dialog onCreateDialogMine(int dlgId)
    {
        Dialog dialog = null;
        switch(dlgId)
        {
            case R.id.dlgProvisionLogin:
                dialog = mProvisioningDialog.getLoginDialog();
                break;
            case R.id.dlgProvisionProgress:
                dialog = mProvisioningDialog.getProgressDialog();
                break;
           default:
               break;
        }

        return dialog;
    }
    
    /**
     * Placeholder content that only shows "Initializing" plus the tag, until each tab's initialize
     * fills its FrameLayout.
     */
    public View createTabContent(String tag)
    {
        TextView tv = new TextView(this);
        tv.setText("Initializing  " + tag);
        FrameLayout fl = new FrameLayout(this);
        fl.addView(tv);
        return fl;
    }

    /**
     * Switches only when the tab differs, so a repeated call does not fire onTabChanged again.
     */
    public void setActiveTab(EBriaTab eTab)
    {
        final TabHost tabHost = getTabHost();
        String strCurrentTabTag = tabHost.getCurrentTabTag();

        if (!strCurrentTabTag.equals(eTab.getTabTag()))
        {
            tabHost.setCurrentTabByTag(eTab.getTabTag());
        }
    }

    public TabBase2 getActiveTab()
    {
        final TabHost tabHost = getTabHost();
        Hashtable<String, TabBase2> tabs = getTabs();
        String lTabTag = tabHost.getCurrentTabTag();
        return tabs.get(lTabTag);
    }

    public void setContactImageView(ImageView imageView)
    {
        mContactImageView = imageView;
    }

    /**
     * Compares the tab behind the TabHost's current tag, not meCurrentTab, with the one given.
     */
    public boolean isActiveTab(EBriaTab eTab)
    {
        Hashtable<String, TabBase2> tabs = getTabs();
        String lTabTag = getTabHost().getCurrentTabTag();
        return tabs.get(lTabTag).getETab() == eTab;
    }
    
    public void shutDown()
    {
        Log.d(LOG_TAG,"shutdown()");
        finish();
    }

    /**
     * Returns true so the menu can open; the items are built on every opening in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        return true;
    }
    
    /*
     * @param eBriaTab
     * @param screenOrdinal
     * @return true if eBriaTab is presented to user now and its screen with screenOrdinal is also presented
     */
    public boolean isScreenPresentedToUser(EBriaTab eBriaTab, int screenOrdinal)
    {   
        // True only when the given tab is current and that tab reports the screen with this
        // ordinal as visible.
        return (meCurrentTab == eBriaTab &&  getActiveTab().isScreenPresentedToUser(screenOrdinal) );
    }
    
    /**
     * With customized tabs, the last indicator gets the right-edge background and the others the
     * left one; the second child view is hidden, the image is centered and the margins are
     * cleared.
     */
    private void _adjustBackgroundForEachTab2()
    {       
        boolean bUseCustomizedTabs = mSettingsUiCtrl.getBool(ESetting.FeatureTabsCustomized);
        if( bUseCustomizedTabs )
        {
            TabWidget tabWidget = getTabWidget();

            int tabWidgetChildInd = 0;
            int tabCnt = tabWidget.getChildCount();
            
            for( ; tabWidgetChildInd < tabCnt ; tabWidgetChildInd++ )
            {
                ViewGroup childI = (ViewGroup)tabWidget.getChildAt(tabWidgetChildInd);

                // set background
                Drawable d = ColorHelper.getDrawable( 
                                                     ( tabWidgetChildInd == tabCnt -1 )? 
                                                     R.drawable.tab_bkg_right_2 :
                                                     R.drawable.tab_bkg_left_2 );
                childI.setBackgroundDrawable( d );
                
                
                childI.getChildAt(1).setVisibility( View.GONE );                 // Make [1] invisible
                
                // Adjust up centering: 
                View imageView = childI.getChildAt(0);  // this is the drawable image
                
                RelativeLayout.LayoutParams relatLayoutParams =  new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                relatLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                
                imageView.setLayoutParams(relatLayoutParams );
                 
                // Clear the margins of the tab
                LinearLayout.LayoutParams lParamsI = (LinearLayout.LayoutParams) childI.getLayoutParams();
                lParamsI.setMargins( 0, 0, 0, 0);
                childI.setLayoutParams(lParamsI);
            }
        }
    }

   /**
    * Turns off the TabWidget's bottom strip lines by setting its private field through reflection;
    * if the field is missing, the error is logged and the strips stay.
    */
   private void _adjustStripLinesOnTabWidget() 
   {
       boolean bUseCustomizedTabs = mSettingsUiCtrl.getBool(ESetting.FeatureTabsCustomized);
       boolean bDrawTabsOnTheBottom = mSettingsUiCtrl.getBool(ESetting.FeatureTabsOnBottom);
       if( bUseCustomizedTabs || bDrawTabsOnTheBottom )
       {
           //disable strip lines
           try
           {
               TabWidget tabWidget = getTabWidget();
               Field f =  tabWidget.getClass().getDeclaredField( "mDrawBottomStrips" );
               f.setAccessible(true);
               f.setBoolean( tabWidget, false );
           }
           catch( Throwable e )
           {
               Log.e(e);
           }
       }
    } 
   
   /**
    * Gives each tab an overlay layout in the top-right corner of its indicator; tabs are sorted
    * like in initializeTabs, so indicator i belongs to tab i.
    */
   private void _prepareOverlayAreaOnEachTab()
   {
       TabWidget tabWidget = getTabWidget();
       Object[] lCollection = mTabList.values().toArray();
       Arrays.sort(lCollection, new Comparator<Object>() 
       {
           public int compare(Object aTab1, Object aTab2)
           {
               int liReturnValue = -1;

               TabBase2 lTab1 = (TabBase2)aTab1;
               TabBase2 lTab2 = (TabBase2)aTab2;

               if (lTab1.getETab().getTabIndex() > lTab2.getETab().getTabIndex())
                   liReturnValue = 1;
               else if (lTab1.getETab().getTabIndex() == lTab2.getETab().getTabIndex())
                   liReturnValue = 0;

               return liReturnValue;
           }
       });

       // A size mismatch is only logged, and the loop below still pairs indicators with tabs by
       // position.
       if( tabWidget.getChildCount() != lCollection.length )
       {
           Log.e(LOG_TAG, "unexpected case: the number of tabWidgetChildren is not the same as number of tabs !");
       }

       int tabWidgetChildInd = 0;
       for(Object tTabI : lCollection)
       {
           RelativeLayout childI = (RelativeLayout)tabWidget.getChildAt(tabWidgetChildInd);

           RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

           float density = getResources().getDisplayMetrics().density;
           RelativeLayout rl = new RelativeLayout(this);
           rl.setLayoutParams(lp1);
           // The overlay is inset from the right edge by the offset in dips times the density.
           rl.setPadding(0, 0, (int) (smOverlayIndicatorRightOffsetInDips * density), 0);

           TabBase2 tabI = (TabBase2)tTabI;
           childI.addView(rl);
           tabI.setTabOverlayRelativeLayout(rl);

           tabWidgetChildInd++;
       }
   }   
   
   /**
    * Shows the emergency text in a non-cancellable dialog that closes only with OK.
    */
   public void showEmergencyPopUp(){
       // Show a popUp with the emergency message
       AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this).setMessage( 
                       getResources().getString(R.string.tEmergencyMessage))
                       .setCancelable(false)
                       .setPositiveButton( getResources().getString(R.string.tOk), 
                                               new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int id) {
                                                               dialog.cancel();
                                                   }});
       mAlertDialog.show();
   }

    /**
     * Waits for an account with a nickname to register, places any pending call on that account,
     * then stops observing.
     */
    @Override
    public void onAccountStatusChanged(Account account)
    {
        EAccountStatus newAccountStatus = account.getAccountStatus();
        if(!TextUtils.isEmpty(account.getNickname()) && (newAccountStatus == EAccountStatus.Registered))
        {
            if(mActionCall != null)
            {
                Log.i(LOG_TAG, "onAccountStatusChanged, initiating call from old intent!");
                setCurrentTab(EBriaTab.ePhoneTab);

                Uri data = mActionCall.getData();
                String displayName = mActionCall.getStringExtra("display");
                String contact = data.getSchemeSpecificPart();
                
                mActionCall = null;

                if (!getUIController().getPhoneUICBase().getUICtrlEvents().call(contact, account.getAccountName(), displayName))
                {
                    BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                    StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
                }
            }
            
            // Detaching once the first account registers means later status changes no longer
            // reach this activity, even if no call was pending.
            getUIController().getAccountsUICBase().getObservable().detachObserver(this);
        }
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail)
    {}

    @Override
    public void onAccountsChanged(AccountsChangeInfo info)
    {}

    /**
     * A failed SDK license check becomes an error status message, which onNewStatusMessage shows
     * as an alert.
     */
    @Override
    public void onSdkLicenseValidateFailure(String errorTitle, String msg)
    {
        StatusMessage statMessage = new StatusMessage(msg, errorTitle, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY,
                StatusMessage.EStatusMsgType.MSG_TYPE_ERROR);
        getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMessage);
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount)
    {}

}
