/*
 * Connects account commands from the UI to the SIP stack's registration manager and forwards
 * registration status back to login observers. The constructor attaches to the network controller,
 * creates the shared context, subscribes to two settings groups, then initialises the SIP stack
 * singleton and wires its registration manager to the app controller and to this object. Every
 * account command looks up the registration manager through the context at call time. These
 * commands therefore depend on the stack manager stored there, which shutDown clears after
 * stopping the stack and before telling observers that it is shutting down.
 */
package com.lanvino.voip.controller.login;

import android.content.Context;
import android.os.Handler;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.IController;
import com.lanvino.voip.controller.license.ELicenseType;
import com.lanvino.voip.controller.license.ILicenseCtrlActions;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.observers.IRegistrationObserver;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.settings.ISettingsObserver;
import com.lanvino.voip.suainterface.IRegistrationManager;
import com.lanvino.voip.suainterface.ISipStackManager;
import com.lanvino.voip.suainterface.RegistrationManager;
import com.lanvino.voip.suainterface.SipStackManager;
import com.lanvino.voip.suainterface.StackInitException;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

public class LoginController extends RCtrlBase<ILoginCtrlObserver, ILoginCtrlEvents> implements ILoginCtrlEvents, INetworkCtrlObserver,
      INetLoginUIObserver, ISettingsObserver
{
   private static final String LOG_TAG = "LoginController";

   private ISipStackManager mSipStackManager;

   /**
    * new Handler() binds to the Looper of the thread that constructs the controller, so Runnables
    * passed to the context's Post run on that thread.
    */
   private Handler mHandler = new Handler();
   private IController mController;
   /**
    * Context created with init set to true; its stack manager stays null until initAll stores it.
    */
   private ILoginCtrlContext mSMContext;
   private ISettings mSettings;

   // Register network and settings observers
   public LoginController(Context ctx, IController controller, ISettings settings) throws Throwable 
   {
      mController = controller;
      controller.getNetworkCtrl().getObservable().attachObserver(this);
      mSMContext = new LoginCtrlContext(true);
      mSettings = settings;
      // The two group values are ORed into one mask, so changes to either group reach
      // onSettingsChanged.
      mSettings.subscribeSettingsObserver(this,
            ISettings.EnumSettingsGroup.eSettingsGroupTransportEncrypt.getVal()|ISettings.EnumSettingsGroup.eSettingsGroupMedia.getVal());
      // A failed stack init is only logged; construction still completes and the controller stays
      // in use.
      if (!initAll()) 
      {
         Log.e(LOG_TAG, "Init problem");
      }
   }

   private boolean initAll() throws Throwable 
   {
      boolean result = true;
      mSipStackManager = SipStackManager.getInstance();
      try {
         // When init throws StackInitException, the manager is still stored and wired below, so
         // the registration manager is configured even with a failed stack.
         mSipStackManager.init(mSettings);
      } catch (StackInitException e) {
         result = false;
         Log.e(LOG_TAG, "Failed to initialize stack");
      }
      mSMContext.setSipStackManager(mSipStackManager);
      IRegistrationManager regManager = mSMContext.getSipStackManager()
            .getRegistrationManager();
      regManager.setController(mController);
      // attachObserver is called on the concrete RegistrationManager type, so the manager returned
      // must be that class or the cast throws ClassCastException.
      RegistrationManager r = (RegistrationManager) regManager;
      r.attachObserver(this);
      return result;
   }

   private void destroyAll() throws Throwable 
   {
      // The stack is shut down before its reference is cleared; if shutdown throws, the context
      // keeps the manager.
      mSipStackManager.shutdown();
      mSMContext.setSipStackManager(null);
   }

   /**
    * Non-static inner class, so getSettings and Post use the enclosing controller's mSettings and
    * mHandler instead of fields of their own.
    */
   public class LoginCtrlContext implements ILoginCtrlContext 
   {
      private EConnType mConnType;
      private IRegistrationObserver mRegObserver;
      private ISipStackManager mSipStackManager;
      private boolean mInit;
      private boolean mShuttingDown;

      public LoginCtrlContext(boolean init) 
      {
         mInit = init;
         mShuttingDown = false;
      }

      @Override
      public EConnType getConnectionType() 
      {
         return mConnType;
      }

      @Override
      public void setConnectionType(EConnType type) 
      {
         this.mConnType = type;
      }

      @Override
      public boolean isInit() 
      {
         return mInit;
      }

      @Override
      public void setInit(boolean init) 
      {
         mInit = init;
      }

      @Override
      public IRegistrationObserver getRegistrationObserver() 
      {
         return mRegObserver;
      }

      @Override
      public void setRegistrationObserver(IRegistrationObserver regObserver) 
      {
         mRegObserver = regObserver;
      }

      @Override
      public ISettings getSettings() 
      {
         return mSettings;
      }

      @Override
      public void Post(Runnable r) 
      {
         LoginController.this.mHandler.post(r);
      }

      @Override
      public boolean isShuttingDown() 
      {
         return mShuttingDown;
      }

      @Override
      public void setShuttingDown(boolean shutDown) 
      {
         mShuttingDown = shutDown;
      }

      @Override
      public ISipStackManager getSipStackManager() 
      {
         return mSipStackManager;
      }

      @Override
      public void setSipStackManager(ISipStackManager sipStackMgr) 
      {
         mSipStackManager = sipStackMgr;
         
      }

   }

   @Override
   public void unregisterAllAccounts() 
   {
      Log.d(LOG_TAG, "unregisterAllAccounts");
      // Obtains the registration manager from the context on every call, so the call fails with a
      // null reference once shutDown has cleared the stack manager.
      IRegistrationManager regManager = mSMContext.getSipStackManager().getRegistrationManager();
      regManager.logoutAllActive();
   }
   
   @Override
   public void delete(String name) 
   {
      Log.d(LOG_TAG, "delete <" + name + ">");
      IRegistrationManager regManager = mSMContext.getSipStackManager().getRegistrationManager();
      regManager.delete(name);
   }

   
   @Override
   public int checkStatus(String name) 
   {
      Log.d(LOG_TAG, "checkStatus <" + name + ">");
      IRegistrationManager regManager = mSMContext.getSipStackManager().getRegistrationManager();
      return regManager.checkStatus(name);
   }
   
   @Override
   public void reInit()
   {
      Log.d(LOG_TAG, "reInit ");
      IRegistrationManager regManager = mSMContext.getSipStackManager().getRegistrationManager();
      regManager.reInitialize();
   }

   // ILoginCtrlEvents
   @Override
   public ILoginCtrlEvents getEvents() 
   {
      return this;
   }

   @Override
   public void onStartCtrl(com.lanvino.common.controller.IController controller, Context context)
   {
   }

   @Override
   public void onReadyCtrl()
   {
   }

   @Override
   public void onDestroyCtrl()
   {
      try
      {
         // Errors from shutDown are logged here instead of propagating out of the destroy
         // callback.
         shutDown();
      } catch (Throwable e)
      {
         Log.e(LOG_TAG, "shutDown failed", e);
      }
   }

   @Override
   public void shutDown() throws Throwable 
   {
      Log.d(LOG_TAG, "shutdown()");
      // The shutting-down flag is set first, so it is already true while the stack is being
      // destroyed.
      mSMContext.setShuttingDown(true);
      destroyAll();
      // Observers are told only after the stack is gone; if destroyAll throws, this notification
      // is skipped.
      fireLoginShutdown();
   }

   // INetworkCtrlObserver
   @Override
   public void onDataConnected(EConnType conType) {
      Log.d(LOG_TAG, "onDataConnected " + conType.ordinal());
   }

   @Override
   public void onDataDisconnected() {
      Log.d(LOG_TAG, "onDataDisconnected ");
   }


   public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) 
   {
   }

   @Override
   public void onAccountStatusChanged(IAccountReadOnly account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
      Log.d(LOG_TAG, "onAccountStatusChanged() " + account.getNickname() + " status " + newAccountStatus);
      fireAccountStatus(account, newAccountStatus, errorCode, errorMessage);
   }
   
  @Override
   public void onNetworkLoginStateChanged(INetLoginUIEvents.ENetworkLoginUIState newState, String msg) 
  {
      Log.d(LOG_TAG, "onNetworkLoginStateChanged " + newState + " " + msg);
   }
   
   /**
    * Wraps the status in an action and hands it to the base class's notifyObserver, which decides
    * when execute runs for each observer; the values are final so the anonymous class can capture
    * them.
    */
   void fireAccountStatus(final IAccountReadOnly account, final EAccountStatus newAccountStatus, final int errorCode, final String errorMessage)
   {    
      notifyObserver(
            new INotificationAction<ILoginCtrlObserver>() 
            { 
               @Override 
               public void execute(ILoginCtrlObserver a_observer) 
               {                  
                  a_observer.onAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);
               } 
            });
   }
   
   /*
    * ISettingsObserver
    */
   @Override
   public void onSettingsChanged(ISettings changedSettings, int changedSettingsFlags, String key, boolean restartRequired)
   {
      // Each group counts as changed only if all of its bits are set in changedSettingsFlags; a
      // match is only logged and triggers no restart or reconfiguration.
      if(((ISettings.EnumSettingsGroup.eSettingsGroupTransportEncrypt.getVal() & changedSettingsFlags) == ISettings.EnumSettingsGroup.eSettingsGroupTransportEncrypt.getVal()) ||
            ((ISettings.EnumSettingsGroup.eSettingsGroupMedia.getVal() & changedSettingsFlags) == ISettings.EnumSettingsGroup.eSettingsGroupMedia.getVal()))
      {
         Log.d(LOG_TAG, "Setttings Changed");
      }
   }

   /**
    * fires Login shutdown
    */
   public void fireLoginShutdown()
   {
      // Captured because inside the anonymous action, this refers to the action and not the
      // controller.
      final LoginController controller = this;
      notifyObserver(
            new INotificationAction<ILoginCtrlObserver>()
            {
               @Override
               public void execute(ILoginCtrlObserver a_observer)
               {
                  a_observer.onRCShuttingDown(controller);
               }
            });
      
   }

   @Override
   public void accountDisabled(IAccountReadOnly account)
   {
      Log.d(LOG_TAG, "unregister <" + account.getNickname() + ">");
      IRegistrationManager regManager = mSMContext.getSipStackManager().getRegistrationManager();
      regManager.logoutAccount(account.getNickname());
   }

   @Override
   public void accountEnabled(IAccountReadOnly account)
   {
      Log.d(LOG_TAG, "accountEnabled <" + account.getNickname() + ">");

      ILicenseCtrlActions licenceCtrl = mController.getLicenseCtrl().getEvents();

      // Unless the base licence is held, or the build check in Utils passes together with the
      // second licence type, the account is not logged in; instead it is disabled in the UI and an
      // urgent message is shown.
      if(!licenceCtrl.isLicensed(ELicenseType.eBaseLicense) && !(Utils.isMetaswitch() && licenceCtrl.isLicensed(ELicenseType.eMetaswitchLicense)) )
      {
         // not licensed: disable the account and notify the user
         INetLoginUIEvents accountsUiCtrl = mController.getUIController().getNetLoginUICBase().getUICtrlEvents();
         
         // Either UI controller may be null; that step is then skipped, but the login is still
         // withheld.
         if(accountsUiCtrl != null)
            accountsUiCtrl.disableAccount(account);
         
         INotificationsUiController stBarUic = mController.getUIController().getStatusBarUICBase().getUICtrlEvents();
         if(stBarUic != null)
         {
            StatusMessage statMsg = new StatusMessage();
            statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
            statMsg.Title = LocalString.getStr(R.string.tLicenseErrorTitle);
            statMsg.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPass);
            stBarUic.sendNewMsg(statMsg);
         }
      }
      else
      {
         IRegistrationManager regManager = mSMContext.getSipStackManager().getRegistrationManager();
         // A negative result means the login request failed; it is only logged and no status event
         // is fired from here.
         int activationResult = regManager.loginAccount(account);
         if(activationResult < 0)
         {
            Log.e(LOG_TAG, "register request failed " + activationResult);   
         }
      }
   }

   /**
    * Builds the same notification as fireAccountStatus.
    */
   void fireOnAccountStatusChanged(final IAccountReadOnly account, final EAccountStatus newAccountStatus, final int errorCode, final String errorMessage)
   {        
      notifyObserver(
            new INotificationAction<ILoginCtrlObserver>() 
            { 
               @Override 
               public void execute(ILoginCtrlObserver a_observer) 
               {                  
                  a_observer.onAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);
               } 
            });
   }

   @Override
   public void onPrimaryAccountChanged(IAccountReadOnly newPrimaryAccount)
   {
      Log.d(LOG_TAG, "onPrimaryAccountChanged() " + (newPrimaryAccount != null ? newPrimaryAccount.getNickname() : null));
      // A null primary account is ignored; otherwise its current status is re-announced with code
      // -1 and empty text, because there is no error to report.
      if(newPrimaryAccount != null)
         fireAccountStatus(newPrimaryAccount, newPrimaryAccount.getAccountStatus(),-1,"");
   }
   
}
