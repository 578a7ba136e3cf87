package com.lanvino.common.util.timer;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.connectivity.IGenericContext;

import java.util.TimerTask;

/**
 * A java.util.Timer task that calls its ITimerTask back on a chosen thread rather than on the
 * timer's thread: on the given context's thread, or on the main thread when none is given.
 */
public class TimeoutTask extends TimerTask
{
    private final IGenericContext mContext;
    private final ITimerTask mTask;
    private final Handler mMainHandler;

    public TimeoutTask(ITimerTask task)
    {
        this(null, task);
    }

    public TimeoutTask(IGenericContext context, ITimerTask task)
    {
        mContext = context;
        mTask = task;
        mMainHandler = context == null ? new Handler(Looper.getMainLooper()) : null;
    }

    @Override
    public void run()
    {
        Runnable callback = new Runnable()
        {
            @Override
            public void run()
            {
                mTask.onTimeout();
            }
        };
        if (mContext != null)
            mContext.Post(callback);
        else
            mMainHandler.post(callback);
    }
}
