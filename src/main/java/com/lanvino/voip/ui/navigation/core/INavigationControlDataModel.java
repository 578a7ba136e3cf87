package com.lanvino.voip.ui.navigation.core;

import java.util.List;

/**
 * The tabs of a navigation control and what happens when one is selected.
 */
public interface INavigationControlDataModel {
    List<? extends INavigationDescriptor> getTabDescriptors();

    /** the user selected the tab */
    void onTabSelected(INavigationDescriptor descriptor);

    void attachDataModelObserver(INavigationControlDataModelObserver observer);
}
