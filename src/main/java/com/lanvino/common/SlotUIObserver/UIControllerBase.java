/*
 * Keeps one UI controller per events class, plus a store of saved screen states.
 * addSpecificController keys each controller by the runtime class of the object its
 * getUICtrlEvents returns. getSpecUICtrl looks a controller up by that same class, and
 * shutDownAllUIControllers walks every registered entry. The screen-state methods pass straight
 * through to the ScreenStateStorage instance.
 */
package com.lanvino.common.SlotUIObserver;

import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * class UIControllerBase.
 * Keeps the specific UI controllers, mapped by their events class, and the screen state storage.
 */

public class UIControllerBase
{
    private static final String LOG_TAG = "UIControllerBase";

    //UIControllers
    private HashMap<Class<? extends IBaseUIEvents>, ISpecUICtrlTab<? extends IBaseUIObserver, ? extends IBaseUIObserver, ? extends IBaseUIEvents>> mUIControllers = new HashMap<Class<? extends IBaseUIEvents>, ISpecUICtrlTab<? extends IBaseUIObserver, ? extends IBaseUIObserver, ? extends IBaseUIEvents>>();
    /**
     * Has no value until setIterator runs, which happens at the start of every shutdown pass. If
     * an onUiCtrlShutDown call adds or removes a map entry, the HashMap iterator throws
     * ConcurrentModificationException on its next step.
     */
    private Iterator<Map.Entry<Class<? extends IBaseUIEvents>, ISpecUICtrlTab<? extends IBaseUIObserver, ? extends IBaseUIObserver, ? extends IBaseUIEvents>>> mUIControllersIterator;
    private ScreenStateStorage mScreenStateStorage = new ScreenStateStorage();

    //--------------------------------------------------------------------------------
    /**
     * Gets appropriate ISpecUICtrlTab<? extends IBaseUIObserver> object from
     * instances map according to required event type.
     *
     * @param aClass Events type of requested ISpecUICtrl.
     * @return ISpecUICtrlTab object.
     */
    @SuppressWarnings("unchecked")
    protected ISpecUICtrlTab<? extends IBaseUIObserver, ? extends IBaseUIObserver, ? extends IBaseUIEvents> getSpecUICtrl(Class<? extends IBaseUIEvents> aClass)
    {
        // Stays null when no controller was registered under aClass, so callers must handle null.
        ISpecUICtrlTab<? extends IBaseUIObserver, ? extends IBaseUIObserver, ? extends IBaseUIEvents> loReturnValue = null;

        if (mUIControllers.containsKey(aClass))
        {
            loReturnValue = mUIControllers.get(aClass);
        }

        return loReturnValue;
    }
    //--------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    /**
     * Adds new ISpecUICtrlTab object to Master.
     *
     * @param aNewSpecUIController Object to add.
     */
    @SuppressWarnings("unchecked")
    protected void addSpecificController(ISpecUICtrlTab<? extends IBaseUIObserver, ? extends IBaseUIObserver, ? extends IBaseUIEvents> aNewSpecUIController)
    {
        // The key is the events object's concrete class, not an interface it implements. Lookups
        // must therefore pass that exact class; passing a superinterface finds nothing.
        Class<? extends IBaseUIEvents> aClass = (Class<? extends IBaseUIEvents>)aNewSpecUIController.getUICtrlEvents().getClass();

        // A second controller whose events object has the same class replaces the first one. Only
        // the newer controller is then found or shut down.
        mUIControllers.put(aClass, aNewSpecUIController);
    }
    //--------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    /**
     * Loops through list of objects to shut down, and shuts down the specific UI controller objects.
     */
    protected void shutDownAllUIControllers()
    {
        Log.d(LOG_TAG, "shutDownAllUIControllers() called.");
        // A fresh iterator is built on every call, and controllers stay in the map after shutdown.
        // A repeated call therefore shuts all of them down again.
        setIterator();
        while(mUIControllersIterator.hasNext()) {
            // Controllers are shut down in HashMap order, which has no defined sequence.
            mUIControllersIterator.next().getValue().onUiCtrlShutDown();
        }
    }
    //--------------------------------------------------------------------------------

    private void setIterator() {
        Set<Map.Entry<Class<? extends IBaseUIEvents>, ISpecUICtrlTab<? extends IBaseUIObserver, ? extends IBaseUIObserver, ? extends IBaseUIEvents>>> lMapSet = mUIControllers.entrySet();
        mUIControllersIterator = lMapSet.iterator();
    }
    
    public void saveScreenState(ScreenStateStorage.ScreenKey screenKey, ScreenStateStorage.ScreenState screenState)
    {
        mScreenStateStorage.saveScreenState(screenKey, screenState);
    }
    
    public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey screenKey)
    {
        return mScreenStateStorage.restoreScreenState(screenKey);
    }
}
