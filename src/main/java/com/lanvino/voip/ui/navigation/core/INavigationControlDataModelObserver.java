package com.lanvino.voip.ui.navigation.core;

/**
 * The view side of a navigation control: told when the selection or a tab changes.
 */
public interface INavigationControlDataModelObserver {
    void onSelectedTabChanged(INavigationDescriptor descriptor, boolean notify);

    void onTabDescriptorChanged(INavigationDescriptor descriptor);
}
