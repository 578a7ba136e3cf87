/*
 * Turns message-waiting notifications into message counts for observers. OnMwi packs the account
 * id, nickname and body into a Message and posts it to mMwiHandler, so parsing and observer calls
 * run on the thread whose Looper the handler was bound to when the instance was built. The handler
 * reads the count from a Voice-Message or Voicemail line, or falls back to the Messages-Waiting
 * flag. fireOnMwiChange then passes account id, nickname and count to the observers through the
 * SyncObservableDelegate. The constructor registers the instance with the native library through
 * setGlobalReference.
 */
package com.lanvino.voip.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvino.voip.observers.IMwiObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

public class MwiManager implements IObservable<IMwiObserver>
{
    private static final String LOG_TAG = "MwiManager";

    /**
     * Shared instance made by getInstance and cleared by destroy; neither method synchronizes on
     * it.
     */
    private static MwiManager mInstance = null;

    /**
     * A load failure is logged and rethrown, so class initialization fails and no MwiManager can
     * be built.
     */
    static
    {
        try
        {
            System.loadLibrary("nativelib");

        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "Failed to load native library");
            throw new RuntimeException(e);
        }
    }

    public MwiManager()
    {
        com.lanvino.common.util.Log.i(LOG_TAG, "MwiManager Constructor");
        // Field initializers run before the constructor body, so mMwiHandler and
        // m_observableAdapter already exist when the native side gets this instance.
        setGlobalReference();
    }

    public static MwiManager getInstance()
    {
        com.lanvino.common.util.Log.i(LOG_TAG, "getInstance");
        // The first call builds the instance and with it mMwiHandler through Handler(), which
        // throws on a thread without a Looper; the calling thread's Looper later runs all MWI
        // parsing and observer callbacks.
        if (mInstance == null)
        {
            mInstance = new MwiManager();
        }
        return mInstance;
    }

    public static void destroy()
    {
        com.lanvino.common.util.Log.i(LOG_TAG, "destroy");
        if(mInstance != null)
        {
            // Only drops the static reference; the next getInstance builds a new instance and
            // calls setGlobalReference again.
            mInstance = null;
        }
    }

    public void OnMwi(int accountId, String nickname, String contentType, String body)
    {
        com.lanvino.common.util.Log.i(LOG_TAG, "OnMwi() " + nickname + " status: " + contentType + " " + body);
        Bundle bdl = new Bundle();
        bdl.putString("nickname", nickname);
        // arg1 carries the account id and obj the raw body, arg2 is unused, and the nickname
        // travels in the data Bundle; contentType is only logged.
        Message msg = mMwiHandler.obtainMessage(MSG_MWI, accountId, 0, body);
        msg.setData(bdl);
        mMwiHandler.sendMessage(msg);

        com.lanvino.common.util.Log.i(LOG_TAG, "OnMwi - exit");

    }
    /**
     * The only code mMwiHandler handles; any other what value is logged as unexpected.
     */
    private static final int MSG_MWI = 1;
    private Handler mMwiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_MWI:

                    com.lanvino.common.util.Log.i(LOG_TAG, "Handle MSG_MWI message");
                    int mwiAccountCode = msg.arg1;
                    String mwiBody = (String) msg.obj;
                    Bundle bdl = msg.getData();
                    String nickname = new String("");
                    if (bdl != null)
                    {
                        nickname = bdl.getString("nickname");
                    }

                    // "Voice-Message:" is 14 characters long, so the count starts right after it
                    // and ends at the next "/". Example: "Messages-Waiting: Yes\r\nVoice-Message:
                    // 2/7 (0/0)" gives offset 23, start 37, "/" at 39 and count "2". A match at
                    // offset 0 is taken too.
                    int voiceLineOffset = mwiBody.indexOf("Voice-Message:");
                    // Once this tag is found the case ends here, even if no count could be read,
                    // so a Voicemail or Messages-Waiting line in the same body is not consulted.
                    if (voiceLineOffset >= 0)
                    {
                        int voiceCountStart = voiceLineOffset + 14;
                        int voiceCountEnd = mwiBody.indexOf("/", voiceCountStart);
                        // A missing '/' gives -1 and an empty count gives end equal to start; both
                        // skip the notification.
                        if (voiceCountEnd > voiceCountStart)
                        {
                            String voiceCount = mwiBody.substring(voiceCountStart, voiceCountEnd);
                            voiceCount = voiceCount.trim();
                            com.lanvino.common.util.Log.d(LOG_TAG, "Voice message count " + voiceCount);
                            try
                            {
                                // Text that is not an integer throws NumberFormatException, which
                                // is logged, and no observer is notified.
                                int voiceInteger = Integer.parseInt(voiceCount);
                                fireOnMwiChange(mwiAccountCode, nickname, voiceInteger);
                            }
                            catch (Exception ex)
                            {
                                com.lanvino.common.util.Log.e(LOG_TAG, "mwi exception " + ex.getMessage());
                            }
                        }

                        break;
                    }

                    // "Voicemail:" is 10 characters long, and only the text after the last comma
                    // before the '/' is kept: "Voicemail: 0,3/5" gives " 0,3", the comma at index
                    // 2 leaves "3", count 3. With no comma, lastIndexOf returns -1 and the whole
                    // piece is used.
                    voiceLineOffset = mwiBody.indexOf("Voicemail:");
                    if (voiceLineOffset >= 0)
                    {
                        int voiceCountStart = voiceLineOffset + 10;
                        int voiceCountEnd = mwiBody.indexOf("/", voiceCountStart);
                        if (voiceCountEnd > voiceCountStart)
                        {
                            String voiceCount = mwiBody.substring(voiceCountStart, voiceCountEnd);
                            voiceCount = voiceCount.substring(voiceCount.lastIndexOf(',') + 1).trim();
                            com.lanvino.common.util.Log.d(LOG_TAG, "Voice message count " + voiceCount);
                            try
                            {
                                int voiceInteger = Integer.parseInt(voiceCount);
                                fireOnMwiChange(mwiAccountCode, nickname, voiceInteger);
                            }
                            catch (Exception ex)
                            {
                                com.lanvino.common.util.Log.e(LOG_TAG, "mwi exception " + ex.getMessage());
                            }
                        }

                        break;
                    }
                    else if (mwiBody.indexOf("Messages-Waiting:") == 0)
                    {
                        //Match format like
                        //Account=sip:12345@domain.example\r\n     
                        //Messages-Waiting: Yes\r\n
                        //Messages-Waiting: No\r\n
                        //Voice-Message: 0/7 (0/0)\r\n
                        //Fax-Message: 1/2 (0/0)\r\n
                        int voiceInteger = 0;
                        // This is reached only when neither count tag matched. "Messages-Waiting:"
                        // is 17 characters long, and the rest of that line must read "Yes" (ignoring
                        // case and surrounding whitespace) to report -1: messages waiting, count
                        // unknown. Any other text reports 0.
                        String waitingValue = mwiBody.substring(17);
                        // Cutting at '\n' leaves the CR of a CR LF ending, which trim then strips,
                        // so " Yes" plus CR LF compares equal to "Yes".
                        int waitingLineEnd = waitingValue.indexOf('\n');
                        if (waitingLineEnd >= 0)
                        {
                            waitingValue = waitingValue.substring(0, waitingLineEnd);
                        }
                        if (waitingValue.trim().equalsIgnoreCase("Yes"))
                        {
                            voiceInteger = -1;
                        }
                        // Fires in both cases, so a No flag reports 0.
                        fireOnMwiChange(mwiAccountCode, nickname, voiceInteger);

                        break;
                    }
                    // Bodies with none of the three formats, or with Messages-Waiting not at
                    // offset 0, end here with no notification.
                    break;

                default:
                    com.lanvino.common.util.Log.e(LOG_TAG, "Unexpected message");
                    break;
            }
        }
    };


    /**
     * Assign global reference for the event callback class. The native class
     * will hold a reference to the callback class.
     */
    private native boolean setGlobalReference();

    private SyncObservableDelegate<IMwiObserver> m_observableAdapter = new SyncObservableDelegate<IMwiObserver>();

    @Override
    public void attachObserver(IMwiObserver a_observer)
    {
        com.lanvino.common.util.Log.d(LOG_TAG,"attachObserver Mwi");
        m_observableAdapter.attachObserver(a_observer);
    }

    @Override
    public void detachObserver(IMwiObserver a_observer)
    {
        com.lanvino.common.util.Log.d(LOG_TAG,"detachObserver Mwi");
        m_observableAdapter.detachObserver(a_observer);
    }

    @Override
    public void notifyObserver(INotificationAction<IMwiObserver> a_action)
    {
        m_observableAdapter.notifyObserver(a_action);
    }

    /**
     * Each call wraps the three values in an action that calls onMwiChange on the observer the
     * delegate hands it; the count is the parsed number, -1 for waiting with count unknown, or 0.
     */
    void fireOnMwiChange(final int accountId, final String nickname, final int messageCount)
    {
        notifyObserver(new INotificationAction<IMwiObserver>() {

            @Override
            public void execute(IMwiObserver a_observer) {
                a_observer.onMwiChange(accountId, nickname, messageCount);

            }
        });
    }

}
