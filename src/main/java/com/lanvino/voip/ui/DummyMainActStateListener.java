package com.lanvino.voip.ui;

/**
 * Listener MainAct holds while nobody else listens to its state changes; it ignores them.
 */
class DummyMainActStateListener implements MainAct.IMainActStateListener
{
    public void onActStateChange(MainAct.EActState2 aeActState)
    {
    }
}
