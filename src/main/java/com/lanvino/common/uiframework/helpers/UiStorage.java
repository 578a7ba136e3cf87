/*
 * Lazily created singleton holding one HashMap for the whole process; every method locks the
 * instance, so saves made on one thread are seen by restores on another. String and int keys share
 * that map but never collide: save(1, x) boxes the key to Integer 1, which differs from the String
 * "1".
 */
package com.lanvino.common.uiframework.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide storage that keeps UI state (screens, presenters, pages) across activity
 * re-creation. Keys are strings or ints.
 */
public class UiStorage {

    private static UiStorage mInstance;

    private final Map<Object, Object> mStorage = new HashMap<Object, Object>();

    private UiStorage() {
    }

    /**
     * Locks the class, so two first calls cannot create two instances.
     */
    public static synchronized UiStorage get() {
        if (mInstance == null) {
            mInstance = new UiStorage();
        }
        return mInstance;
    }

    public synchronized void save(String key, Object data) {
        mStorage.put(key, data);
    }

    public synchronized void save(int key, Object data) {
        mStorage.put(key, data);
    }

    public synchronized Object restore(String key) {
        return mStorage.get(key);
    }

    public synchronized Object restore(int key) {
        return mStorage.get(key);
    }

    public synchronized void clear(String key) {
        mStorage.remove(key);
    }

    public synchronized void clear(int key) {
        mStorage.remove(key);
    }

    public synchronized void clearAll() {
        mStorage.clear();
    }
}
