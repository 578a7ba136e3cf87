package com.lanvino.common.SlotUIObserver;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SyncUIObserverDelegate is a synchronous implementation of IObservableDelegate.
 * It manages waiting-to-be-notified observers, stored in <br>
 * mSlotList 	--------List_1 ---------> Observer_1 <br>
 * 				| <br>
 * 				|-------List_2 ---------> Observer_2 <br>
 * 				| <br>
 * 				|-------List_...	<br>
 * 			
 */
public class SyncUIObserverDelegate <T extends IBaseUIObserver> implements IObservableDelegate <T>
{

    /**
     * Maps each void callback, described by MethodDescription, to its weakly held observers. It
     * stays null until assignMethods runs, so attach, detach and notify need that call first.
     */
    Map<MethodDescription, List <WeakReference <? extends T>>>   mSlotList;
    private final String LOG_TAG = SyncUIObserverDelegate.class.getSimpleName();

    /**
     * Attaches observer for sync events from controller
     *
     * @param aObserver observer to attach
     * @throws BadObserverException if observer does not implement basic interface
     */
    public synchronized void attachObserver(T aObserver) throws BadObserverException
    {
        // Only methods declared directly in the observer's own class are matched. Callbacks it
        // merely inherits from a superclass count for nothing here.
        Method lMethods[] = aObserver.getClass().getDeclaredMethods();
        int liCounter = 0;

        for (Method tMethod: lMethods)
        {
            MethodDescription lMethodDescription = new MethodDescription(tMethod);

            /*
             * check if list with "methodparams" already exists
             */
            if (mSlotList.containsKey(lMethodDescription))
            {
                boolean lbExits = false;
                List <WeakReference <? extends T>> lList = mSlotList.get(lMethodDescription);

                /*
                 * lists for "methodparams" exists, check if we add this time observer that is already in
                 */
                for (WeakReference <? extends T> tSlot: lList)
                {
                    // Compared by identity, so one observer instance is stored at most once per
                    // slot. Cleared references return null and never match.
                    T lObserver = (T)tSlot.get();
                    if (lObserver == aObserver)
                    {
                        lbExits = true;
                        break;
                    }
                }

                if (!lbExits)
                    lList.add(new WeakReference<T>(aObserver));

                // Counted even when the observer was already present, so attaching the same
                // observer again does not throw.
                ++liCounter;
            }
        }

        // Thrown only when none of the observer's declared methods matches any slot.
        if (liCounter == 0)
        {
            throw new BadObserverException("Can't attach this observer, must implement <" + aObserver.getClass().getSimpleName() + "> interface !");
        }
    }

    /**
     * Dettaches observer from events
     *
     * @param aObserver observer to detach
     * @throws BadObserverException if observer does not implement basic interface
     */
    public synchronized void detachObserver(T aObserver) throws BadObserverException
    {
        Method lMethods[] = aObserver.getClass().getDeclaredMethods();
        int liCounter = 0;

        for (Method tMethod: lMethods)
        {
            MethodDescription lMethodDescription = new MethodDescription(tMethod);

            // check if list with "methodparams" already exists
            if (mSlotList.containsKey(lMethodDescription))
            {
                // The lists are CopyOnWriteArrayLists from assignMethods, so removing inside the
                // loop below is allowed. The loop keeps walking its own snapshot.
                List <WeakReference <? extends T>> lList = mSlotList.get(lMethodDescription);

                /*
                 * Lists for "methodparams" exists, check if we add this time observer that is already in
                 */
                for (WeakReference <? extends T> tSlot: lList)
                {
                    // Cleared references are skipped here and stay in the list.
                    T lObserver = (T)tSlot.get();
                    if (lObserver != null)
                    {
                        if (lObserver == aObserver)
                            lList.remove(tSlot);
                    }
                }
                ++liCounter;
            }
        }

        if (liCounter == 0)
        {
            throw new BadObserverException("Can't attach this observer, must implement <" + aObserver.getClass().getSimpleName() + "> interface !");
        }
    }

    /**
     * assigns all methods to proper custom lists.
     *
     * @param aClass templated class
     */

    public void assignMethods(T aClass)
    {
        // Replaces the whole map, so observers attached before this call are dropped.
        mSlotList = new HashMap<MethodDescription, List <WeakReference <? extends T>>>();

        // getMethods returns public methods including inherited ones. Object and Proxy methods and
        // any non-void method are filtered out, leaving one slot per void callback.
        for (Method lMethod: aClass.getClass().getMethods())
        {
            // Copy-on-write lets detach remove entries while iterating, and lets notify walk a
            // stable snapshot.
            List <WeakReference <? extends T>> tList = new CopyOnWriteArrayList<WeakReference <? extends T>>();
            String lsMethodClass = lMethod.getDeclaringClass().getName();

            /*
             * Filter methods we don't want
             */
            if (lsMethodClass.equals("java.lang.Object"))
            { /* nope */ }
            else if (lsMethodClass.equals("java.lang.reflect.Proxy"))
            { /* nope */ }
            else if (!lMethod.getReturnType().getName().equals("void"))
            { /* nope */ }
            else
            {
                /*
                 * Add the rest as a new list
                 */
                MethodDescription lMethodDescription = new MethodDescription(lMethod);
                mSlotList.put(lMethodDescription, tList);
            }
        }

    }

    /**
     * Call all observers connected with state changed.
     *
     * @param aMethod    Description of executed method on Observers
     * @param aMethodPar Parameters stored in aMethodDescription tested in runtime
     */
    @SuppressWarnings("unchecked")
    public synchronized void notifyObservers(Method aMethod, Object[] aMethodPar)
    {
        MethodDescription lMethodDescription = new MethodDescription(aMethod);

        // A method with no slot is ignored without any log.
        if (mSlotList.containsKey(lMethodDescription))
        {
            List <WeakReference <? extends T>> lList = mSlotList.get(lMethodDescription);

            for (WeakReference <? extends T> tSlot: lList)
            {
                T lObserver = (T)tSlot.get();
                Method lMethod = null;

                if (lObserver != null)
                {
                    try
                    {
                        // Resolved again on the observer's runtime class by name and parameter
                        // types. Only public methods are found. A failed lookup is logged and that
                        // observer is skipped.
                        lMethod = lObserver.getClass().getMethod(lMethodDescription.MethodName, lMethodDescription.Parameters);
                    }
                    catch (SecurityException e)
                    {
                        Log.e(LOG_TAG, "SecurityException");
                        e.printStackTrace();
                    }
                    catch (NoSuchMethodException e)
                    {
                        Log.e(LOG_TAG, "NoSuchMethodException");
                        e.printStackTrace();
                    }
                }

                if (lMethod != null)
                {
                    try
                    {
                        // Runs on the caller's thread while this delegate's lock is held. An
                        // exception thrown by the observer arrives as InvocationTargetException,
                        // is logged, and the remaining observers are still called.
                        lMethod.invoke(lObserver, aMethodPar);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.e(LOG_TAG, "IllegalArgumentException");
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        Log.e(LOG_TAG, "IllegalAccessException");
                        e.printStackTrace();
                    }
                    catch (InvocationTargetException e)
                    {
                        Log.e(LOG_TAG, "InvocationTargetException");
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
