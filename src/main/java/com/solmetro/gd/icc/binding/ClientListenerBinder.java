/*
 * Contract for a component that accepts registration of a GDServiceClientListener.
 */
package com.solmetro.gd.icc.binding;

import com.solmetro.gd.icc.GDServiceClientListener;

public interface ClientListenerBinder
{
    void registerClientListener(GDServiceClientListener clientListener);
}
