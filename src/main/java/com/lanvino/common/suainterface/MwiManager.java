/*
 * Turns message-waiting notifications from the native SIP layer into voicemail counts for
 * observers. The native side calls OnMwi with an account id, nickname, content type and body text.
 * OnMwi packs the id, body and nickname into a Message and posts it to mMwiHandler, so parsing and
 * notification happen later, on the thread whose Looper the handler was bound to. The handler
 * recognises three body formats: "Voice-Message:" and "Voicemail:" lines carrying new/saved
 * counts, and a bare "Messages-Waiting:" yes/no line. It fills a VoiceMail and passes it to every
 * attached IMwiObserver through the shared observable delegate. A body in none of these formats
 * notifies no one. The constructor registers the instance with the native layer, so the instance
 * must exist before native callbacks can reach it.
 */
package com.lanvino.common.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

/**
 * {@link MwiManager}
 *
 * Handles MwiEvent notification from SUA
 * Updates the voicemail message counts for the accounts
 */
public class MwiManager  implements IObservable<IMwiObserver>
{
    private static final String LOG_TAG = "MwiManager";
    /**
     * Lazily created by getInstance and cleared by destroy; a later getInstance builds a fresh
     * instance, which registers itself with the native layer again.
     */
    private static MwiManager mInstance = null;
    /**
     * Holds the attached observers; attach, detach and notify all delegate to it.
     */
    private SyncObservableDelegate<IMwiObserver> m_observableAdapter = new SyncObservableDelegate<IMwiObserver>();
    
    // mwi messages for the UI
    
    private final static int MSG_MWI = 1;
    
    
    /**
     * Created with the no-argument Handler constructor, it is bound to the Looper of the thread
     * that constructs the MwiManager, and every message is handled on that thread.
     */
    private Handler mMwiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_MWI: {
                    Log.i(LOG_TAG, "Handle MSG_MWI message");
                    // OnMwi puts the account id in arg1 and the raw body in obj; arg2 is always 0
                    // and unused here.
                    int mwiAccountCode  = msg.arg1;
                    String mwiBody = (String) msg.obj;
                    // Check for certain text lines in the mwi body to obtain
                    // the voice message counts
                    VoiceMail vm = new VoiceMail();
                    // Stays empty for both count formats; only the Messages-Waiting format fills
                    // it.
                    String mwiWaitingMsg = "";

                    // Retrieve the nick name stored in the bundle
                    Bundle bdl = msg.getData();
                    String nickname = new String("");
                    if(bdl != null)
                    {
                        nickname = bdl.getString("nickname");
                    }
                    
                    // A header found anywhere in the body, including at its start, selects this
                    // format.
                    int voiceLineOffset = mwiBody.indexOf("Voice-Message:");
                    if(voiceLineOffset >= 0)
                    {
                        // 14 is the length of "Voice-Message:", so the new count is read from the
                        // character just after the colon.
                        int voiceCountStartNew = voiceLineOffset+14;
                        int voiceCountStartOld = 0;
                        int voiceCountEndNew = 0;
                        int voiceCountEndSaved = 0;
                        boolean isNumericValue = true;
                        
                        int voiceInteger = 0;
                        int savedInteger = 0;
                        
                        // The first "/" after the header ends the new count; the saved count runs
                        // from just past it to the next "(".
                        voiceCountEndNew = mwiBody.indexOf("/",voiceCountStartNew);
                        
                        // Need to check for the savedMessageCount
                        voiceCountStartOld = voiceCountEndNew+1;
                         
                        voiceCountEndSaved = mwiBody.indexOf("(", voiceCountStartOld);
                           

                        // For "Voice-Message: 3/8 (0/0)": start 14, "/" at 16, so " 3" trims to 3;
                        // saved runs 17 to the "(" at 19, so "8 " trims to 8. If no "/" follows
                        // the header, indexOf returns -1 and the new count stays 0.
                        if(voiceCountEndNew > voiceCountStartNew)
                        {
                            String voiceCount = mwiBody.substring(voiceCountStartNew, voiceCountEndNew);
                            voiceCount = voiceCount.trim();
                            Log.d(LOG_TAG, "Voice message count " + voiceCount);
                            // A non-numeric count is logged and leaves the value at 0; the
                            // notification is still sent.
                            try
                            {
                                voiceInteger = Integer.parseInt(voiceCount);
                            }
                            catch(Exception e)
                            {
                                Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                            }
                        }
         
                        // Guards against an empty or reversed range, for example when "(" follows
                        // "/" at once, in which case the saved count stays 0.
                        if (voiceCountEndSaved > voiceCountStartOld)
                        {
                            String savedCount = mwiBody.substring(voiceCountStartOld, voiceCountEndSaved);

                            savedCount = savedCount.trim();
                            Log.d(LOG_TAG, "Saved message count " + savedCount);
                            try
                            {
                                savedInteger = Integer.parseInt(savedCount);
                            }
                            catch(Exception e)
                            {
                                Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                            }
                        }

                        vm.setAccountID(mwiAccountCode);
                        vm.setAccountNickname(nickname);
                        // Marks the counts as real numbers, as opposed to the yes/no form below.
                        vm.setIsNumericValue(isNumericValue);
                        vm.setMwiWaitingMsg(mwiWaitingMsg);
                        vm.setNewMessageCount(voiceInteger);
                        vm.setSavedMessageCount(savedInteger);
                        
                        // Every body that contains this header produces exactly one notification,
                        // even when both counts failed to parse.
                        fireOnMwiChange(vm);

                    }
                    // Alternate format with a voicemail line, for example
                    // Voicemail: vmSystemType, 1/9 (7)
                    else
                    {
                        voiceLineOffset = mwiBody.indexOf("Voicemail:");
                        if(voiceLineOffset >= 0)
                        {
                            // 10 is the length of "Voicemail:". The new count is the text between
                            // the colon (or the last comma after it) and "/", and the saved count
                            // is the text between "/" and "(". Text that is not a plain number
                            // leaves 0.
                            int voiceCountStartNew = voiceLineOffset+10;
                            int voiceCountStartOld = 0;
                            int voiceCountEndNew = 0;
                            int voiceCountEndSaved = 0;
                            boolean isNumericValue = true;
                            
                            int voiceInteger = 0;
                            int savedInteger = 0;
                            
                            // The same "/" and "(" slicing as the Voice-Message branch, measured
                            // from the end of "Voicemail:".
                            voiceCountEndNew = mwiBody.indexOf("/",voiceCountStartNew);
                            
                            // Need to check for the savedMessageCount
                            voiceCountStartOld = voiceCountEndNew+1;
                              
                            voiceCountEndSaved = mwiBody.indexOf("(", voiceCountStartOld);
                            

                            if(voiceCountEndNew > voiceCountStartNew)
                            {
                                String voiceCount = mwiBody.substring(voiceCountStartNew, voiceCountEndNew);
                                // Keeps only the text after the last comma, so for the example "
                                // vmSystemType, 1" the count becomes "1"; with no comma,
                                // lastIndexOf gives -1 and the whole trimmed slice is parsed.
                                voiceCount = voiceCount.substring(voiceCount.lastIndexOf(',') + 1).trim();
                                Log.d(LOG_TAG, "Voice message count " + voiceCount);
                                try
                                {
                                    voiceInteger = Integer.parseInt(voiceCount);
                                }
                                catch(Exception e)
                                {
                                    Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                                }
                            }
  
                            if (voiceCountEndSaved > voiceCountStartOld)
                            {
                                // For the example, the saved slice between "/" and "(" is "9 ",
                                // which trims to 9.
                                String savedCount = mwiBody.substring(voiceCountStartOld, voiceCountEndSaved);

                                savedCount = savedCount.trim();
                                Log.d(LOG_TAG, "Voice message count " + savedCount);
                                try
                                {
                                    savedInteger = Integer.parseInt(savedCount);
                                }
                                catch(Exception e)
                                {
                                    Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                                }
                            }

                            vm.setAccountID(mwiAccountCode);
                            vm.setAccountNickname(nickname);
                            vm.setIsNumericValue(isNumericValue);
                            vm.setMwiWaitingMsg(mwiWaitingMsg);
                            vm.setNewMessageCount(voiceInteger);
                            vm.setSavedMessageCount(savedInteger);
                            
                            // As in the first format, the notification is sent whether or not the
                            // counts parsed.
                            fireOnMwiChange(vm);

                        }
                        // Format with only a Messages-Waiting line
                        else
                        {
                            voiceLineOffset  = mwiBody.indexOf("Messages-Waiting:");
                            // Unlike the two count formats, this header must begin the body; a
                            // body where it appears later, or that has none of the three headers,
                            // fires no notification.
                            if(voiceLineOffset == 0)
                            {
                                int voiceInteger = 0;                       
                                // 17 is the length of "Messages-Waiting:". A longer body keeps
                                // only characters 17 to 20, so "Messages-Waiting: no\r\n..." gives
                                // " no\r", which trims to "no", and a yes value followed by more
                                // lines gives "yes".
                                if(mwiBody.length() > 21)
                                {
                                    mwiWaitingMsg = mwiBody.substring(17,21);
                                    mwiWaitingMsg = mwiWaitingMsg.trim();
                                }
                                // If the waiting message is false then body is 
                                // "Messages-Waiting: no"
                                else
                                {
                                    mwiWaitingMsg = mwiBody.substring(17);
                                    mwiWaitingMsg = mwiWaitingMsg.trim();
                                }
                                
                                // A yes or no answer, in any letter case, sets both counts to -1;
                                // any other word leaves them at 0.
                                if (mwiWaitingMsg.equalsIgnoreCase("Yes") || mwiWaitingMsg.equalsIgnoreCase("No"))
                                {
                                    voiceInteger = -1;
                                }
                                
                                // Tells observers that the counts are not numbers and that the
                                // answer is in the waiting-message text.
                                boolean isNumericValue = false;

                                vm.setAccountID(mwiAccountCode);
                                vm.setAccountNickname(nickname);
                                vm.setIsNumericValue(isNumericValue);
                                vm.setMwiWaitingMsg(mwiWaitingMsg);
                                vm.setNewMessageCount(voiceInteger);
                                // New and saved counts get the same value here, since this format
                                // carries no separate counts.
                                vm.setSavedMessageCount(voiceInteger);

                                fireOnMwiChange(vm);
                            }
                        }
                    }

                }
                break;
                
                // Only MSG_MWI is ever posted by OnMwi, so this branch just logs.
                default:
                    Log.e(LOG_TAG, "Unexpected message");
                break;
            }
        }
    };
    
    static {
        // Loads the native libraries when the class is initialised, before the constructor calls
        // setGlobalReference.
        Utils.loadCPLibraries();        
    }
    

    public MwiManager() {
        Log.i(LOG_TAG,"MwiManager Constructor");
        // Hands this instance to the native layer so its OnMwi callback can be invoked; without it
        // no notification arrives.
        setGlobalReference();
    }

    /**
     * @return Singleton instance of <code>MwiManager</code> 
     */
    public static MwiManager getInstance() {
        Log.i(LOG_TAG,"getInstance");
        // Creates the instance on first call; the check and assignment are not synchronised.
        if(mInstance == null) {
            mInstance = new MwiManager();
        }
        return mInstance;
    }
    

    /**
     * Drop the singleton instance of MwiManager
     */
    public static void destroy() {
        Log.i(LOG_TAG,"destroy");
        // Only drops the Java reference; no native call is made, so the native layer keeps
        // whatever reference setGlobalReference gave it.
        if (mInstance != null) {
            mInstance = null;
        }
    }
    
    /**
     * Set the Global reference of Java object MwiManager in the native layer
     * @return true: if Global reference of Java object was successful.
     */
    private native boolean setGlobalReference();
    
    /**
     * Callback function from c layer.
     * @param  aAccountId  the account the MWI status belongs to
     * @param  aDispName	the nickname of the account
     * @param  aContentType the content type (for example "application/simple-message-summary")
     * @param  aBody  MWI status body text(for example "Voice-Message: 3/8 (0/0)").
     */
    public void OnMwi(int aAccountId, String aDispName, String aContentType, String aBody) {
        // Runs on the native caller's thread; the work below only queues a message, so it returns
        // before any observer is notified.
        Log.i(LOG_TAG,"OnMwi() " + aDispName + " status: " + aContentType + " " + aBody);
        Bundle bdl = new Bundle();
        bdl.putString("nickname", aDispName);
        // obtainMessage reuses a pooled Message carrying MSG_MWI, the account id as arg1 and the
        // body as obj.
        Message msg = mMwiHandler.obtainMessage(MSG_MWI, aAccountId, 0, aBody); 
        // The nickname goes in the Bundle because arg1, arg2 and obj are already in use.
        msg.setData(bdl);
        // Messages are handled in the order they are posted, so notifications reach observers in
        // arrival order.
        mMwiHandler.sendMessage(msg);
        Log.i(LOG_TAG,"OnMwi - exit");
    }
    
    /**
     * Register an {@link IMwiObserver}.
     * @param a_observer : Mwi Observer object
     */
    @Override
    public void attachObserver(IMwiObserver a_observer) {
        Log.d(LOG_TAG,"attachObserver Mwi");
        m_observableAdapter.attachObserver(a_observer);
    }
    
    /**
     * Un-register an {@link IMwiObserver}.
     * @param a_observer : Mwi Observer object
     */
    @Override
    public void detachObserver(IMwiObserver a_observer) {
        Log.d(LOG_TAG,"detachObserver Mwi");
        m_observableAdapter.detachObserver(a_observer);
    }
    
    /**
     * Use this method to notify multiple {@link IMwiObserver} objects.
     */
    @Override
    public void notifyObserver(INotificationAction<IMwiObserver> a_action) {
        m_observableAdapter.notifyObserver(a_action);
    }
    
    /**
     * Wraps the VoiceMail in an action that the delegate runs once for each attached observer; the
     * same VoiceMail object is passed to all of them.
     */
    void fireOnMwiChange(final VoiceMail voiceMail) {
        notifyObserver(new INotificationAction<IMwiObserver>() {
            @Override
            public void execute(IMwiObserver a_observer) {
                a_observer.onMwiChange(voiceMail);
            }
        });
    }
}
