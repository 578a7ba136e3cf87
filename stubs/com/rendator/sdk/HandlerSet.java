// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the handlers registered
// with an API object of a secondary module.
package com.rendator.sdk;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class HandlerSet<H> {
    final List<H> mHandlers = new CopyOnWriteArrayList<>();

    public void addHandler(H handler) {
        if (!mHandlers.contains(handler))
            mHandlers.add(handler);
    }

    public void removeHandler(H handler) {
        mHandlers.remove(handler);
    }

    public Collection<H> getHandlers() {
        return mHandlers;
    }
}
