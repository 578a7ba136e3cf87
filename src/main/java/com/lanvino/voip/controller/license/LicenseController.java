/*
 * Keeps the licensing state for each license type, answers whether a feature is licensed, and
 * schedules repeated checks of each license against a license server. The constructor reloads each
 * ELicenseType from ISettings and arms one timer per type. When a timer fires, refreshLicense
 * builds a LicenseRequest and passes it to an asynchronous LicenseHelper, whose result comes back
 * through onLicenseValidationFinished. That callback updates the type's state, computes the next
 * check time with sCalcTimeOfNextLicenseCheck, re-arms the timer and persists the state; it
 * notifies observers only for checks started by validateLicense. The mutable license data lives on
 * the ELicenseType constants themselves, so every method here reads and writes that shared enum
 * state rather than fields of this class.
 */
package com.lanvino.voip.controller.license;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.license.aml.AmlLicenseContoller;
import com.lanvino.voip.controller.license.aml.IAmlLicenceObserver;
import com.lanvino.voip.controller.license.xml.element.ClientLicense;
import com.lanvino.voip.controller.license.xml.element.Hardware;
import com.lanvino.voip.controller.license.xml.element.LicenseRequest;
import com.lanvino.voip.controller.license.xml.element.MachineInformation;
import com.lanvino.voip.controller.network.INetworkCtrlEvents;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.common.util.ITimeout;
import com.lanvino.voip.util.TimeoutHandler;

import java.util.Random;

/**
 * The controller serves as its own actions interface (getEvents returns this), as the timeout
 * target of its TimeoutHandler, as the listener for validation results and as an observer of the
 * network controller.
 */
public class LicenseController extends RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> implements ILicenseCtrlActions,
        ILicenseValidatorListener, ITimeout, IAmlLicenceObserver, INetworkCtrlObserver {

    private Context mContext;
    private ISettings mSettings;
    /**
     * Timers are keyed by the ELicenseType given to restartTimer, and that same object is what
     * onTimeout expects back, which is why onTimeout casts its argument to ELicenseType.
     */
    private TimeoutHandler mTimeoutHandler;
    /**
     * A single validator instance is shared by every LicenseHelper that refreshLicense creates.
     */
    private ILicenseValidator mLicenseValidator = new LicenseValidator(); 
    /**
     * Replaced on every refreshLicense call, so cancelValidation can only reach the helper of the
     * most recent request.
     */
    private LicenseHelper mLicenseHelper;
    /**
     * Copied into every request by fillFixedLicenseRequestFields; it stays empty until
     * setUserPortionAor is called.
     */
    private String mUserPortionAor = new String(""); //default to empty
    /**
     * Created only when the app base license type is eAndroidMarket; the two places that
     * dereference it, the eAndroidMarket case of isLicensed and onDataConnected, check the same
     * condition first.
     */
    private AmlLicenseContoller amlLicenseContoller = null;
    /**
     * Set by validateLicense and cleared at the end of every onLicenseValidationFinished, so only
     * the completion that follows a user-entered key notifies observers; timer-driven checks run
     * with it false.
     */
    private boolean mbLicenseRequestInitializedFromUI = false;
	private RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> mNetworkCtrl;
	/**
	 * Last connection type seen from the network controller, with eNone meaning no data
	 * connection; onDataConnected compares against it to detect the step from offline to online.
	 */
	private EConnType mConnType;
    
	// Logging tag for license-related messages
	static final String lcn = "lcn"; 
	
    public LicenseController(Context context, ISettings settings, RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> aNetworkCtrl) {
        mContext = context;
        mSettings = settings;
        mTimeoutHandler = new TimeoutHandler(this);
        
        LocalString.getStr(R.string.commLogDateFormat);
        
        if ( LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket )
        {
        	// Built before the network observer is attached, because onDataConnected may
        	// dereference it as soon as this controller is attached.
        	amlLicenseContoller = new AmlLicenseContoller(mContext, this);
        }
        mNetworkCtrl = aNetworkCtrl;
        // Attaches first and then reads the current status, so that mConnType starts in step with
        // the network controller instead of waiting for the first callback.
        mNetworkCtrl.getObservable().attachObserver(this);
        mConnType = mNetworkCtrl.getEvents().getConnectionStatus();
        // Restore saved license settings, and depending on the saved settings, setup timer as appropriate:
        // restart it, if the license is not in the "not licensed" state, otherwise do not restart the timeout
        // for the next verification.
        final long nowInSec = System.currentTimeMillis() / 1000;
        EBaseLicenseType curBaseLicenseType = LicenseUtil.getAppBaseLicenseType();
      // Trial builds skip restoring and scheduling entirely, since isLicensed returns true for
      // every type under eTrial.
      if ( curBaseLicenseType != EBaseLicenseType.eTrial ) {
        for (ELicenseType eLicenseType : ELicenseType.values()) {
            // Loads the persisted state into the enum constant before its state is inspected;
            // eBaseLicense and eMetaswitchLicense load from the same stored slot.
            restoreLicData(eLicenseType);
            // A type restored as eNotLicensed gets no timer, so it is checked again only when
            // validateLicense is called for it.
            if (eLicenseType.getCurrentLicenseState() != ELicenseState.eNotLicensed) {
                // only restart timer in case if license is not in "not licensed" state
                final long time = sCalcTimeOfNextLicenseCheck(
                        eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful(),
                        eLicenseType.getTimeOfLastLicCheck(),
                        nowInSec,
                        eLicenseType.getExpireTime(),
                        eLicenseType.getInitialCheckDelay(),
                        eLicenseType.getCheckIntervalRangePercent(),
                        eLicenseType.getMinimumCheckIntervalInSec());
                Log.d(lcn, "sCalcTimeOfNextLicCheck(), offsetsAreFromTimeOfLastCheck :" +
                         "bPrevLicCheckWasSuccess=" + eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful() + "; " +
                        "timeOfLastLicCheckOffset=" + (eLicenseType.getTimeOfLastLicCheck() - eLicenseType.getTimeOfLastLicCheck()) + "; " +
                        "nowOffset=" + (nowInSec - eLicenseType.getTimeOfLastLicCheck()) + "; " +
                        "expireTimeOffset=" + (eLicenseType.getExpireTime() - eLicenseType.getTimeOfLastLicCheck()) + "; " +
                        "initialCheckDelaySeconds=" + eLicenseType.getInitialCheckDelay() + "; " +
                        "checkIntervalRangePercent=" + eLicenseType.getCheckIntervalRangePercent() + "; " +
                        "minCheckIntervalSeconds=" + eLicenseType.getMinimumCheckIntervalInSec() + " *** " +
                        "retValOffset=" + (time - eLicenseType.getTimeOfLastLicCheck()));
                // A zero result means the persisted parameters were invalid, so no timer is armed.
                // Any other result is never earlier than nowInSec, so delayInSec is never
                // negative. For example, a license that expired while the app was not running
                // yields time == nowInSec, a delay of 0, which is then raised to 1 s.
                if( 0 != time) {
                    long delayInSec = time - nowInSec;
                    if(0 == delayInSec) {
                        delayInSec = 1; // avoid a zero delay; verify the license one second from now
                    }
                    mTimeoutHandler.restartTimer(eLicenseType, delayInSec * 1000);
                }
            }
        }
      } 
    }
    @Override
    public boolean isLicensed(ELicenseType eLicenseType) {
       
        EBaseLicenseType curBaseLicenseType = LicenseUtil.getAppBaseLicenseType();
        boolean isLicensed = false;
        
        switch( curBaseLicenseType ) {
        case eCounterpath:
            Log.d(curBaseLicenseType.getLicenseTypeString() + " version, licensed = " + eLicenseType.getCurrentLicenseState().isLicensed());
            isLicensed = eLicenseType.getCurrentLicenseState().isLicensed();
            break;

        case eTrial:
            // Every license type counts as licensed, whatever its stored state.
            isLicensed = true;
            break;

        case eProvisioningServer:
            if(Utils.isMetaswitch()){
                // Only G729 takes the inner break; all other types fall through to the generic
                // state check below.
                if (eLicenseType == ELicenseType.eG729License) {
                    // Metaswitch: G729 follows the state of the base license
                    Log.d(curBaseLicenseType.getLicenseTypeString() + " version, licensed = " + ELicenseType.eBaseLicense.getCurrentLicenseState().isLicensed() + " (Metaswitch override)");
                    isLicensed = ELicenseType.eBaseLicense.getCurrentLicenseState().isLicensed();
                    break;
                }
            }

            Log.d(curBaseLicenseType.getLicenseTypeString() + " version, licensed = " + eLicenseType.getCurrentLicenseState().isLicensed());
            isLicensed = eLicenseType.getCurrentLicenseState().isLicensed();
            break;

        case eAndroidMarket:
            // For this base type the base license answer comes from the market licence controller,
            // not from the enum's stored state.
            if (eLicenseType == ELicenseType.eBaseLicense) {
                Log.d(curBaseLicenseType.getLicenseTypeString() + " version, licensed = " + amlLicenseContoller.isLicensed(eLicenseType));
                isLicensed = amlLicenseContoller.isLicensed(eLicenseType);
            } else if(eLicenseType == ELicenseType.eG729License){
                if (Utils.isCallmela() || Utils.isConnPortal())
                {
                	// Callmela/ConnPortal builds treat the G729 codec as licensed
                    Log.d(curBaseLicenseType.getLicenseTypeString() + " g729 codec, licensed = " + "true (Callmela/Metaswitch build override)");
                    isLicensed = true;
                } else {
                    Log.d(curBaseLicenseType.getLicenseTypeString() + " g729 codec, licensed = " +  eLicenseType.getCurrentLicenseState().isLicensed());
                    isLicensed = eLicenseType.getCurrentLicenseState().isLicensed();
                }
            } else {
                Log.d(curBaseLicenseType.getLicenseTypeString() + " version, licensed = " + eLicenseType.getCurrentLicenseState().isLicensed());
                isLicensed = eLicenseType.getCurrentLicenseState().isLicensed();
            }
            break;

        default:
            Log.e("Invalid base license type!");
            break;
        } 
        return isLicensed;
    }
    @Override
    public void setUserPortionAor(String userPortionAor) {
        mUserPortionAor = userPortionAor;
    }
    /**
     * Builds and dispatches exactly one request; it is reached from onTimeout for scheduled checks
     * and from validateLicense for user-entered keys.
     */
    private void refreshLicense(ELicenseType eLicenseType) { 

        if(Utils.isMetaswitch()){
            //for Metaswitch always refresh the Metaswitch license
            eLicenseType = ELicenseType.eMetaswitchLicense;
        }
        Log.d(lcn, "LicenseController::refreshLicense() called, eLicenseType="+eLicenseType+" ; threadId="+Thread.currentThread().getId());
        
        // The params object carries the license type, the request and an optional ready-made
        // response to the helper.
        LicenseRequestParams licenseRequestParams = new LicenseRequestParams();
        licenseRequestParams.mLicenseType = eLicenseType;
        LicenseRequest licenseRequest = licenseRequestParams.mLicenseRequest;

        // a non-null response signals an error found while filling the request
        LicenseResponse licenseResponse = fillFixedLicenseRequestFields(licenseRequest,eLicenseType);
        // Stored even when null; a non-null value carries eDeviceIdIsEmpty and the license type, a
        // status that onLicenseValidationFinished treats as a failed check.
        licenseRequestParams.mLicenseResponse = licenseResponse;

        // Brand, client time and key are set even when the fill step stopped early because the
        // device id was empty.
        licenseRequest.setBrand(eLicenseType.getBrand());
        final long nowInSec = System.currentTimeMillis() / 1000;
        licenseRequest.setClientTime(nowInSec);
        licenseRequest.setKey(eLicenseType.getEnteredKey());
        // Recorded before the request is sent, so later intervals are measured from the send time
        // rather than from when the response arrives, and a check that fails still counts as the
        // last check.
        eLicenseType.setTimeOfLastLicCheck(nowInSec);
        // This controller is passed as the listener, so the helper's result is delivered to
        // onLicenseValidationFinished.
        mLicenseHelper = new LicenseHelper(mLicenseValidator, this);
        mLicenseHelper.execute(licenseRequestParams);
    }
    @Override
    public void validateLicense(ELicenseType eLicenseType, String enteredKey) {
        // Setting the flag before the request is dispatched ensures that the completion of this
        // request is reported to observers.
        mbLicenseRequestInitializedFromUI = true;
        // The key has to be on the enum before refreshLicense runs, because the request reads it
        // through getEnteredKey; storeLicData later persists it, so scheduled checks reuse it.
        eLicenseType.setEnteredKey(enteredKey);
        refreshLicense( eLicenseType );
    }
    
    @Override
    public void onLicenseValidationFinished(LicenseResponse licenseResponse) {
        // The log text is assembled first, with safe defaults for a null response, so that the
        // null case can still be logged before the early return below.
        String logStr1 = "licenseResponse==null";
        String logStr2 = "";
        
        if( licenseResponse != null ){
            logStr1 = "licenseResponse!=null; " + 
            "licenseType==" + licenseResponse.getLicenseType() + "; " + 
            "internalStatus==" + licenseResponse.getInternalStatus() + "; " +
            "httpResponseCode==" + licenseResponse.getHttpResponseCode() + "; " +
            "clientLicense" + (licenseResponse.getClientLicense() != null ? "!=null" : "==null");
            
            com.lanvino.voip.controller.license.xml.element.Error error = licenseResponse.getError();
            if (error != null) {
                logStr2 = "; errorCode==" + licenseResponse.getError().getErrorCode() + "; " +
                        "errorText==" + licenseResponse.getError().getText();                
            } else {
                logStr2 = "; error==null";
            }
        }
            
        Log.d(lcn, "LicenseController::onLicenseValidationFinished() : " + logStr1 + logStr2 + "; threadId==" + Thread.currentThread().getId());
        
        // A null response changes no state, arms no timer and persists nothing, and the flag is
        // cleared here too, so a request started from the UI gets no notification in this case.
        if (licenseResponse == null) {
            Log.e(lcn, "onLicenseValidationFinished() : licenseResponse == null ; this should not happened; #10");
            mbLicenseRequestInitializedFromUI = false;
            return;
        }
       
        // whether the timer for the next license check has to be restarted
        boolean bCalculateNewLicenseRefreshTime = false;
        
        // The type acted on is the one named in the response, not one remembered from the request.
        ELicenseType eLicenseType = licenseResponse.getLicenseType();
        switch (licenseResponse.getInternalStatus()) {
            case eInternalOk:
                final ClientLicense clientLicense = licenseResponse.getClientLicense();
                // With an eInternalOk status, the HTTP code selects the branch: 200 is a completed
                // check, 400 is a rejection explained by an error code, and anything else is
                // treated as a failed check.
                if (licenseResponse.getHttpResponseCode() == 200) { 
                     if( clientLicense != null ) {
                         // 200: license is verified for the request, and the license XML is processed and stored
                         eLicenseType.extractDataFromClientLicense( clientLicense );
                         eLicenseType.updateCurrentLicenseState( true );
                         
                         Log.d(lcn, "#20");
                     } else {
                         // 200 without a client license is an unexpected combination
                         Log.e(lcn, "unexpected case: internalStatus==eInternalOk && httpResponseCode==200 && clientLicense!=null, #30"); 
                         eLicenseType.updateCurrentLicenseState( false );
                     }
                    bCalculateNewLicenseRefreshTime = true;
                } else if (licenseResponse.getHttpResponseCode() == 400) {
                     // 400: the server rejected the request; handling depends on the returned error code
                     switch (licenseResponse.getError().getErrorCode()) {
                        // Each listed code counts as a failed check followed by rescheduling; only
                        // 1205 is handled differently below.
                        case 1000: 
                        case 1100: 
                        case 1200: 
                        case 1201: 
                        case 1202: 
                        case 1203: 
                        case 1204: 
                        case 1206:
                        case 1207:
                        case 1208:
                        case 1209:
                        case 1210:
                        case 1211:
                            eLicenseType.updateCurrentLicenseState( false );
                            bCalculateNewLicenseRefreshTime = true;

                            Log.d(lcn, "responseErrorCode=="+licenseResponse.getError().getErrorCode()+"; #40");
                            break;
                            
                        case 1205:
                            // set license state directly to "eNotLicensed" and don't restart the timer
                            eLicenseType.setCurrentLicenseState( ELicenseState.eNotLicensed );
                            
                            Log.d(lcn, "responseErrorCode=="+licenseResponse.getError().getErrorCode() + "#50");
                            break;
                            
                        // Unknown codes are handled like the listed ones, so new server codes
                        // still lead to a retry.
                        default:
                            Log.e(lcn, "unexpected error code in licenseResponse, errorCode="+licenseResponse.getError().getErrorCode()+", #60");
                            eLicenseType.updateCurrentLicenseState( false );
                            bCalculateNewLicenseRefreshTime = true;
                            break;
                    }
                } else {
                    // unexpected combination of eInternalStatus and http status code
                    eLicenseType.updateCurrentLicenseState( false );
                    bCalculateNewLicenseRefreshTime = true;
                    
                    Log.e(lcn, "not expected, #70");
                } 
                
                break;
                
            // All of these internal failures are handled the same way: a failed check, followed by
            // rescheduling.
            case eExceptionEncountered:
            case eTimeoutOccured:
            case eCertificationPathValidationFailed:
            case eReferenceValidationFailed:
            case eSignatureValidationFailed:
            case eNullResponse:
                // license validation sequence failed; treated as a failed check
                Log.w(lcn, "internalStatus="+licenseResponse.getInternalStatus()+", #80");
                eLicenseType.updateCurrentLicenseState( false );
                bCalculateNewLicenseRefreshTime = true;
                
                break;
                
            case eDeviceIdIsEmpty:
                // device id could not be obtained; treated as a failed check
                Log.w(lcn, "internalStatus="+licenseResponse.getInternalStatus()+", #90");
                eLicenseType.updateCurrentLicenseState( false );
                bCalculateNewLicenseRefreshTime = true;
                
                break;

            default:
                Log.e(lcn, "unexpected value, eInternalStatus="+licenseResponse.getInternalStatus()+", #200");

                eLicenseType.updateCurrentLicenseState( false );
                bCalculateNewLicenseRefreshTime = true;
                break;
        }
        
        
        final long nowInSec = System.currentTimeMillis() / 1000;
        // Rescheduling is also skipped whenever the resulting state is eNotLicensed, whichever
        // branch produced it, in line with the constructor's rule for restored states.
        if( bCalculateNewLicenseRefreshTime && (eLicenseType.getCurrentLicenseState() != ELicenseState.eNotLicensed) ) {
            long timeInSec = sCalcTimeOfNextLicenseCheck(
                                eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful(),
                                eLicenseType.getTimeOfLastLicCheck(),
                                nowInSec,
                                eLicenseType.getExpireTime(),
                                eLicenseType.getInitialCheckDelay(),
                                eLicenseType.getCheckIntervalRangePercent(),
                                eLicenseType.getMinimumCheckIntervalInSec());
            // Fixed extra margin added to every delay computed in this method, so that the timer
            // never fires at exactly the computed second.
            final int errorFixTimeMilliseconds = 200;
            
            Log.d(lcn, "sCalcTimeOfNextLicCheck():" + 
                    "bPrevLicCheckWasSuccess=" + eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful() + "; " +
                    "timeOfLastLicCheckOffset=" + (eLicenseType.getTimeOfLastLicCheck() - eLicenseType.getTimeOfLastLicCheck()) + "; " +
                    "nowOffset=" + (nowInSec - eLicenseType.getTimeOfLastLicCheck()) + "; " +
                    "expireTimeOffset=" + (eLicenseType.getExpireTime() - eLicenseType.getTimeOfLastLicCheck()) + "; " +
                    "initialCheckDelaySeconds=" + eLicenseType.getInitialCheckDelay() + "; " +
                    "checkIntervalRangePercent=" + eLicenseType.getCheckIntervalRangePercent() + "; " +
                    "minCheckIntervalSeconds=" + eLicenseType.getMinimumCheckIntervalInSec() + " *** " +
                    "retValOffset=" + (timeInSec - eLicenseType.getTimeOfLastLicCheck()));
            if( 0 != timeInSec ) {
                // For example, timeInSec equal to nowInSec gives a 200 ms delay, and a timeInSec
                // 90 s ahead gives 90200 ms.
                final long delayInMiliSec = ((timeInSec - nowInSec) * 1000) + errorFixTimeMilliseconds; // small extra delay so the timer doesn't fire exactly at "now"
                mTimeoutHandler.restartTimer(eLicenseType, delayInMiliSec);
            }
        }
        
        // Persisted on every path past the null check, including 1205, so that the next start
        // restores the same state and timing.
        storeLicData(eLicenseType);
        
        if( mbLicenseRequestInitializedFromUI ) {
            String errorText = null;
            if( licenseResponse.getError() != null && licenseResponse.getError().getText() != null ) {
                errorText = licenseResponse.getError().getText();
            }
            // For an empty device id, the description of the internal status takes precedence over
            // any error text.
            if( LicenseServer.EInternalStatus.eDeviceIdIsEmpty == licenseResponse.getInternalStatus() ) {
                errorText = licenseResponse.getInternalStatus().getStatusCodeDescription();
            }
            // The result sent to observers is the updated state of the enum, not the raw server
            // outcome.
            fireOnRequestedLicenseVerified1(eLicenseType, eLicenseType.getCurrentLicenseState().isLicensed(), errorText);
        }
        // Cleared on every path that reaches this point, so a later timer-driven completion does
        // not notify observers.
        mbLicenseRequestInitializedFromUI = false;
    }
    @Override
    public void cancelValidation( ELicenseType eLicenseType ) {
        mLicenseHelper.cancel(true);
    }
    @Override
    public void onTimeout(Object eLicenseTypeObj) {
        Log.d(lcn, "onTimeout");
        ELicenseType eLicenseType = (ELicenseType) eLicenseTypeObj;
        refreshLicense( eLicenseType );
        
    }
    

    /**
     * saves information about the license state into the license settings
     */
    private void storeLicData(ELicenseType eLicenseType) {
        if(Utils.isMetaswitch()){
            //for Metaswitch always store the Metaswitch license
            eLicenseType = ELicenseType.eMetaswitchLicense;
        }
        Log.e("*##*","storeLicData() : eLicenseType="+eLicenseType+"; eLicenseType.getExpireTime()="+eLicenseType.getExpireTime());
        
        ISettings.LicenseSettings licenseSettings = new ISettings.LicenseSettings();
        mSettings.readLicenseSettings( licenseSettings );
      
        switch (eLicenseType) {
            case eBaseLicense:
            case eMetaswitchLicense:
                // The state is stored as its ordinal, so the declaration order of the
                // ELicenseState constants is part of the persisted format.
                licenseSettings.mBaseLicenseState = eLicenseType.getCurrentLicenseState().ordinal();
                licenseSettings.mBaseTimeOfLastLicenseCheck = eLicenseType.getTimeOfLastLicCheck();
                licenseSettings.mBaseInitialCheckDelaySeconds = eLicenseType.getInitialCheckDelay();
                licenseSettings.mBaseMinimumCheckIntervalSeconds = eLicenseType.getMinimumCheckIntervalInSec();
                licenseSettings.mBaseCheckIntervalRangePercent = eLicenseType.getCheckIntervalRangePercent();
                licenseSettings.mBaseExpireTime = eLicenseType.getExpireTime();
                licenseSettings.mBaseEnteredKey = eLicenseType.getEnteredKey();
                break;

            case eG729License:
                licenseSettings.mG729LicenseState = eLicenseType.getCurrentLicenseState().ordinal();
                licenseSettings.mG729TimeOfLastLicenseCheck = eLicenseType.getTimeOfLastLicCheck();
                licenseSettings.mG729InitialCheckDelaySeconds = eLicenseType.getInitialCheckDelay();
                licenseSettings.mG729MinimumCheckIntervalSeconds = eLicenseType.getMinimumCheckIntervalInSec();
                licenseSettings.mG729CheckIntervalRangePercent = eLicenseType.getCheckIntervalRangePercent();
                licenseSettings.mG729ExpireTime = eLicenseType.getExpireTime();
                licenseSettings.mG729EnteredKey = eLicenseType.getEnteredKey();
                break;
                
            // For any other type nothing is written, and the previously stored settings stay as
            // they are.
            default:
                Log.e(lcn, "Unexpected type of LicenseType specified, eLicenseType="+eLicenseType);
                return;
            }
        
        mSettings.writeLicenseSettings( licenseSettings );
    }
    
    /**
     * Mirror of storeLicData using the same slot mapping; it is called once per ELicenseType from
     * the constructor before any timer is armed.
     */
    private void restoreLicData(ELicenseType eLicenseType) {
        ISettings.LicenseSettings licenseSettings = new ISettings.LicenseSettings();
        mSettings.readLicenseSettings(licenseSettings);

        switch (eLicenseType) {
            case eBaseLicense:
            case eMetaswitchLicense:
                // ELicenseState.fromInt turns the ordinal written by storeLicData back into a
                // state.
                eLicenseType.setCurrentLicenseState( ELicenseState.fromInt( licenseSettings.mBaseLicenseState ) );
                eLicenseType.setTimeOfLastLicCheck( licenseSettings.mBaseTimeOfLastLicenseCheck );
                eLicenseType.setInitialCheckDelay(licenseSettings.mBaseInitialCheckDelaySeconds);
                eLicenseType.setMinimumCheckInterval(licenseSettings.mBaseMinimumCheckIntervalSeconds);
                eLicenseType.setCheckIntervalRangePercent(licenseSettings.mBaseCheckIntervalRangePercent);
                eLicenseType.setExpireTime(licenseSettings.mBaseExpireTime);
                eLicenseType.setEnteredKey( licenseSettings.mBaseEnteredKey );
                break;

            case eG729License:
                eLicenseType.setCurrentLicenseState( ELicenseState.fromInt( licenseSettings.mG729LicenseState ) );
                eLicenseType.setTimeOfLastLicCheck( licenseSettings.mG729TimeOfLastLicenseCheck );
                eLicenseType.setInitialCheckDelay(licenseSettings.mG729InitialCheckDelaySeconds);
                eLicenseType.setMinimumCheckInterval(licenseSettings.mG729MinimumCheckIntervalSeconds);
                eLicenseType.setCheckIntervalRangePercent(licenseSettings.mG729CheckIntervalRangePercent);
                eLicenseType.setExpireTime(licenseSettings.mG729ExpireTime);
                eLicenseType.setEnteredKey( licenseSettings.mG729EnteredKey );
                break;
                
            // Any other type keeps its current in-memory values.
            default:
                Log.e(lcn, "Unexpected type of ELicenseType specified, eLicenseType="+eLicenseType);
                break;
        }
    }
    
    @Override 
    public ILicenseCtrlActions getEvents() {
        return this;
    }
    

    @Override
    public void shutDown() throws Throwable {
        mTimeoutHandler.cancelAllTimers();
    }

    @Override
    public void onStartCtrl(com.lanvino.common.controller.IController controller, Context context) {
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
        // Same teardown as shutDown, so that no scheduled check starts after the controller is
        // destroyed.
        mTimeoutHandler.cancelAllTimers();
    }

    /**
     * The parameters are final because the anonymous action captures them; the action is handed to
     * notifyObserver from RCtrlBase, which supplies the observer.
     */
    void fireOnRequestedLicenseVerified1(final ELicenseType eLicenseType, final boolean bApproved, final String reasonIfNotApproved) {
        notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
            public void execute(ILicenseCtrlObserver a_observer) {
                a_observer.onRequestedLicenseVerified1(eLicenseType, bApproved, reasonIfNotApproved);
            }
        });
    }
    
    /**
     * Sent when a deny callback arrives; see onDontAllow.
     */
    void fireOnRequestedLicenseNotAllowed() {
        notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
            public void execute(ILicenseCtrlObserver a_observer) {
                a_observer.onLicenseNotAllowed();
            }
        });
    }
     
    /**
     * Sets the request fields that do not depend on the moment of the check. It returns null on
     * success, or a ready-made failure response when the device id is empty; in that case the
     * machine hash, machine information, machine name, AOR and version are left unset.
     */
    private LicenseResponse fillFixedLicenseRequestFields(LicenseRequest licenseRequest,ELicenseType eLicenseType) {

        licenseRequest.setCertificateId( 2 );
        
        licenseRequest.setInstanceKey("");
        licenseRequest.setLanguage("en-US");
        licenseRequest.setLicenseMode("StandAlone");
        
        //get UDID for ANDROID
        String id = Utils.getDeviceId();
        // TextUtils.isEmpty covers both a null id and an empty one.
        if (TextUtils.isEmpty(id)){
            LicenseResponse licenseResponse = new LicenseResponse();
            licenseResponse.setInternalStatus( LicenseServer.EInternalStatus.eDeviceIdIsEmpty );
            licenseResponse.setLicenseType(eLicenseType);
            return licenseResponse;
        }
        //compute HASH of UDID and use it as Machine Hash
        String hash = LicenseUtil.digestMessageAndEncode(id);
        licenseRequest.setMachineHash(hash);

        licenseRequest.setMachineInformation(new MachineInformation()
        .setHarddiskPnpId("")
        .setHarddiskSn(hash)
        .setHardware(new Hardware())
        .setMacAddress(hash)
        .setMotherboard(""));
        //real UDID goes to Machine Name
        licenseRequest.setMachineName(id);
        // Uses the value present at the time the request is built.
        licenseRequest.setUserPortionAor( mUserPortionAor );
        // Fixed protocol version of the request format.
        licenseRequest.setVersion(3);
        
        return null;
    }

    /**
     * Returns a random value between valBegin and valEnd; returns valBegin if both are equal.
     */
    
    static Random smRandom = new Random(System.currentTimeMillis());
    /**
     * Works for either argument order because of Math.abs. nextLong() % range lies strictly
     * between -range and range, so half of (sum + r) falls between the two bounds. For example,
     * 100 and 200 give sum 300 and r in -99..99, so the result is 100..199. Equal bounds return
     * early, which also avoids a modulo by zero.
     */
    static long sRandomBetween(long valBegin, long valEnd) {
        if (valBegin == valEnd) {
            return valBegin;
        }
        // With adjacent bounds such as 100 and 101 the range is 1, r is always 0, and the result
        // is 201/2 = 100.
        return (valBegin+valEnd + (smRandom.nextLong() % (Math.abs(valBegin-valEnd))) ) / 2;
    }

    /**
     * Function for calculating time of next license check, based on some current parameters of the license state.
     * Decisions on the time of the next check depend on the following values:
     *     bPrevLicCheckWasSuccess
     *     timeOfLastLicCheck
     *     now
     *     expireTime
     *     initialCheckDelaySeconds
     *     checkIntervalRangePercent
     *     minCheckIntervalSeconds
     * Return values:
     * 0 is returned when the parameters are invalid (checkIntervalRangePercent outside [0; 100], or a negative
     * initialCheckDelaySeconds or minCheckIntervalSeconds); no timer should be set in this case.
     * In all remaining cases the calculated time is returned; if it is less than 'now', 'now' value
     * (time of function call) is returned instead.
     */
    
    static long sCalcTimeOfNextLicenseCheck(
            boolean bPreviusLicenseCheckWasSuccessful,
            long timeOfLastLicenseCheck,
            long now,
            long expireTime,
            long initialCheckDelaySeconds, 
            long checkIntervalRangePercent,
            long minimumCheckIntervalSeconds) {
        // Stays 0 only when the parameter check fails; every other path returns a positive time
        // that is not earlier than now.
        long retVal = 0;

        if( checkIntervalRangePercent >= 0 && checkIntervalRangePercent <= 100 && initialCheckDelaySeconds >= 0 && minimumCheckIntervalSeconds >= 0 ) {
            
            // Example: last check 1000, expire 11000, min interval 600, now 12000 gives 1600,
            // which the clamp raises to 12000, so the check runs right away.
            if (now > expireTime) {
                // license already expired, so only "minimum check interval" matters for the next check
                retVal = timeOfLastLicenseCheck + minimumCheckIntervalSeconds;
                
                Log.d(lcn, "sCalcTimeOfNextLicenseCheck() returned from #10, retVal="+(retVal > now ? retVal : now)+"; retValOffset="+((retVal > now ? retVal : now) - timeOfLastLicenseCheck));
                
                retVal =  retVal > now ? retVal : now;
                return retVal;
            } else {
                // "initial check delay" has to be taken into account, as well as "minimum check interval"
                final long intervalLastLicCheckAndExpire = expireTime - timeOfLastLicenseCheck;
                // Example: last check 1000 and expire 11000 give an interval of 10000, and 20
                // percent of it is 2000, so nowShiftedToExpire below is 9000.
                final long percentSpreadOfAnExpireTimeInSeconds = (long) ((double)checkIntervalRangePercent/100 *
                                                    intervalLastLicCheckAndExpire);
                // The latest point of the random window: a percent of 0 makes it expireTime, and
                // 100 makes it timeOfLastLicenseCheck.
                final long nowShiftedToExpire = expireTime - percentSpreadOfAnExpireTimeInSeconds;
                
                if( bPreviusLicenseCheckWasSuccessful  ) {
                     
                    // The initial delay would pass the expiry, so the minimum interval is used as
                    // the lower bound instead.
                    if (timeOfLastLicenseCheck + initialCheckDelaySeconds > expireTime) {
                        Log.d(lcn, "error: inconsistent data in license server response: "+
                                "timeOfLastLicenseCheck="+timeOfLastLicenseCheck+
                                "; initialCheckDelaySeconds="+initialCheckDelaySeconds+
                                " ; expireTime="+expireTime);
                        
                        retVal = sRandomBetween(timeOfLastLicenseCheck + minimumCheckIntervalSeconds, nowShiftedToExpire);
                        Log.d(lcn, "sCalcTimeOfNextLicenseCheck() returned from #20, retVal="+(retVal > now ? retVal : now)+"; retValOffset="+((retVal > now ? retVal : now) - timeOfLastLicenseCheck));
                        
                        retVal =  retVal > now ? retVal : now;
                        return retVal;
                    } else {
                        // If the initial delay already reaches past the window end, that delay is
                        // used as it is. Example: delay 8500 gives 9500 > 9000, so the result is
                        // exactly 9500.
                        if (timeOfLastLicenseCheck + initialCheckDelaySeconds > nowShiftedToExpire) {
                            
                            retVal = timeOfLastLicenseCheck + initialCheckDelaySeconds;
                            Log.d(lcn, "sCalcTimeOfNextLicenseCheck() returned from #30, retVal="+(retVal > now ? retVal : now)+"; retValOffset="+((retVal > now ? retVal : now) - timeOfLastLicenseCheck));
                            
                        } else {
                            // Example: delay 3600 gives a random time between 4600 and 9000,
                            // spreading the checks across the window instead of clustering them.
                            retVal = sRandomBetween(timeOfLastLicenseCheck + initialCheckDelaySeconds, nowShiftedToExpire);
                            Log.d(lcn, "sCalcTimeOfNextLicenseCheck() returned from #40, retVal="+(retVal > now ? retVal : now)+"; retValOffset="+((retVal > now ? retVal : now) - timeOfLastLicenseCheck));
                        }
                        
                        retVal = retVal > now ? retVal : now;
                        return retVal;
                    }
                } else {
                    // previous check was not successful, so only "minimum check interval" has to be taken into account
                    
                    if (now + minimumCheckIntervalSeconds > expireTime) {
                        // set the new license check time to the expire time
                        
                        Log.d(lcn, "sCalcTimeOfNextLicenseCheck() returned from #50, retVal="+expireTime);
                        
                        // Here now <= expireTime holds, so expireTime is never earlier than now
                        // and needs no clamp.
                        return expireTime;
                    } else {
                        // Same window logic as the successful case, with the minimum interval as
                        // the lower bound. Example: 1000 + 600 = 1600 <= 9000, so the time is
                        // random between 1600 and 9000.
                        if (timeOfLastLicenseCheck + minimumCheckIntervalSeconds > nowShiftedToExpire) {
                            
                            retVal = timeOfLastLicenseCheck + minimumCheckIntervalSeconds;
                            Log.d(lcn, "sCalcTimeOfNextLicenseCheck() returned from #60, retVal="+(retVal > now ? retVal : now)+"; retValOffset="+((retVal > now ? retVal : now) - timeOfLastLicenseCheck));
                            
                        } else {
                            retVal = sRandomBetween(timeOfLastLicenseCheck + minimumCheckIntervalSeconds, nowShiftedToExpire);
                            Log.d(lcn, "sCalcTimeOfNextLicenseCheck() returned from #70, retVal="+(retVal > now ? retVal : now)+"; retValOffset="+((retVal > now ? retVal : now) - timeOfLastLicenseCheck));
                        }
                        
                        retVal = retVal > now ? retVal : now;
                        return retVal;
                    }
                }                
            }
        } else {
            // A percent outside 0..100 or a negative delay or interval ends here, and the method
            // returns 0, which both callers read as "arm no timer".
            Log.e(lcn, "unexpected conditions: bPreviusLicenseCheckWasSuccessful="+bPreviusLicenseCheckWasSuccessful+"; " +
                    "timeOfLastLicenseCheck="+timeOfLastLicenseCheck+"; " +
                    "now="+now+"; " +
                    "expireTime="+expireTime+"; " +
                    "initialCheckDelaySeconds="+initialCheckDelaySeconds+"; " +
                    "checkIntervalRangePercent="+checkIntervalRangePercent+"; " +
                    "minimumCheckIntervalSeconds="+minimumCheckIntervalSeconds);
        }
        
        return retVal;
    }
    @Override
    public void onAllow() {
		
	}
    @Override
    public void onDontAllow() {
		// Reported to observers as "license not allowed"; the license states here are left
		// unchanged.
		fireOnRequestedLicenseNotAllowed();		
	}
	/**
	 * Left empty; nothing in this controller depends on the shutdown of the other controller.
	 */
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		
	}
	@Override
	public void onDataConnected(EConnType aConnType) {
	       // Only the market base type has a licence controller to refresh.
	       if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)
	        {
	        	// A refresh happens only on the step from no connection to a connection, and only
	        	// while the base license is not yet licensed; switching between two connected
	        	// types does not trigger one.
	        	if ((mConnType == EConnType.eNone) && (aConnType != EConnType.eNone) && !amlLicenseContoller.isLicensed(ELicenseType.eBaseLicense))
	        		amlLicenseContoller.Refresh();
	        }
	        // Updated for every base type, so that the next transition is detected correctly.
	        mConnType = aConnType;
		
	}
	@Override
	public void onDataDisconnected() {
		// Recording eNone lets the next onDataConnected treat itself as a reconnection.
		mConnType = EConnType.eNone;
		
	}

}
