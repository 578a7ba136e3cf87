/*
 * Holds one view's coloring request: the view id, the settings that supply its foreground and
 * background colors, a coloring mode, and whether the change should fade. Both constructors pass
 * through init, and any field can be replaced later through its setter.
 */
package com.lanvino.common.uiframework.coloring;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper.EColoringMode;

public class ColoringData {

        // basic params
        private ESetting mForegroundColor;
        private ESetting mBackgroundColor;
        /**
         * Stored as a plain int id; nothing here checks that a view with this id exists.
         */
        private int mViewID;

        // extended params
        private EColoringMode mMode;
        private boolean mShouldFade;

        /**
         * Leaves fading off; use the five-argument form to turn it on.
         */
        public ColoringData(int aViewID, ESetting aForegroundColor, ESetting aBackgroundColor, EColoringMode aMode) {
                init(aViewID, aForegroundColor, aBackgroundColor, aMode, false);
        }

        public ColoringData(int aViewID, ESetting aForegroundColor, ESetting aBackgroundColor, EColoringMode aMode, boolean aFade) {
                init(aViewID, aForegroundColor, aBackgroundColor, aMode, aFade);
        }

        /**
         * Package-private, so other classes in this package can reuse it to overwrite all five
         * fields in one call; no argument is checked for null.
         */
        void init(int aViewID, ESetting aForegroundColor, ESetting aBackgroundColor, EColoringMode aMode, boolean aFade) {
                mViewID = aViewID;
                mForegroundColor = aForegroundColor;
                mBackgroundColor = aBackgroundColor;
                mMode = aMode;
                mShouldFade = aFade;
        }

        public int getViewID() {
                return mViewID;
        }

        public void setViewID(int viewID) {
                mViewID = viewID;
        }

        public ESetting getForegroundColor() {
                return mForegroundColor;
        }

        public void setForegrounddColor(ESetting foregroundColor) {
                mForegroundColor = foregroundColor;
        }

        public ESetting getBackgroundColor() {
                return mBackgroundColor;
        }

        public void setBackgroundColor(ESetting backgroundColor) {
                mBackgroundColor = backgroundColor;
        }

        public EColoringMode getMode() {
                return mMode;
        }

        public void setMode(EColoringMode mode) {
                mMode = mode;
        }

        public boolean shouldFade() {
                return mShouldFade;
        }

        public void setShouldFade(boolean shouldFade) {
                mShouldFade = shouldFade;
        }

        @Override
        public String toString() {
                // A null setting or mode prints as NULL instead of throwing. Each separator is a
                // newline followed by a comma, so with fade off the text ends in a line reading ",
                // fade: false" and then a blank line.
                return "Background: " + (mBackgroundColor == null ? "NULL" : mBackgroundColor.getName()) + "\n" + 
                                ", foreground: " + (mForegroundColor == null ? "NULL" : mForegroundColor.getName()) + "\n" +
                                ", mode: " + (mMode == null ? "NULL" : mMode.name()) + "\n" +
                                ", fade: " + shouldFade() + "\n\n";
        }
}
