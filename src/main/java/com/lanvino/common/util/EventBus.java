package com.lanvino.common.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The application's event bus (Otto). Events are posted and delivered on the main thread.
 */
public class EventBus
{
    private static final Bus sBus = new Bus(ThreadEnforcer.MAIN);

    public static Bus get()
    {
        return sBus;
    }
}
