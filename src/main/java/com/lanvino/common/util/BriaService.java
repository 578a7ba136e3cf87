package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the application's service: activities bind to it and get the UI controller through
 * the binder.
 *
 * @param <T> the UI controller type the service hands out
 */
public abstract class BriaService<T> extends Service
{
    /**
     * The binder returned to bound activities.
     */
    public class ServiceBinder extends Binder
    {
        public BriaService<T> getService()
        {
            return BriaService.this;
        }
    }

    private final IBinder mBinder = new ServiceBinder();

    /**
     * @return null while the service has no UI controller (before onCreate finished, or on an
     *         invalid installation)
     */
    public abstract T getUiController();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
