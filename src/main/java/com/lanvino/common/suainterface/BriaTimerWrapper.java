/*
 * Runs numbered timers for two kinds of client as a singleton broadcast receiver: native entries,
 * which end in RegistrationManager.firePJTimer, and Java entries, which end by sending a stored
 * Message to its Handler. Native intervals of one second or more, and every Java entry, are set as
 * wakeup alarms whose broadcasts come back to onReceive; native intervals under a second run on a
 * thread that sleeps instead. Each firing runs on a new thread that holds the wake lock from its
 * construction until it finishes. The pending lists, changed under the instance lock, are the
 * record of what may still fire: cancelling removes an entry, and a job fires only if it can
 * remove its entry first. The static methods create the instance on first use.
 */
package com.lanvino.common.suainterface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BriaTimerWrapper extends BroadcastReceiver {

    private final static String EXTRA_TIMER_SCHEME = "timer";

    private final static String TIMER_ACTION = "com.Bria.CPUTimer";
    private final static String EXTRA_TIMER_ENTRY = "entry";
    private final static String EXTRA_TIMER_ENTRY_FOR_JAVA = "entryjava";
    private final static String EXTRA_TIMER_TOKEN = "token";
    private final static String LOG_TAG = "BriaTimerWrapper";

    private boolean mServiceRegistered = false;
    /**
     * Random per instance and put into every timer intent; onReceive ignores intents that lack it
     * or carry another value.
     */
    private final long mTimerToken = new SecureRandom().nextLong();
    /**
     * Native entries still pending, whether held by an alarm or by a sleeping thread; a job fires
     * only if it can remove its entry from here.
     */
    private final List<Integer> mScheduleEntries = new ArrayList<Integer>();
    /**
     * Sleeping threads for native intervals under a second, keyed by entry, so a reschedule or
     * cancel can interrupt them.
     */
    private Hashtable<Integer, TimerJob> mImmediateJobs = new Hashtable<Integer, TimerJob>();
    /**
     * Index-aligned with the two lists below: position i holds the entry, Handler and Message of
     * one Java timer, so all three must be added and removed together.
     */
    private final List<Integer> mScheduleJavaEntries = new ArrayList<Integer>();
    private final List<Handler> mScheduleJavaHandlers = new ArrayList<Handler>();
    private final List<Message> mScheduleJavaMessages = new ArrayList<Message>();

    private AlarmManager mAlarmManager;
    private BriaWakeLock mWakeLock;

    private Context mService;

    ///////////////////////////// Singleton code //////////////////////////////
    private static BriaTimerWrapper mInstance;
    /**
     * Guards creation of the singleton; instance state is guarded by the instance's own monitor.
     */
    private static final Object mInstanceLock = new Object();

    private BriaTimerWrapper(Context ctxt) {
        setContext(ctxt);
    }

    /**
     * On a new context, quit first unregisters and cancels alarms under the old one, then the
     * alarm manager and wake lock are rebuilt. The receiver is registered whenever it is not, so
     * calling this with the same context after destroy registers it again.
     */
    private synchronized void setContext(Context ctxt)
    {
        if (mService != ctxt)
        {
            quit();
            mService = ctxt;
            mAlarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

            mWakeLock = new BriaWakeLock( (PowerManager)ctxt.getSystemService(Context.POWER_SERVICE) );
        }

        if (!mServiceRegistered)
        {
            final IntentFilter filter = new IntentFilter(TIMER_ACTION);
            filter.addDataScheme(EXTRA_TIMER_SCHEME);
            Log.d(LOG_TAG, "Register alarm expiry listener");
            mService.registerReceiver(this, filter);
            mServiceRegistered = true;
        }
    }

    private synchronized void quit()
    {
        Log.d(LOG_TAG, "Unregister alarm expiry listener");

        // The flag is cleared before unregistering so a failed unregister is not attempted a
        // second time.
        if (mServiceRegistered)
        {
            mServiceRegistered = false;
            try {
                mService.unregisterReceiver(this);
            }
            catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Failed unregistering alarm expiry listener", e);
            }
        }

        // Release held wake locks and cancel pending alarms
        if (mWakeLock != null) {
            mWakeLock.reset();
        }

        if (mAlarmManager != null)
        {
            // Alarms are cancelled through rebuilt PendingIntents, which match those used when
            // scheduling because action, URI and request code are the same.
            for (Integer entryId:mScheduleEntries) {
                mAlarmManager.cancel(getPendingIntentForTimer(entryId, false));
            }
            for (Integer entryId:mScheduleJavaEntries) {
                mAlarmManager.cancel(getPendingIntentForTimer(entryId, true));
            }
        }

        mScheduleEntries.clear();
        mScheduleJavaEntries.clear();
        mScheduleJavaHandlers.clear();
        mScheduleJavaMessages.clear();
    }

    ///////////////////////////// Implementation //////////////////////////////

    private PendingIntent getPendingIntentForTimer(int entryId, boolean forJava)
    {
        final Intent intent = new Intent(TIMER_ACTION);
        final String timerUri = EXTRA_TIMER_SCHEME + "://" + Integer.toString(entryId);
        intent.setData(Uri.parse(timerUri));

        intent.putExtra(EXTRA_TIMER_ENTRY, entryId);
        intent.putExtra(EXTRA_TIMER_TOKEN, mTimerToken);
        if (forJava) {
            intent.putExtra(EXTRA_TIMER_ENTRY_FOR_JAVA, entryId);
        }

        // FLAG_CANCEL_CURRENT cancels a matching existing PendingIntent and creates a new one
        // carrying these extras.
        return PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private synchronized int doSchedule(int entryId, int intervalMs)
    {
        int rtn = 0;
        // Rescheduling replaces: any alarm and record for this entry are dropped first.
        final PendingIntent pendingIntent = getPendingIntentForTimer(entryId, false);
        mAlarmManager.cancel(pendingIntent);
        // Integer.valueOf makes the list remove by value, not by index.
        mScheduleEntries.remove(Integer.valueOf(entryId));

        int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;

        // Example: 300 ms runs on a thread sleeping 300 ms; 5000 ms sets a wakeup alarm at
        // elapsedRealtime() + 5000. Returns 1 when scheduled, 0 only if the singleton is missing.
        if (intervalMs < 1000)
        {
            // Short intervals run on a sleeping thread instead of the alarm manager
            Log.d(LOG_TAG, "Schedule small interval=" + intervalMs + " entryId=" + entryId);
        	if(mInstance == null)
            {
    			Log.w(LOG_TAG, "Not initialized 1");
            }
            else
            {
            	// The record is added before the thread starts so the thread finds it when it
            	// wakes.
            	mScheduleEntries.add(Integer.valueOf(entryId));
            	mInstance.treatAlarm(entryId, intervalMs);
                rtn = 1;
            }
        }
        else {
            long firstTime = SystemClock.elapsedRealtime() + intervalMs;
            mAlarmManager.set(type, firstTime, pendingIntent);
            mScheduleEntries.add(Integer.valueOf(entryId));
            rtn = 1;
        }
        return rtn;
    }

    private synchronized int doScheduleForJava(int entryId, Handler handle, Message msg, long delayInMillis)
    {
        int rtn = 0;
        final PendingIntent pendingIntent = getPendingIntentForTimer(entryId, true);
        mAlarmManager.cancel(pendingIntent);

		// Linear search; each Integer is unboxed for the comparison.
		int pos = -1;
		for(int i=0 ; i < mScheduleJavaEntries.size(); i++)
		{
			if(mScheduleJavaEntries.get(i) == entryId)
			{
				pos = i;
				break;
			}
		}
		if(pos > -1)
		{
			mScheduleJavaEntries.remove(pos);
			mScheduleJavaHandlers.remove(pos);
			mScheduleJavaMessages.remove(pos);
		}

        int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        long firstTime = SystemClock.elapsedRealtime();
        // Delays below 10 ms are raised to 10: a delay of 0 fires at now + 10, a delay of 250 at
        // now + 250.
        if (delayInMillis < 10) {
        	firstTime += 10;
        }
        else{
        	firstTime += delayInMillis;
        }
        mAlarmManager.set(type, firstTime, pendingIntent);
        // A Java entry always goes through the alarm manager, whatever its delay, and the method
        // returns 1.
        mScheduleJavaEntries.add(Integer.valueOf(entryId));
        mScheduleJavaHandlers.add(handle);
        mScheduleJavaMessages.add(msg);
        rtn = 1;

        return rtn;
    }

    private synchronized int doCancel(final int entryId)
    {
        int rtn= 0;
        synchronized(this) {
            // Returns 0 for an entry not recorded. Removing the record is what stops a job that
            // has already woken from firing.
            if (mScheduleEntries.contains(entryId))
            {
                mAlarmManager.cancel(getPendingIntentForTimer(entryId, false));
                mScheduleEntries.remove(Integer.valueOf(entryId));
            }
            else {
                return rtn;
            }
        }

        // A thread still sleeping is marked cancelled and interrupted so it ends without firing.
        if (mImmediateJobs.containsKey(entryId))
        {
            TimerJob tj = mImmediateJobs.get(entryId);
            if (tj != null)
            {
                tj.mCancelled = true;
                tj.interrupt();
            }
        }
        return 1;
    }

    private synchronized int doCancelForJava(final int entryId)
    {
        // Returns 1 whether or not the entry was recorded.
        mAlarmManager.cancel(getPendingIntentForTimer(entryId, true));

		int pos = -1;
		for(int i=0 ; i < mScheduleJavaEntries.size(); i++)
		{
			if(mScheduleJavaEntries.get(i) == entryId)
			{
				pos = i;
				break;
			}
		}
		if(pos > -1)
		{
			mScheduleJavaEntries.remove(pos);
			mScheduleJavaHandlers.remove(pos);
			mScheduleJavaMessages.remove(pos);
		}

        return 1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case.
        if (TIMER_ACTION.equalsIgnoreCase(intent.getAction()))
        {
        	if (!intent.hasExtra(EXTRA_TIMER_TOKEN)
        			|| intent.getLongExtra(EXTRA_TIMER_TOKEN, 0L) != mTimerToken)
        	{
        		Log.w(LOG_TAG, "Ignoring unknown timer intent");
        		return;
        	}
        	if (mInstance == null)
        	{
        		Log.w(LOG_TAG, "Not initialized");
        	}
        	else
        	{
				// Missing extras read as -1; a Java extra of 0 or more takes the Java path,
				// otherwise the native entry runs with delay 0 and fires at once on a new thread.
				final int timerEntry = intent.getIntExtra(EXTRA_TIMER_ENTRY, -1);

				final int extraEntryForJava = intent.getIntExtra(EXTRA_TIMER_ENTRY_FOR_JAVA, -1);
				if (extraEntryForJava > -1) {
					mInstance.treatAlarmForJava(extraEntryForJava);
				}
				else
				{
					mInstance.treatAlarm(timerEntry, 0);
				}
        	}
        }
    }

    /**
     * Each call starts a new thread. With a delay, a previous sleeping job for the same entry is
     * cancelled and replaced; delay 0, as from onReceive, is not tracked in mImmediateJobs.
     */
    public void treatAlarm(int entry, int delay) {
    	if (RegistrationManager.IGNORE_BRIA_TIMERTASK) {
    		return;
    	}

        TimerJob t = new TimerJob(entry, delay);
    	if(delay > 0)
    	{
    		TimerJob old = mImmediateJobs.remove(entry);
    		if (old != null)
    		{
    			old.mCancelled = true;
    			old.interrupt();
    		}
    		mImmediateJobs.put(entry, t);
    	}
    	t.start();
    }

    public void treatAlarmForJava(int entry) {
        TimerJobForJava t = new TimerJobForJava(entry);
        t.start();
    }

    /* ----------------------------------------------- */
    /* Static API                                      */
    /* ----------------------------------------------- */

    public static void create(Context ctxt)
    {
        // Either builds the singleton or rebinds it to the given context.
        synchronized(mInstanceLock) {
            if (mInstance == null) {
                mInstance = new BriaTimerWrapper(ctxt);
            }
            else {
                mInstance.setContext(ctxt);
            }
        }
    }

    public static void destroy()
    {
        synchronized(mInstanceLock) {
            // The instance is kept after quit, so later calls reuse it without re-creating it, and
            // create registers it again.
            if (mInstance != null) {
                mInstance.quit();
            }
        }
    }

    /**
     * Creates the singleton on first use from Utils.getContext(); time is the interval in
     * milliseconds.
     */
    public static int schedule(int entryId, int time)
    {
        if (mInstance == null)
        {
            Log.d(LOG_TAG, "Timer NOT initialized yet (1). Create it");
            BriaTimerWrapper.create(Utils.getContext());
        }
    	return mInstance.doSchedule(entryId, time);
    }

    public static int cancel(int entryId)
    {
        if (mInstance == null)
        {
            Log.d(LOG_TAG, "Timer NOT initialized yet (2). Create it");
            BriaTimerWrapper.create(Utils.getContext());
        }
        return mInstance.doCancel(entryId);
    }

    public static int cancelADelayedMessage(int entry, Handler handler, int what, Object relatedObject)
    {
    	// The handler, what (message type) and relatedObject are not used here;
    	// the entry alone identifies the scheduled message.
        if (mInstance == null)
        {
            Log.d(LOG_TAG, "Timer NOT initialized yet (3). Create it");
            BriaTimerWrapper.create(Utils.getContext());
        }
        return mInstance.doCancelForJava(entry);
    }

    /**
     * Stores the handler and message until the alarm for entryId fires, then sends the message
     * from a worker thread.
     */
    public static int scheduleADelayedMessage(int entryId, Handler handler, Message msg, long delayInMillis)
    {
        if (mInstance == null)
        {
            Log.d(LOG_TAG, "Timer NOT initialized yet (3). Create it");
            BriaTimerWrapper.create(Utils.getContext());
        }
    	return mInstance.doScheduleForJava(entryId, handler, msg, delayInMillis);
    }

    /**
     * Runs one native timer: sleeps for the delay if there is one, then fires the entry if its
     * record still exists.
     */
    private class TimerJob extends Thread {

        private int mDelay = 0;
        public boolean mCancelled = false;
        private final int entryId;

        public TimerJob(int anEntry, int delay) {
            super("TimerJob");
            entryId = anEntry;
            mDelay = delay;
            // Taken on the scheduling thread before start, so the device stays awake from
            // scheduling until run ends; each path through run releases it.
            mWakeLock.acquire(this);
        }

        @Override
        public void run()
        {
        	if(mDelay > 0)
        	{
                try
                {
                    Thread.sleep(mDelay);
                }
                catch (Exception e)
                {
                    if (e instanceof InterruptedException)
                    {
                        // Interrupts come from doCancel or from treatAlarm replacing this job; the
                        // finally block below still runs after this return, removing the entry's
                        // mapping in mImmediateJobs.
                        mCancelled = true;
                        mWakeLock.release(this);
                        return;
                    }
                }
            	finally
        		{
            		mImmediateJobs.remove(entryId);
        		}
        	}

            if (mCancelled)
            {
                mWakeLock.release(this);
            }
            else
            {
                try
                {
                    boolean doFire = false;
                    // Checking and removing the record under the wrapper's lock makes each
                    // schedule fire at most once and lets an earlier cancel win; firePJTimer is
                    // then called outside the lock.
                    synchronized(BriaTimerWrapper.this)
                    {
                        if (mScheduleEntries.contains(entryId))
                        {
                            mScheduleEntries.remove(Integer.valueOf(entryId));
                            doFire = true;
                        }
                    }

                    if (doFire)
                    {
                        if (RegistrationManager.getInstance() != null)
                        {
                            RegistrationManager.getInstance().firePJTimer(entryId);
                        }
                    }
                    else {
                        Log.w(LOG_TAG, "Timertask not in record: " + entryId);
                    }

                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Processing timertask error: ", e);
                }
                finally {
                    mWakeLock.release(this);
                }
            }
        }
    }

    /**
     * Runs one Java timer: takes the entry's handler and message out of the aligned lists and
     * sends the message.
     */
    private class TimerJobForJava extends Thread {

        private final int entryId;

        public TimerJobForJava(int anEntry) {
            super("TimerJobForJava");
            entryId = anEntry;
            mWakeLock.acquire(this);
        }

        @Override
        public void run()
        {
            boolean doFire = false;

			Handler handler = null;
			Message msg = null;
            try
            {
                synchronized(BriaTimerWrapper.this)
                {
					// Removing all three at one index under the lock keeps the lists aligned and
					// stops the message from being sent twice.
					int pos = -1;
					for(int i=0 ; i < mScheduleJavaEntries.size(); i++)
					{
						if(mScheduleJavaEntries.get(i) == entryId)
						{
							pos = i;
							break;
						}
					}
					if(pos > -1)
					{
						mScheduleJavaEntries.remove(pos);
						handler = mScheduleJavaHandlers.remove(pos);
						msg = mScheduleJavaMessages.remove(pos);
						doFire = true;
					}
                }

				if(doFire && handler != null && msg != null)
				{
					handler.sendMessage(msg);
				}
				else {
					Log.w(LOG_TAG, "Timertask not in record: " + entryId);
				}
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Processing timertask error: ", e);
            }
            finally {
				if(doFire && handler != null && msg != null)
				{
					// Keep the wake lock a while so the handler can process the message
					try {
						java.lang.Thread.sleep(2000);
					}
					catch (Exception e) {}
				}
				mWakeLock.release(this);
            }
        }
    }
}
