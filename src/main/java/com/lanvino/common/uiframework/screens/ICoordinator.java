package com.lanvino.common.uiframework.screens;

import android.os.Bundle;

import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;

/**
 * The screen that hosts the others and moves between them.
 */
public interface ICoordinator {
    INavigationFlow flow();

    AbstractIntentHandler getIntentHandler();

    /** the bundle given to the next transition */
    ICoordinator useBundle(Bundle bundle);
}
