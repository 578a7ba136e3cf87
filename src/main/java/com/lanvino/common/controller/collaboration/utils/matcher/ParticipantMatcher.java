package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.lanvino.common.controller.Controllers;

/**
 * This class matches participants to contacts and buddies and caches the results
 * (display name and photo).
 *
 */
public class ParticipantMatcher implements OnParticipantMatchedListener
{
    private static final String TAG = ParticipantMatcher.class.getSimpleName();
    
    private Context mContext;
    /**
     * Results are stored under the key of the match. cacheSize is the entry limit passed to
     * LruCache.
     */
    private LruCache<MatcherKey, ParticipantMatch> mCache;
    private OnParticipantMatchedListener mListener;
    private Handler mUiHandler;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    
    public ParticipantMatcher(int cacheSize, Context context)
    {
        mCache = new LruCache<MatcherKey, ParticipantMatch>(cacheSize);
        mContext = context;
        // Binds to the looper of the constructing thread, so match results are delivered on that
        // thread.
        mUiHandler = new Handler();
        
        // A single worker thread runs the tasks one at a time, in posting order.
        mWorkerThread = new HandlerThread(TAG + "_Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }
    
    public ParticipantMatch getMatchedInfo(MatcherKey key)
    {
        ParticipantMatch match = null;
        if (mCache == null)
        {
            match = null;
        }
        else if ((match = mCache.get(key)) == null)
        {
            // No entry for the full key, so try a key holding only sipNumber, then one holding
            // only xmppJid. A match cached under either part is found for a key that has both.
            if (key.sipNumber != null)
            {
                MatcherKey k = new MatcherKey();
                k.sipNumber = key.sipNumber;
                match = mCache.get(k);
            }
            
            if (match == null && key.xmppJid != null)
            {
                MatcherKey k = new MatcherKey();
                k.xmppJid = key.xmppJid;
                match = mCache.get(k);
            }
        }
        
        return match;
    }
    
    /**
     * Issues a participant matching operation which will be processed in a worker thread.
     * The resulting ParticipantMatch is cached and can be read with getMatchedInfo().
     * If not found, the resulting ParticipantMatch will contain only the
     * provided key and display name in its state.
     * @param key the key used to search the buddy/contact. 
     * @param fallbackDisplayName the name that will be used in ParticipantMatch if the buddy/contact
     *                            name are not found.
     * @return true if this key is accepted, false if not and is being ignored
     */
    public boolean loadParticipantInfo(MatcherKey key, String fallbackDisplayName)
    {
        // setListener() must be called before this. Without a listener, or once the controllers
        // are destroyed, the call is ignored and returns false.
        if (Controllers.isDestroyed() || mListener == null)
        {
            Log.w(TAG, "Cannot do buddy matching, listener needs to be set prior to this call");
            return false;
        }
        
        if (mUiHandler == null || mWorkerHandler == null || mWorkerThread == null || mWorkerThread.isInterrupted())
        {
            throw new RuntimeException("Cannot load participant info after #finish() has been called");
        }
        
        // At least one of sipNumber or xmppJid is needed to search.
        if ((key.sipNumber == null && key.xmppJid == null))
        {
            return false; //ignore, no keys specified
        }
        ParticipantMatcherTask task = new ParticipantMatcherTask(key, mContext, mUiHandler, this, fallbackDisplayName);
        Log.d(TAG, "Starting worker for participant " + fallbackDisplayName);
        mWorkerHandler.post(task);
        
        return true;
    }
    
    /**
     * Runs on the handler thread given to the task. The match is cached before the listener is
     * told, so the listener can read it through getMatchedInfo().
     */
    @Override
    public void onParticipantMatched(ParticipantMatch match)
    {
        Log.d(TAG, "Matched " + match.key + " to " + match);
        if (mCache != null)
        {
            mCache.put(match.key, match);
        }
        if (mListener != null)
        {
            mListener.onParticipantMatched(match);
        }
    }
    
    public void setListener(OnParticipantMatchedListener listener)
    {
        mListener = listener;
    }
    
    /** Quits the worker thread; tasks posted after this are dropped. */
    public void finish()
    {
        mWorkerThread.quit();
    }
}
