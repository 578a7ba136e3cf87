/*
 * Keeps one process-wide controller that builds screen objects from descriptor enums, shows them
 * into container views of the activity's content view, and moves their lifecycle states along with
 * the hosting activity. Show and hide requests are posted to the activity's Handler, so they run
 * in posting order on that Handler's thread after the caller returns, and each one uses up the
 * bundle set by useBundle. Every created screen stays in mScreensCache until transitionOut,
 * onActivityDestroy or destroy drops it. Unless its bundle says otherwise, each shown
 * non-coordinator screen's descriptor is pushed on mBackStack for the peek and pop methods.
 * onActivityCreate, which supplies the Handler, and setContentView must run before any show or
 * hide, and an appShutdown notification stops later shows, hides, stops and destroys.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Stack;

/**
 * Singleton class that manages screen lifecycles, screen containers and the screen back stack.
 */
public class UiManager implements Observer {
    private static final String TAG = UiManager.class.getSimpleName();
    /**
     * Log tag for back stack operations, kept apart from TAG so stack traces can be filtered on
     * their own.
     */
    private static final String STACK_TAG = TAG + "_" + Stack.class.getSimpleName();
    /**
     * Log tag for every lifecycle transition message written by the smartState logging helpers.
     */
    public static final String TRANSITION_TAG = "ScreenTransition";

    /**
     * Bundle key read in show(); a false value keeps the shown screen off the back stack, and a
     * missing key counts as true.
     */
    public static final String ADD_TO_STACK  = "ADD_TO_STACK";
    /**
     * Bundle key whose string value is only echoed in the debug and failure messages of show().
     */
    public static final String ORIGIN        = "ORIGIN";

    private Context                 mContext;
    private ViewGroup               mContentView;
    private Handler                 mHandler;
    private LoaderManager           mLoaderManager;
    private FragmentManager         mFragmentManager;
    /**
     * Framework (non-support) fragment manager of the same activity, kept beside the support one.
     */
    private android.app.FragmentManager         mNewFragmentManager;

    /**
     * Created lazily by getScreenManagerMenuItemClickHandler and then reused, so every toolbar
     * gets the same dispatcher.
     */
    private MenuItemClickHandler                            mScreenManagerMenuItemClickHandler;
    private Toolbar.OnMenuItemClickListener                 mDefaultMenuItemClickListener;
    private Toolbar.OnMenuItemClickListener                 mScreenMenuItemClickListener;
    /**
     * -1 means no default menu; isDefaultMenuInUse and setDefaultMenu both treat -1 as the unset
     * marker.
     */
    private int                                             mDefaultMenuId;

    /**
     * Last activity callback seen; each onActivity* method sets it first, even when mAppStopped
     * makes the rest of the method skip its work.
     */
    private EActivityState                                  mActivityState = EActivityState.NONE;
    /**
     * Every screen created by create() and not yet removed, cached or not, in creation order;
     * lifecycle broadcasts, key dispatch and name lookups all walk this list.
     */
    private List<AbstractScreen<? extends AbstractPresenter>>   mScreensCache;
    /**
     * Descriptors of shown screens, most recent on top; push() never stores null or a repeat of
     * the current top.
     */
    private Stack<IScreenEnum>                              mBackStack;
    /**
     * FIFO queue of intents that the second runnable of onActivityResume hands to the
     * coordinator's intent handler.
     */
    private Queue<Intent>                                   mPendingIntents;

    /**
     * One-shot arguments for the next create/show/hide; show() and synchronousHide() set it to
     * null when they finish, so useBundle must be called again for each request.
     */
    private Bundle                  mBundle;
    private ICoordinator            mCoordinator;
    /**
     * Set only by update() on app shutdown; nothing here resets it, and once it is true show,
     * synchronousHide, onActivityStop and onActivityDestroy do nothing.
     */
    private boolean                 mAppStopped;

    private static UiManager        mInstance;
    private static final Object     mInitializerLock = new Object();

    /**
     * Registers for appShutdown only while the Observables holder still exists; otherwise this
     * instance never receives update().
     */
    private UiManager() {
        Log.d(TAG, "Constructing " + TAG);
        mScreensCache = new ArrayList<AbstractScreen<? extends AbstractPresenter>>();
        mBackStack = new Stack<IScreenEnum>();
        mPendingIntents = new LinkedList<Intent>();
        mDefaultMenuId = -1;

        if (!Observables.isDestroyed()) {
            Observables.get().appShutdown.addObserver(this);
        }
        Log.d(TAG, "Constructed " + TAG);
    }

    /**
     * Deregisters from appShutdown, drops every activity reference and empties all collections,
     * then nulls the singleton so the next get() builds a fresh instance with mAppStopped false.
     */
    public static void destroy() {
        Log.d(TAG, "Destroying " + TAG);
        if (mInstance != null) {
            Observables.get().appShutdown.deleteObserver(mInstance);
            mInstance.mContext = null;
            mInstance.mContentView = null;
            mInstance.mHandler = null;
            mInstance.mLoaderManager = null;
            mInstance.mFragmentManager = null;
            mInstance.mNewFragmentManager = null;
            mInstance.mDefaultMenuItemClickListener = null;
            mInstance.mScreenMenuItemClickListener = null;
            mInstance.mScreenManagerMenuItemClickHandler = null;
            mInstance.mBundle = null;
            mInstance.mCoordinator = null;
            if (mInstance.mScreensCache != null) {
                mInstance.mScreensCache.clear();
                mInstance.mScreensCache = null;
            }
            if (mInstance.mBackStack != null) {
                mInstance.mBackStack.clear();
                mInstance.mBackStack = null;
            }
            if (mInstance.mPendingIntents != null) {
                mInstance.mPendingIntents.clear();
                mInstance.mPendingIntents = null;
            }
        }

        mInstance = null;
    }

    /**
     * Linear scan matching on screen name, which show() also stores as the container tag; the
     * first match in cache order wins, and null is returned when none matches.
     */
    private AbstractScreen<? extends AbstractPresenter> findScreenByName(String screenName) {
        for (AbstractScreen<? extends AbstractPresenter> screen : mScreensCache) {
            if (screenName.equals(screen.getName())) {
                return screen;
            }
        }

        return null;
    }

    /**
     * Lazily builds the singleton with a check, a lock on mInitializerLock, and a second check so
     * that two racing callers cannot both construct it.
     */
    public static UiManager get() {

        if (mInstance == null) {
            synchronized (mInitializerLock) {
                if (mInstance == null) {
                    mInstance = new UiManager();
                }
            }
        }

        return mInstance;
    }

    public static boolean isDestroyed() {
        return mInstance == null;
    }

    /**
     * Stack logging is written only in debug mode; screen may be null for whole-stack operations.
     */
    private void logStackOperation(IScreenEnum screen, String operation) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(STACK_TAG, operation + ": " + screen);
        }
    }

    /**
     * Logs, in debug mode only, a lifecycle step that EScreenState.canTransition refused.
     */
    private void smartStateFailLog(String screenName, EScreenState screenState, EScreenState newState) {
        if (ClientConfig.get().isDebugMode()) {
            String log = String.format("Won't transition screen %s from %s to %s", screenName, screenState.name(), newState.name());
            Log.d(TRANSITION_TAG, log);
        }
    }

    /**
     * byActivity tells whether the step came from an activity lifecycle callback or from a
     * show/hide transition.
     */
    private void smartStateOkLog(String screenName, EScreenState screenState, EScreenState newState, boolean byActivity) {
        if (ClientConfig.get().isDebugMode()) {
            String log = String.format("Transitioning screen %s from %s to %s", screenName, screenState.name(), newState.name());
            log += ", " + (byActivity ? "" : "not ") + "by activity";
            Log.d(TRANSITION_TAG, log);
        }
    }

    /**
     * Moves a screen forward through STARTED then RESUMED, calling each step only if canTransition
     * allows it from the current state, so a screen that is already started skips straight to
     * resume.
     */
    private void transitionIn(AbstractScreen<? extends AbstractPresenter> screen) {

        if (AbstractScreen.EScreenState.canTransition(screen.getState(), EScreenState.STARTED)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STARTED, false);
            // Passes the pending bundle, so arguments given through useBundle reach onStart of a
            // newly shown screen.
            screen.onStart(mBundle);
            screen.setState(EScreenState.STARTED);
        }

        if (AbstractScreen.EScreenState.canTransition(screen.getState(), EScreenState.RESUMED)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.RESUMED, false);
            screen.onResume();
            screen.setState(EScreenState.RESUMED);
        }

        screen.setIsShown(true);
    }

    /**
     * Reverse of transitionIn: pause then stop, each only if allowed; a screen not marked cached
     * is also destroyed and dropped from mScreensCache, so showing it again builds a new instance.
     */
    private void transitionOut(AbstractScreen<? extends AbstractPresenter> screen) {

        if (AbstractScreen.EScreenState.canTransition(screen.getState(), EScreenState.PAUSED)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.PAUSED, false);
            screen.onPause(false);
            screen.setState(EScreenState.PAUSED);
        }

        if (AbstractScreen.EScreenState.canTransition(screen.getState(), EScreenState.STOPPED)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STOPPED, false);
            screen.onStop(false);
            screen.setState(EScreenState.STOPPED);
        }

        screen.setIsShown(false);

        if (!screen.isCached()) {
            if (AbstractScreen.EScreenState.canTransition(screen.getState(), EScreenState.DESTROYED)) {
                smartStateOkLog(screen.getName(), screen.getState(), EScreenState.DESTROYED, false);
                screen.onDestroy(false);
                screen.setState(EScreenState.DESTROYED);
            }

            // Removal happens even when DESTROYED was not reachable, so a non-cached screen never
            // stays in the list after being hidden.
            mScreensCache.remove(screen);
        }
    }

    /**
     * Method that gets rid of old duplicate elements in the modified stack
     */
    public void cleanStack() {

        // A stack of zero or one entries cannot hold duplicates, so it is left unchanged.
        if (mBackStack.isEmpty() || mBackStack.size() == 1 ) {
            Log.w(STACK_TAG, "Trying to clean an empty stack");
            return;
        }

        logStackOperation(null, "cleanStack");
        int oldStackSize = mBackStack.size();
        Stack<IScreenEnum> tempStack = new Stack<IScreenEnum>();
        while (!mBackStack.isEmpty()) {
            IScreenEnum screen = mBackStack.pop();
            if (!tempStack.contains(screen)) {
                tempStack.push(screen);
            }
        }
        Log.d(TAG, "Old stack size: " + oldStackSize + ", new stack size: " + tempStack.size());

        while (!tempStack.isEmpty()) {
            mBackStack.push(tempStack.pop());
        }
    }

    public void clearStack() {

        if (mBackStack.isEmpty()) {
            Log.w(STACK_TAG, "Trying to clear an empty stack");
            return;
        }

        logStackOperation(null, "clearStack");
        mBackStack.clear();
    }

    /**
     * Returns the cached instance when the descriptor is cached and one exists; otherwise builds a
     * new one through the class's no-argument constructor. Setters run before onCreate so that
     * name, descriptor, parent and coordinator are available there, and onCreate sees the bundle
     * set by useBundle. Any failure, including one thrown by onCreate, is logged and rethrown as a
     * RuntimeException.
     */
    public AbstractScreen<? extends AbstractPresenter> create(final IScreenEnum screenToCreate) {
        @SuppressWarnings("unchecked")
        Class<? extends AbstractScreen<?>> clazz = (Class<? extends AbstractScreen<?>>)screenToCreate.getScreenClass();

        AbstractScreen<? extends AbstractPresenter> screenInstance = getCachedScreen(screenToCreate);

        try {
            if (screenInstance == null) {
                screenInstance = clazz.newInstance();
                screenInstance.setCached(screenToCreate.isCached());
                screenInstance.setParent(screenToCreate.getParent());
                screenInstance.setName(screenToCreate.name());
                screenInstance.setDescriptor(screenToCreate);
                screenInstance.setCoordinator(mCoordinator);
                screenInstance.setIsShown(false);

                screenInstance.onCreate(mBundle);
                screenInstance.setState(EScreenState.CREATED);
                // Added for cached and non-cached screens alike, so lifecycle broadcasts reach
                // every live screen.
                mScreensCache.add(screenInstance);
            }
        } catch (Exception e) {
            String report = "FATAL: Could not create new screen " + clazz.getSimpleName();
            Log.e(TAG, report, e);
            throw new RuntimeException(report);
        }

        return screenInstance;
    }

    /**
     * Returns null rather than throwing when the queue is empty, which ends the drain loop in
     * onActivityResume.
     */
    public Intent dequeuePendingIntent() {
        return mPendingIntents.isEmpty() ? null : mPendingIntents.remove();
    }

    public EActivityState getActivityState() {
        return mActivityState;
    }

    /**
     * Matches on exact runtime class and returns the first hit; descriptors not marked cached
     * always give null, so callers treat such screens as absent.
     */
    public AbstractScreen<? extends AbstractPresenter> getCachedScreen(IScreenEnum screenToCreate) {
        Class<? extends AbstractScreen<?>> clazz = (Class<? extends AbstractScreen<?>>)screenToCreate.getScreenClass();

        if (screenToCreate.isCached()) {
            for (int i = 0; i < mScreensCache.size(); i++) {
                if (mScreensCache.get(i).getClass().equals(clazz)) {
                    return mScreensCache.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Looks the container up by layout id inside the content view; returns null when that id is
     * not in it.
     */
    public ViewGroup getContainerView(IScreenContainerEnum screenContainer) {
        return (ViewGroup)mContentView.findViewById(screenContainer.getLayoutId());
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getCurrentBundle() {
        return mBundle;
    }

    public int getDefaultMenuId() {
        return mDefaultMenuId;
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Counts the descriptor plus each ancestor reached through getParent(). Example: a screen
     * whose parent has no parent gives 1 + (1 + 0) = 2, and null gives 0.
     */
    public int getHierarchyLevel(IScreenEnum screenDescriptor) {
        if (screenDescriptor == null) {
            return 0;
        }
        int level = 0;
        level += 1 + getHierarchyLevel(screenDescriptor.getParent());
        return level;
    }

    public LoaderManager getLoaderManager() {
        return mLoaderManager;
    }

    public android.app.FragmentManager getNewFragmentManager() {
        return mNewFragmentManager;
    }

    /**
     * The returned listener tries the default menu first and the current screen's listener second.
     */
    public Toolbar.OnMenuItemClickListener getScreenManagerMenuItemClickHandler () {
        if (mScreenManagerMenuItemClickHandler == null) {
            mScreenManagerMenuItemClickHandler = new MenuItemClickHandler();
        }

        return mScreenManagerMenuItemClickHandler;
    }

    /**
     * Hides all screens from a specified container view.
     *
     * @param container The container view holding the screen to be hidden.
     */
    public void hide(ViewGroup container) {
        AbstractScreen<? extends AbstractPresenter> screen = findScreenByName(String.valueOf(container.getTag()));

        if (screen != null) {
            hide(screen, container);
        } else {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Hiding everything from container " + container);
            }

            container.removeAllViews();
            container.setTag(null);
        }
    }

    /**
     * Hides a specified screen from a specified container view.
     *
     * @param screen The screen to be hidden.
     * @param container The container view holding the screen to be hidden.
     */
    public void hide(final AbstractScreen<? extends AbstractPresenter> screen, final ViewGroup container) {
        // Posting keeps the hide in order with earlier posted shows, so a hide issued right after
        // a show runs after it.
        mHandler.post(new Runnable()
        {
            @Override
            public void run() {
                synchronousHide(screen, container);
            }
        });
    }

    /**
     * Resolves the container by id and silently does nothing when the content view has no such
     * container.
     */
    public void hide(AbstractScreen<? extends AbstractPresenter> screen, IScreenContainerEnum container) {
        if (mContentView == null) {
            throw new RuntimeException("Content view was not set with #setContentView() method on activity creation");
        }

        ViewGroup containerLayout = getContainerView(container);
        if (containerLayout != null) {
            hide(screen, containerLayout);
        }
    }

    /**
     * Only cached descriptors can be found here, since getCachedScreen returns null for the rest;
     * such calls do nothing.
     */
    public void hide(IScreenEnum screenDescriptor, IScreenContainerEnum container) {
        AbstractScreen<? extends AbstractPresenter> screen = getCachedScreen(screenDescriptor);
        if (screen != null) {
            hide(screen, container);
        }
    }

    /**
     * True only when both an id and a listener were set through setDefaultMenu.
     */
    public boolean isDefaultMenuInUse() {
        return mDefaultMenuId != -1 && mDefaultMenuItemClickListener != null;
    }

    /**
     * The context must be an AppCompatActivity, because the loader and fragment managers are read
     * from it. Screens that outlive a previous activity are bound to the new context and marked
     * hidden, while their lifecycle state is left as it was.
     */
    public void onActivityCreate (Context context, Handler handler) {
        mActivityState = EActivityState.CREATED;
        
        setContext(context);
        setHandler(handler);
        setLoaderManager(((AppCompatActivity)context).getSupportLoaderManager());
        setFragmentManager(((AppCompatActivity)context).getSupportFragmentManager());
        setNewFragmentManager(((AppCompatActivity)context).getFragmentManager());

        for (int i = 0; i < mScreensCache.size(); i++) {
            AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
            screen.setContext(context);
            screen.setCoordinator(mCoordinator);
            screen.setIsShown(false);
        }

    }

    /**
     * Destroys every non-cached screen other than the coordinator; cached screens and the
     * coordinator survive for the next activity. Nothing happens after app shutdown.
     */
    public void onActivityDestroy(Context context, boolean hasFinishFlag) {
        mActivityState = EActivityState.DESTROYED;
        
        setContext(context);
        setLoaderManager(((AppCompatActivity)context).getSupportLoaderManager());

        if (!mAppStopped) {
            List<AbstractScreen<? extends AbstractPresenter>> screensToBeDestroyed = new ArrayList<AbstractScreen<? extends AbstractPresenter>>();

            for (int i = 0; i < mScreensCache.size(); i++) {
                AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
                screen.setContext(context);
                screen.setCoordinator(mCoordinator);

                if (screen != mCoordinator && !screen.isCached()) {
                    // Collected before removal so that the indexed loop over mScreensCache is not
                    // changed while it runs; the screen is dropped even when DESTROYED is not
                    // reachable.
                    screensToBeDestroyed.add(screen);

                    if (EScreenState.canTransition(screen.getState(), EScreenState.DESTROYED)) {
                        smartStateOkLog(screen.getName(), screen.getState(), EScreenState.DESTROYED, true);
                        screen.onDestroy(hasFinishFlag);
                        screen.setIsShown(false);
                        screen.setState(EScreenState.DESTROYED);
                    } else {
                        smartStateFailLog(screen.getName(), screen.getState(), EScreenState.DESTROYED);
                    }
                }
            }

            mScreensCache.removeAll(screensToBeDestroyed);
            screensToBeDestroyed.clear();
            // Drops every show, hide and lifecycle runnable still queued, so none of them touches
            // the destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Posted rather than run at once, so the pause reaches screens only after show/hide requests
     * queued before it.
     */
    public void onActivityPause(final Context context, final boolean isFinishing) {
        mActivityState = EActivityState.PAUSED;
        
        setContext(context);
        setLoaderManager(((AppCompatActivity)context).getSupportLoaderManager());

        mHandler.post(new Runnable()
        {
            @Override
            public void run() {

                for (int i = 0; i < mScreensCache.size(); i++) {
                    AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
                    screen.setContext(context);
                    screen.setCoordinator(mCoordinator);

                    if (EScreenState.canTransition(screen.getState(), EScreenState.PAUSED)) {
                        smartStateOkLog(screen.getName(), screen.getState(), EScreenState.PAUSED, true);
                        screen.onPause(isFinishing);
                        screen.setState(EScreenState.PAUSED);
                        screen.setIsShown(true);
                    } else {
                        smartStateFailLog(screen.getName(), screen.getState(), EScreenState.PAUSED);
                    }

                }
            }
        });

    }

    /**
     * Posted like pause; each screen is moved to RESTARTED only when canTransition allows it from
     * its current state.
     */
    public void onActivityRestart(final Context context) {
        mActivityState = EActivityState.RESTARTED;
        
        setContext(context);
        setLoaderManager(((AppCompatActivity)context).getSupportLoaderManager());

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {

                for (int i = 0; i < mScreensCache.size(); i++) {
                    AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
                    screen.setContext(context);
                    screen.setCoordinator(mCoordinator);

                    if (EScreenState.canTransition(screen.getState(), EScreenState.RESTARTED)) {
                        smartStateOkLog(screen.getName(), screen.getState(), EScreenState.RESTARTED, true);
                        screen.onRestart();
                        screen.setState(EScreenState.RESTARTED);
                    } else {
                        smartStateFailLog(screen.getName(), screen.getState(), EScreenState.RESTARTED);
                    }

                }
            }
        });

    }

    /**
     * Broadcast to every screen in mScreensCache, shown or not; each screen must check requestCode
     * itself.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        for (int i = 0; i < mScreensCache.size(); i++) {
            AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
            screen.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Sets screens to RESUMED and marks them shown in one runnable, then drains pending intents in
     * a second one; the Handler runs posts in order, so intents arrive after every screen has
     * resumed.
     */
    public void onActivityResume(final Context context) {
        mActivityState = EActivityState.RESUMED;
        
        setContext(context);
        setLoaderManager(((AppCompatActivity)context).getSupportLoaderManager());

        mHandler.post(new Runnable()
        {
            @Override
            public void run() {

                for (int i = 0; i < mScreensCache.size(); i++) {
                    AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
                    screen.setContext(context);
                    screen.setCoordinator(mCoordinator);

                    if (EScreenState.canTransition(screen.getState(), EScreenState.RESUMED)) {
                        smartStateOkLog(screen.getName(), screen.getState(), EScreenState.RESUMED, true);
                        screen.onResume();
                        screen.setState(EScreenState.RESUMED);
                        screen.setIsShown(true);
                    } else {
                        smartStateFailLog(screen.getName(), screen.getState(), EScreenState.RESUMED);
                    }

                }
            }
        });

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // hand queued intents over to the coordinator's intent handler
                if (mCoordinator != null && mCoordinator.getIntentHandler() != null) {
                    Intent intent = dequeuePendingIntent();
                    while (intent != null) {
                        boolean handled = mCoordinator.getIntentHandler().handle(intent);
                        Log.i(TAG, "Pending intent is " + (handled ? "" : "not ") + "handled");
                        intent = dequeuePendingIntent();
                    }
                }
            }
        });
    }

    /**
     * The start step passes a null bundle, unlike transitionIn, so onStart here cannot see
     * useBundle arguments.
     */
    public void onActivityStart(final Context context) {
        try {
            mActivityState = EActivityState.STARTED;
            
            setContext(context);
            setLoaderManager(((AppCompatActivity)context).getSupportLoaderManager());

            mHandler.post(new Runnable()
            {
                @Override
                public void run() {
                    // Skips the whole pass if the app-wide observables were torn down between
                    // posting and running.
                    if (Observables.isDestroyed()) {
                        return;
                    }
                    for (int i = 0; i < mScreensCache.size(); i++)
                    {
                        try {
                            AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
                            screen.setContext(context);
                            screen.setCoordinator(mCoordinator);

                            if (EScreenState.canTransition(screen.getState(), EScreenState.STARTED)) {
                                smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STARTED, true);
                                screen.onStart(null);
                                screen.setState(EScreenState.STARTED);
                            } else {
                                smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STARTED);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at once, unlike pause, resume, start and restart, and is skipped after app shutdown.
     */
    public void onActivityStop(Context context, boolean hasFinishFlag) {
        mActivityState = EActivityState.STOPPED;
        
        setContext(context);
        setLoaderManager(((AppCompatActivity)context).getSupportLoaderManager());

        if (!mAppStopped) {

            for (int i = 0; i < mScreensCache.size(); i++) {
                AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
                screen.setContext(context);
                screen.setCoordinator(mCoordinator);

                if (EScreenState.canTransition(screen.getState(), EScreenState.STOPPED)) {
                    smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STOPPED, true);
                    screen.onStop(hasFinishFlag);
                    screen.setState(EScreenState.STOPPED);
                    screen.setIsShown(false);
                } else {
                    smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STOPPED);
                }

            }

        }
    }

    /**
     * The coordinator is skipped and only shown screens are asked, in cache order; the first one
     * returning true consumes the key and later screens never see it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        for (AbstractScreen<? extends AbstractPresenter> screen : mScreensCache) {
            if (screen != mCoordinator) {

                if (screen.isShown()) {
                    if (screen.onKeyDown(keyCode, event)) {
                        // swallow event if handled
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     * Broadcast to every screen in mScreensCache whether shown or not, like onActivityResult.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {

        for (int i = 0; i < mScreensCache.size(); i++) {
            AbstractScreen<? extends AbstractPresenter> screen = mScreensCache.get(i);
            screen.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns the top stack element.
     */
    public IScreenEnum peek() {
        IScreenEnum peek = mBackStack.isEmpty() ? null : mBackStack.peek();
        logStackOperation(peek, "peek");
        return peek;
    }

    /**
     * The stack iterates bottom to top, so after reversal the first match is the topmost entry of
     * that set. Example: bottom to top [A1, B1, A2] with set A gives A2. A null set falls back to
     * plain peek(), and a set with no entries gives null.
     */
    public IScreenEnum peek(IScreenSetEnum screenSet) {
        IScreenEnum peek = null;

        if (mBackStack.isEmpty()) {
            Log.w(STACK_TAG, "Trying to peek on an empty stack");
        } else {
            if (screenSet == null) {
                peek = peek();
            } else {

                List<IScreenEnum> positionsList = new ArrayList<>();
                for (IScreenEnum item : mBackStack) {
                    // Screen sets are compared by name, not by identity.
                    if (item.getScreenSet().getName().equals(screenSet.getName())) {
                        positionsList.add(item);
                    }
                }
                Collections.reverse(positionsList);
                peek = positionsList.isEmpty() ? null : positionsList.get(0);
                logStackOperation(peek, "peek" + "#" + screenSet.getName());

            }
        }

        return peek;
    }

    /**
     * Returns the top stack element, while removing it from the stack.
     */
    public IScreenEnum pop() {
        IScreenEnum pop = mBackStack.isEmpty() ? null : mBackStack.pop();
        logStackOperation(pop, "pop");
        return pop;
    }

    /**
     * Returns the topmost element of a specified screen set, removing it from the stack.
     * @param screenSet
     */
    public IScreenEnum pop(IScreenSetEnum screenSet) {
        IScreenEnum pop = null;

        if (mBackStack.isEmpty()) {
            Log.w(STACK_TAG, "Trying to peek on an empty stack");
        } else {
            if (screenSet == null) {
                pop = pop();
            } else {

                List<IScreenEnum> positionsList = new ArrayList<>();
                for (IScreenEnum item : mBackStack) {
                    if (item.getScreenSet().getName().equals(screenSet.getName())) {
                        positionsList.add(item);
                    }
                }
                Collections.reverse(positionsList);
                pop = positionsList.isEmpty() ? null : positionsList.get(0);

                // Remove it from our current stack
                int indexPos = mBackStack.indexOf(pop);
                // indexOf is repeated after each removal because entries shift down; with no match
                // the result is null, which push never stores, so the loop does not run.
                while (indexPos > -1 && indexPos < mBackStack.size()) {
                    mBackStack.remove(indexPos);
                    indexPos = mBackStack.indexOf(pop);
                }

                logStackOperation(pop, "pop" + "#" + screenSet.getName());

            }
        }

        return pop;
    }

    /**
     * The loop removes the entries above the topmost entry whose name equals the screen's name,
     * then that entry is popped too. Example: [A, B, C] with B pops C and then B.
     */
    public void popAbove(IScreenEnum screen) {
        logStackOperation(screen, "popAbove");
        if (mBackStack.search(screen) > -1) {
            while (!mBackStack.isEmpty() && !mBackStack.peek().name().equals(screen.name())) {
                mBackStack.pop();
            }
            mBackStack.pop();
        } else {
            Log.i(TAG, "Screen " + screen.name() + " is not on back stack.");
        }
    }

    /**
     * Pushes a screen onto the stack.
     *
     * @param screen
     */
    public void push(IScreenEnum screen) {
        // Pushes only non-null screens whose name differs from the current top, so pushing A twice
        // in a row stores one A; copies further down are allowed and cleanStack removes them.
        logStackOperation(screen, "push");
        String backStackTopName = "null";

        if (!mBackStack.isEmpty() && mBackStack.peek() != null) {
            backStackTopName = mBackStack.peek().name();
        }
        if (screen != null && !screen.name().equals(backStackTopName)) {
            mBackStack.push(screen);
        }
    }

    /**
     * Intents are kept in arrival order until a resume with a coordinator intent handler drains
     * them.
     */
    public void queuePendingIntent(Intent intent) {
        mPendingIntents.add(intent);
    }

    public void removeDefaultMenu () {
        mDefaultMenuId = -1;
        mDefaultMenuItemClickListener = null;
    }

    public void setContentView(ViewGroup contentView) {
        mContentView = contentView;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setCoordinator(ICoordinator coordinator) {
        mCoordinator = coordinator;
    }

    /**
     * Rejects -1 and null because together they are the no-default-menu marker that
     * isDefaultMenuInUse tests.
     */
    public void setDefaultMenu(int menuId, Toolbar.OnMenuItemClickListener listener) {
        if (menuId == -1 || listener == null) {
            throw new RuntimeException("Don't send default values through this method. Use removeDefaultMenu() if you want to remove the default menu, and send valid values if you are actually assigning a default menu.");
        }

        mDefaultMenuId = menuId;
        mDefaultMenuItemClickListener = listener;
    }

    public void setFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setLoaderManager(LoaderManager loaderManager) {
        mLoaderManager = loaderManager;
    }

    public void setNewFragmentManager(android.app.FragmentManager newFragmentManager) {
        mNewFragmentManager = newFragmentManager;
    }

    public void setScreenMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        mScreenMenuItemClickListener = listener;
    }

    /**
     * Shows a screen into a specified view.
     *
     * @param screen Instance of screen to show.
     * @param container View to show the screen into.
     */
    public AbstractScreen<? extends AbstractPresenter> show(final AbstractScreen<? extends AbstractPresenter> screen, final ViewGroup container) {
        // All work runs later on the Handler, and the screen is returned right away before it is
        // attached; mBundle is read when the runnable runs, not when show is called.
        mHandler.post(new Runnable()
        {
            @Override
            public void run() {
                try {
                    // After app shutdown the request is dropped, and the finally block still
                    // clears mBundle.
                    if(mAppStopped) {
                        return;
                    }

                    if (ClientConfig.get().isDebugMode()) {
                        String origin = mBundle == null ? "not provided" : mBundle.getString(ORIGIN, "not provided");
                        Log.d(TAG, "Showing screen " + screen.getName() + " into container " + container + ". Origin is " + origin);
                    }

                    String tag = String.valueOf(container.getTag());
                    // The container tag holds the name of the screen now shown in it, so this
                    // finds the screen to replace.
                    AbstractScreen<? extends AbstractPresenter> oldScreen = findScreenByName(tag);

                    if (oldScreen != null) {
                        // An already-existing screen hides the old one fully; synchronousHide
                        // clears mBundle, so it is saved and restored for the new screen's
                        // onStart.
                        if (screen.getState() != EScreenState.CREATED) {
                            Bundle bundle = mBundle;
                            synchronousHide(oldScreen, container);
                            mBundle = bundle;
                        } else {
                            // A freshly created screen only transitions the old one out when it is
                            // a different screen; the stack is not popped for it, and the
                            // container is cleared just below anyway.
                            if (!screen.getName().equals(tag)) {
                                transitionOut(oldScreen);
                            }
                        }
                    }

                    container.removeAllViews();
                    container.setTag(screen.getName());

                    // detach the layout from any previous parent before adding it
                    if (screen.getLayout().getParent() != null) {
                        ((ViewGroup)screen.getLayout().getParent()).removeView(screen.getLayout());
                    }

                    // The layout is added filling the container in both directions.
                    android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                    container.addView(screen.getLayout(), layoutParams);


                    transitionIn(screen);

                    // The coordinator never enters the back stack; other screens do unless the
                    // bundle sets ADD_TO_STACK to false.
                    boolean addToStack = screen != mCoordinator && (mBundle == null || mBundle.getBoolean(ADD_TO_STACK, true));
                    if(addToStack){
                        push(screen.getDescriptor());
                    }
                } catch (Exception e){
                    String origin = mBundle == null ? "not provided" : mBundle.getString(ORIGIN, "not provided");
                    String report = "FATAL: Could not show screen " + screen.getClass().getSimpleName();
                    report += " into container " + container + ". Origin is " + origin;
                    Log.e(TAG, report, e);
                    throw new RuntimeException(report);
                }
                finally {
                    mBundle = null;
                }
            }
        });

        return screen;
    }


    /** Creates the screen, or reuses a cached one, and shows it into a container.
     *
     * @param screenToCreate
     * @param container
     */
    public AbstractScreen<? extends AbstractPresenter> show(IScreenEnum screenToCreate, ViewGroup container) {
        // create() runs on the caller's thread, so onCreate sees the current bundle before show
        // posts its work.
        AbstractScreen<? extends AbstractPresenter> newScreenInstance = create(screenToCreate);
        return show(newScreenInstance, container);
    }

    public AbstractScreen<? extends AbstractPresenter> show(IScreenEnum screen, IScreenContainerEnum container) {
        // The container is resolved now; an id not found in the content view passes a null
        // container to the posted show.
        if (mContentView == null) {
            throw new RuntimeException("Content view was not set with #setContentView() method on activity creation");
        }

        ViewGroup containerLayout = getContainerView(container);
        return show(screen, containerLayout);
    }

    /**
     * Runs on the caller's thread; hide() posts it to the Handler. Nothing happens when the
     * screen's layout is not inside this container, which keeps a stale request from clearing a
     * container that now shows something else.
     */
    public void synchronousHide(AbstractScreen<? extends AbstractPresenter> screen, ViewGroup container) {
        try
        {
            boolean containersMismatch = screen.getLayout().getParent() != container;

            if (mAppStopped || containersMismatch) {
                return;
            }

            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Hiding screen " + screen.getName() + " from container " + container);
            }

            transitionOut(screen);

            if (screen.getLayout().getParent() != null) {
                ((ViewGroup)screen.getLayout().getParent()).removeView(screen.getLayout());
            }

            container.removeAllViews();
            container.setTag(null);

            // The coordinator is never pushed, so it is not popped; other screens pop their entry
            // and everything above it.
            if (screen != mCoordinator) {
                popAbove(screen.getDescriptor());
            }

        } catch (Exception e) {
            String report = "FATAL: Could not hide screen " + screen.getClass().getSimpleName();
            report += " from container " + container;
            Log.e(TAG, report, e);
            throw new RuntimeException(report);
        }
        finally {
            mBundle = null;
        }
    }

    @Override
    public void update(Observable observable, Object isInTransition) {
        mAppStopped = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns this so calls can be chained, as in useBundle(b).show(...); the bundle then applies
     * to the next create, show or hide only.
     */
    public UiManager useBundle(Bundle pbundle) {
        mBundle = pbundle;
        return this;
    }

    /**
     * Gives the default menu listener the first chance at each click; the screen's listener is
     * asked only when the default one is absent or returns false.
     */
    private class MenuItemClickHandler implements Toolbar.OnMenuItemClickListener {

        private boolean handleWithDefaultMenu (MenuItem menuItem) {
            return isDefaultMenuInUse() && mDefaultMenuItemClickListener.onMenuItemClick(menuItem);
        }

        private boolean handleWithScreenMenu (MenuItem menuItem) {
            return mScreenMenuItemClickListener != null && mScreenMenuItemClickListener.onMenuItemClick(menuItem);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return handleWithDefaultMenu(item) || handleWithScreenMenu(item);
        }
    }

    /**
     * Mirrors the hosting activity's last lifecycle callback; NONE is the value before
     * onActivityCreate.
     */
    public enum EActivityState
    {
        CREATED,
        RESTARTED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED,
        NONE,
    }
}
