package com.lanvino.common.SlotUIObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the saved state of screens while they are not shown, keyed by screen and instance.
 */
public class ScreenStateStorage
{
    /**
     * Identifies a screen (its screen id) and which instance of it (the instance ids, e.g. a
     * mode or a list position). Two keys are equal when both parts are equal.
     */
    public static class ScreenKey
    {
        private final int mScreenId;
        private final ArrayList<Object> mScreenInstanceId;

        public ScreenKey(int screenId, Object... screenInstanceId)
        {
            mScreenId = screenId;
            mScreenInstanceId = new ArrayList<Object>(Arrays.asList(screenInstanceId));
        }

        public int getScreenID()
        {
            return mScreenId;
        }

        /**
         * The live list; changing it changes the key.
         */
        public ArrayList<Object> getScreenInstanceId()
        {
            return mScreenInstanceId;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (!(o instanceof ScreenKey))
                return false;
            ScreenKey other = (ScreenKey) o;
            return mScreenId == other.mScreenId && mScreenInstanceId.equals(other.mScreenInstanceId);
        }

        @Override
        public int hashCode()
        {
            return 31 * mScreenId + mScreenInstanceId.hashCode();
        }

        @Override
        public String toString()
        {
            return "ScreenKey(" + mScreenId + ", " + mScreenInstanceId + ")";
        }
    }

    /**
     * Named values a screen saves for itself.
     */
    public static class ScreenState
    {
        private final HashMap<String, Object> mData = new HashMap<String, Object>();

        public void setData(String key, Object value)
        {
            mData.put(key, value);
        }

        /**
         * @return null when nothing was saved under the key
         */
        public Object getData(String key)
        {
            return mData.get(key);
        }
    }

    private final Map<ScreenKey, ScreenState> mStates = new HashMap<ScreenKey, ScreenState>();

    /**
     * Saving null forgets the state stored under the key.
     */
    public synchronized void saveScreenState(ScreenKey screenKey, ScreenState screenState)
    {
        if (screenState == null)
            mStates.remove(screenKey);
        else
            mStates.put(new ScreenKey(screenKey.getScreenID(), screenKey.getScreenInstanceId().toArray()), screenState);
    }

    /**
     * @return the state saved under the key, or null
     */
    public synchronized ScreenState restoreScreenState(ScreenKey screenKey)
    {
        return mStates.get(screenKey);
    }
}
