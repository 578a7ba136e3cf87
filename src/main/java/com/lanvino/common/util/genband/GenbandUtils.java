package com.lanvino.common.util.genband;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.io.InputStream;
import java.net.URL;

/**
 * Helpers for GENBAND friends (personal address book entries).
 */
public class GenbandUtils
{
    /**
     * The key of a friend in the friend maps: its account and its name, e.g. "3:alice".
     */
    public static String getFriendKey(String accountId, String contactNick)
    {
        return accountId + ":" + contactNick;
    }

    public static String getFriendKey(GenbandContactDataObject contact)
    {
        return getFriendKey(contact.getAccountId(), contact.getName());
    }

    /**
     * Loads the caller's picture named by the call's Call-Info (a picture URL, e.g.
     * "<http://host/pic.jpg>;purpose=icon") on a worker thread, keeps it as the call's remote
     * photo and shows it in the view.
     */
    public static void loadPhotoBitmapOnDifferentThread(final ImageView view, final CallData call)
    {
        String info = call.getCallInfo();
        if (TextUtils.isEmpty(info))
            return;
        int start = info.indexOf('<');
        int end = info.indexOf('>', start + 1);
        final String url = start >= 0 && end > start ? info.substring(start + 1, end) : info.trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                Bitmap photo = null;
                try {
                    in = new URL(url).openStream();
                    photo = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.w("GenbandUtils", "caller picture not loaded: " + e);
                } finally {
                    Utils.close(in);
                }
                if (photo == null)
                    return;
                final Bitmap loaded = photo;
                call.setRemotePhoto(loaded);
                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(loaded);
                    }
                });
            }
        }, "callerPicture").start();
    }
}
