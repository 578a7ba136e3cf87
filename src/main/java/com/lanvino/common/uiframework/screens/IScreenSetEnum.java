package com.lanvino.common.uiframework.screens;

/**
 * A set of screens shown in one place (one tab of the coordinator).
 */
public interface IScreenSetEnum {
    String getName();

    /** position of the set, also its page in the coordinator */
    int getOrdinal();
}
