package com.lanvino.common.util.genband;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the photos of personal address book entries across reloads of the address book, keyed
 * like the friend maps (GenbandUtils.getFriendKey).
 */
public class PabAvatarCache
{
    private static final Map<String, Bitmap> sCache = new ConcurrentHashMap<String, Bitmap>();

    /**
     * An entry with a photo puts it in the cache; an entry without one gets the cached photo.
     */
    public static void loadAvatarFromCache(GenbandContactDataObject contact)
    {
        String key = GenbandUtils.getFriendKey(contact);
        Bitmap photo = contact.getLoadedPhotoBitmap();
        if (photo != null)
            sCache.put(key, photo);
        else if (sCache.containsKey(key))
            contact.setPhotoBitmap(sCache.get(key));
    }

    /**
     * Drops the photos of entries that are no longer in the address book.
     */
    public static void removeRedundantFromCache(Map<String, GenbandContactDataObject> addressBook)
    {
        sCache.keySet().retainAll(addressBook.keySet());
    }

    public static void clearCache()
    {
        sCache.clear();
    }
}
