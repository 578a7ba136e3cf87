/*
 * Contract for the component that receives the GDServiceListener forwarded by ListenerDispatcher.
 */
package com.solmetro.gd.icc.binding;

import com.solmetro.gd.icc.GDServiceListener;

public interface ServiceListenerBinder {

    abstract public void registerServiceListener(GDServiceListener listener);

}
