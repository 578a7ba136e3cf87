/*
 * Hosts one screen inside a FrameLayout it builds, and turns fragment lifecycle callbacks into
 * screen state changes. onStart builds the screen from mScreenDescriptor through showScreen when
 * none is live, or re-shows a live screen whose container is empty. onPause, onResume and onStop
 * move the screen to PAUSED, RESUMED or STOPPED only when EScreenState.canTransition allows it.
 * The descriptor's name is saved in the instance state and read back in onCreate through
 * EScreenList.valueOf, so a recreated fragment rebuilds the same screen. onDestroy hides the
 * container and forgets the screen unless it reports itself cached.
 */
package com.lanvino.voip.ui.v2.screens.coordinator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

/**
 * Fragment used to hold a single screen.
 */
public class ScreenHolderFragment extends Fragment {

    private static final String TAG = ScreenHolderFragment.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores the descriptor name and onCreate reads it
     * back.
     */
    private static final String LAST_SCREEN = "LAST_SCREEN";
    /**
     * Null until onCreateView runs; showScreen creates a screen only once it is set.
     */
    private ViewGroup mContainer;
    private int mIndex;
    private AbstractScreen<? extends AbstractPresenter> mScreen;
    /**
     * Survives onDestroy when the screen is cached, and is what onStart uses to rebuild a missing
     * screen.
     */
    private IScreenEnum mScreenDescriptor;

    /**
     * Debug-only logs for refused and accepted lifecycle transitions.
     */
    private void smartStateFailLog(String screenName, EScreenState currStat, EScreenState targetState){
        if(ClientConfig.get().isDebugMode()){
            Log.d("ScreenTransition", String.format("Won't transition screen %s from %s to %s", screenName, currStat.name(), targetState.name()));
        }
    }

    private void smartStateOkLog(String screenName, EScreenState currStat, EScreenState targetState){
        if(ClientConfig.get().isDebugMode()){
            Log.d("ScreenTransition", String.format("Transitioning screen %s from %s to %s", screenName, currStat.name(), targetState.name()) + ", by fragment");
        }
    }
    
    public ViewGroup getContainer() {
        return mContainer;
    }

    public int getIndex(){
        return mIndex;
    }

    public AbstractScreen<? extends AbstractPresenter> getScreen() {
        return mScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only a name is stored; valueOf throws IllegalArgumentException if it no longer
            // matches an EScreenList constant, so renaming a constant breaks restoring.
            String name = savedInstanceState.getString(LAST_SCREEN, null);
            if (name != null)
                mScreenDescriptor = EScreenList.valueOf(name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new full-size FrameLayout is made for each view creation; the screen's view is placed
        // into it through UiManager.show.
        mContainer = new FrameLayout(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.setLayoutParams(lp);
        return mContainer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mScreen != null) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Screen hiding, container: " + mContainer);
            }
            // A screen reporting isCached keeps both mScreen and mScreenDescriptor, so a later
            // onStart finds it live and re-shows it in the new empty container instead of creating
            // it again.
            UiManager.get().hide(mContainer);

            if (!mScreen.isCached()) {
                mScreen = null;
                mScreenDescriptor = null;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mScreen != null) {
            // Each lifecycle callback pushes isVisible into the screen, even when a state
            // transition is refused.
            mScreen.setIsShown(isVisible());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScreen != null) {
            // A refused transition is only logged; the screen keeps its state and its onPause is
            // not called.
            if(EScreenState.canTransition(mScreen.getState(), EScreenState.PAUSED)){
                smartStateOkLog(mScreen.getName(), mScreen.getState(), EScreenState.PAUSED);
            
                mScreen.onPause(getActivity().isFinishing());
                mScreen.setState( EScreenState.PAUSED);
            }
            else{
                smartStateFailLog(mScreen.getName(), mScreen.getState(), EScreenState.PAUSED);
            }

            mScreen.setIsShown(isVisible());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScreen != null) {
            if(EScreenState.canTransition(mScreen.getState(), EScreenState.RESUMED)){
                smartStateOkLog(mScreen.getName(), mScreen.getState(), EScreenState.RESUMED);
            
                mScreen.onResume();
                mScreen.setState(EScreenState.RESUMED);
            }
            else{
                smartStateFailLog(mScreen.getName(), mScreen.getState(), EScreenState.RESUMED);
            }

            mScreen.setIsShown(isVisible());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // remember currently shown screen
        outState.putString(LAST_SCREEN, mScreenDescriptor == null ? null : mScreenDescriptor.name());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A DESTROYED screen counts as missing and is replaced rather than shown again.
        boolean needScreen = (mScreen == null || mScreen.getState() == EScreenState.DESTROYED);

        // With no screen and no descriptor nothing can be built, so the method only warns and
        // skips setIsShown.
        if (needScreen && mScreenDescriptor == null) {
            Log.w(TAG, "Won't show anything in " + this + " because there is no screen set-up.");
        } else {
            if (needScreen) {
                Bundle bundle = new Bundle(1);
                bundle.putString("ORIGIN", "ScreenHolderFragment#onStart()");
                mScreen = showScreen(mScreenDescriptor, bundle);
            } else if (mContainer != null && mContainer.getChildCount() == 0) {
                Bundle bundle = new Bundle(1);
                bundle.putString("ORIGIN", "ScreenHolderFragment#onStart()");
                UiManager.get().useBundle(bundle).show(mScreen, mContainer);
            }

            mScreen.setIsShown(isVisible());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the activity is finishing, so from here a finishing screen never receives
        // onStop or the STOPPED state, and its shown flag is left as it was.
        if (!getActivity().isFinishing() && mScreen != null) {
            if(EScreenState.canTransition(mScreen.getState(), EScreenState.STOPPED)){

                smartStateOkLog(mScreen.getName(), mScreen.getState(), EScreenState.STOPPED);

                mScreen.onStop(getActivity().isFinishing());
                mScreen.setState(EScreenState.STOPPED);
            }
            else{
                smartStateFailLog(mScreen.getName(), mScreen.getState(), EScreenState.STOPPED);
            }

            mScreen.setIsShown(isVisible());
        }
    }

    public void setPageIndex(int i) {
        this.mIndex = i;
    }


    /**
     * Decide if the screen needs to be created and created if necessary. Then show the main container for the screen.
     **/
    public AbstractScreen<? extends AbstractPresenter> showScreen(IScreenEnum screen, Bundle data) {
        AbstractScreen<? extends AbstractPresenter> newScreen;

        // Reuse compares descriptor names, not identity: calling
        // showScreen(EScreenList.DialerScreen, data) while a non-destroyed DialerScreen is held
        // keeps that screen and ignores data.
        boolean canKeep =
                // we have the screen
                mScreen != null
                        // is not yet destroyed
                        && mScreen.getState() != EScreenState.DESTROYED
                        // and it's the same type of screen
                        && mScreen.getDescriptor().name().equals(screen.name());

        if (canKeep) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Screen already showing: " + screen.name());
            }

            // Even on reuse, the descriptor is pushed to UiManager and the screen is bound to this
            // fragment's current child fragment manager.
            UiManager.get().push(screen);
            mScreen.setChildFragmentManager(getChildFragmentManager());
            newScreen = mScreen;
        }
        else {
            // A null bundle is replaced with one carrying the same ORIGIN marker that onStart
            // sends.
            if (data == null) {
                data = new Bundle();
                data.putString("ORIGIN", "ScreenHolderFragment#onStart()");
            }

            // The descriptor is recorded even without a container, so when no screen is held, a
            // call made before onCreateView leaves creation to onStart.
            mScreenDescriptor = screen;

            if (mContainer != null) {
                mScreen = UiManager.get().create(screen);
                mScreen.setChildFragmentManager(getChildFragmentManager());

                UiManager.get().useBundle(data).show(mScreen, mContainer);
            }

            // If mContainer was null this is the previously held screen, possibly null.
            newScreen = mScreen;
        }
        return newScreen;
    }
}
