package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.ui.TabBase2;

import java.util.LinkedList;

/**
 * Declares the tab UI controller's contract: binding MainAct, switching and remembering the active
 * tab, reading MainAct's lifecycle state, queuing dialog notifications, and restarting MainAct.
 */
public interface ITabUICtrlEvents extends IUICtrlEvents {

    //******************************************************************************************************
    // STATES OF THE TAB UI CONTROLLER
    //******************************************************************************************************
    
    public static enum ETamUIState implements IUIStateEnum {        
        /**
         * With a single state, the state machine this enum feeds never changes state.
         */
        eDefault, // This is currently the only state.
    }

    void setMainAct(MainAct mainAct);
    
    /**
     * When bStartActivityIfNotStarted is true, the implementation may launch MainAct instead of
     * only switching tabs.
     */
    void setActiveTab(EBriaTab eBriaTab, boolean bStartActivityIfNotStarted);
    void bringMainActToForeground();
    TabBase2 getActiveTab();
    boolean isActiveTab(EBriaTab eTab);
    void setLastActiveTab(EBriaTab tab);
    /**
     * The last active tab is kept even while MainAct is not running.
     */
    EBriaTab getLastActiveTab();

    void onTabChanged();
    MainAct.EActState2 getMainActState();
    
    boolean isScreenPresentedToUser(EBriaTab eBriaTab, int screenOrdinal);
    
    /**
     * The id keys the notification, so getAssociatedSimpleNotification and
     * getIdsOfNotificationsToShow later refer to it by the same id.
     */
    void showNotification(int id, SimpleNotification n);
    SimpleNotification getAssociatedSimpleNotification(int id);
    /**
     * Returns the ids waiting to be shown once MainAct exists.
     */
    LinkedList<Integer> getIdsOfNotificationsToShow();
    
    /**
     * When the flag is true and MainAct is paused or stopped, the restart is held back until it
     * runs again; otherwise it happens at once.
     */
    void destroyAndStartAgainMainAct(boolean waitWithRestartIfMainActIsStoppedOrPaused);
    
    void destroyAndStartAgainMainAct();
}
