/*
 * Resolves one participant key on a worker thread by looking up a buddy by XMPP JID and a contact
 * by SIP number. It then picks a display name and a circular photo and posts the resulting
 * ParticipantMatch to the listener through the given Handler. Contact data is applied after buddy
 * data, so a contact's non-blank name and any photo loaded for the contact win. Between steps the
 * thread's interrupt flag is checked, and if it is set a partial match with the name known so far
 * is posted. Every exit path calls clear, so each task object is run once.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.solmetro.gd.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class ParticipantMatcherTask implements Runnable
{
    private static final String TAG = ParticipantMatcherTask.class.getSimpleName();
    
    
    /**
     * Thread that receives the result; ParticipantMatcher passes a Handler created on the thread
     * that constructed the matcher.
     */
    private Handler mHandler;
    private Context mContext;
    private int mPhotoSize;
    private OnParticipantMatchedListener mListener;
    private MatcherKey mKey;
    private String mFallbackName;
    /**
     * Start of the step being timed; stopTimer logs the time since then and resets it.
     */
    private long mStartTime;
    
    public ParticipantMatcherTask(MatcherKey key, Context context, Handler h, OnParticipantMatchedListener listener, String fallbackDisplayName)
    {
        mKey = key;
        mContext = context;
        mHandler = h;
        mListener = listener;
        // Read once here and used as both the requested width and height when decoding from a
        // descriptor.
        mPhotoSize = context.getResources().getDimensionPixelSize(R.dimen.generic_thumbnail_size);
        mFallbackName = fallbackDisplayName;
    }
    
    /**
     * Drops references to the context, listener and key after a result is posted; run relies on
     * mKey, so it must not be called again after this.
     */
    private void clear()
    {
        mKey = null;
        mContext = null;
        mListener = null;
        mHandler = null;
        mFallbackName = null;
    }
    
    private Bitmap loadContactThumbnail(Uri uri) {
        Bitmap bitmap = null;
        AssetFileDescriptor fd = null;
        InputStream is = null;
        
        Log.d(TAG, "Starting contact photo loading");
        
        try {
            // The isBuggyOs flag picks the source: a stream decoded at full size, or a file
            // descriptor decoded with mPhotoSize as the requested size.
            if(Controllers.get().contacts.isBuggyOs())
            {
                is = mContext.getContentResolver().openInputStream(uri);
            } else
            {
                fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
            }


            FileDescriptor descriptor = null;
            if(!Controllers.get().contacts.isBuggyOs() && fd != null){
                descriptor = fd.getFileDescriptor();
            }

            if(Controllers.get().contacts.isBuggyOs() && is != null)
            {
                Log.d(TAG, "Contact photo: decoding stream");
                Bitmap photo = BitmapFactory.decodeStream(is);
                if (photo != null)
                {
                    bitmap = getCircleBitmap(photo);
                } else
                {
                    // Any exception in this try block, including these two, is caught below,
                    // logged, and leaves bitmap null.
                    throw new Exception("Photo stream loading failed, photo is null");
                }
            } else if (descriptor != null)
            {
                Log.d(TAG, "Contact photo: decoding from descriptor");
                Bitmap photo = ImageLoader.decodeSampledBitmapFromDescriptor(descriptor, mPhotoSize, mPhotoSize);
                if (photo != null)
                {
                    bitmap = getCircleBitmap(photo);
                } else
                {
                    throw new Exception("Photo descriptor loading failed, photo is null");
                }
            } else
            {
                Log.d(TAG, "Contact photo not loaded due to an error");
            }
        } catch (Exception ex){
            Log.d(TAG, "Contact photo thumbnail not loaded " + uri + ": " + ex.toString());
            Log.d(TAG, "Contact photo not loaded due to an error");
        } finally {
            // Closes whichever source was opened, on success or failure, and ignores errors from
            // closing.
            if (fd != null)
            {
                try {
                    fd.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
            if (is != null)
            {
                try {
                    is.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }


        return bitmap;
    }
    
    private void notifyMatcherListener(final ParticipantMatch match)
    {
        // The listener is copied before posting because clear() runs right after this call and
        // sets mListener to null; the posted Runnable uses the copy.
        final OnParticipantMatchedListener listener = mListener;
        // With no handler nothing is posted.
        if (mHandler != null)
        {
            mHandler.post(new Runnable()
            {   
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onParticipantMatched(match);
                    }
                }
            });
        }
    }
    
    private void startTimer()
    {
        mStartTime = System.currentTimeMillis();
    }
    
    private void stopTimer(String label)
    {
        long now = System.currentTimeMillis();
        // The elapsed time is measured on every call but logged only in debug mode.
        if (ClientConfig.get().isDebugMode())
        {
            Log.d(TAG, label + " took " + (now - mStartTime) + "ms");
        }
        // Resetting the start time lets back-to-back stopTimer calls measure consecutive steps.
        mStartTime = now;
    }
    
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        if(bitmap == null)
        {
            return null;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // The output is the same size as the source, and ARGB_8888 keeps the pixels outside the
        // circle transparent.
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(outputBitmap);
        final Path path = new Path();

        // The clip circle's diameter equals the shorter side. Example: a 100x60 image gets center
        // (49.5, 29.5) and radius 30, so the left and right edges are cut off.
        path.addCircle(
                (float)(width - 1) / 2,
                (float)(height - 1) / 2,
                (Math.min(width, height) / 2f),
                Path.Direction.CCW
        );

        canvas.clipPath(path);
        // The source and destination rectangles are equal, so the image is drawn unscaled, with
        // bitmap filtering.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));

        System.gc();
        return outputBitmap;
    }

    @Override
    public void run()
    {
        String remoteDisplayName = mFallbackName;
        Buddy buddy = null;
        ContactFullInfo contact = null;
        Bitmap bitmap = null;
        
        // In this case no result is posted at all, unlike the interrupt checks below.
        if (Controllers.isDestroyed())
        {
            Log.e(TAG, "Cannot proceed, controllers are not available");
            clear();
            return;
        }
        
        // Each interrupt check posts a match with the key and the best name found so far, so the
        // listener still gets a result.
        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }
        startTimer();
        
        // String.valueOf turns a null JID into the text "null", so this lookup still runs when
        // only a SIP number is set.
        buddy = Controllers.get().buddy.getBuddy(String.valueOf(mKey.xmppJid), null);
        stopTimer("Buddy search for " + mKey.xmppJid);
        
        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }
        startTimer();
        
        // A null SIP number is passed the same way, as the text "null".
        ContactData data = Controllers.get().contacts.getContactByNumber(String.valueOf(mKey.sipNumber));
        stopTimer("Contact search for " + mKey.sipNumber);
        
        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }
        
        
        if (data != null)
        {
            startTimer();
            // The full contact is built only when a contact was found, and this step is timed on
            // its own.
            contact = new ContactFullInfo(data);
            stopTimer("Full contact creation for " + data.getDisplayName());
        }
        
        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }
        
        if (buddy != null)
        {
            Log.d(TAG, "Checking buddy display name and buddy photo: " + buddy.getDisplayName());
            // Blank or whitespace-only names are skipped, and names are trimmed, e.g. "  Ann "
            // becomes "Ann".
            if (buddy.getDisplayName() != null && !buddy.getDisplayName().trim().isEmpty())
            {
                remoteDisplayName = buddy.getDisplayName().trim();
            }
            
            if (buddy.getAvatarIcon() != null)
            {
                bitmap = getCircleBitmap(buddy.getAvatarIcon());
            }
        }
        
        if (Thread.currentThread().isInterrupted())
        {
            // From this point, an interrupt posts the buddy name but no photo, contact or buddy.
            notifyMatcherListener(new ParticipantMatch(mKey, remoteDisplayName));
            clear();
            return;
        }
        
        // Because this block runs after the buddy block, a non-blank contact name replaces the
        // buddy's name, e.g. buddy "ann.x" and contact "Ann X" give "Ann X".
        if (contact != null)
        {
            Log.d(TAG, "Checking contact display name and contact photo: " + contact.getDisplayName());
            if (contact.getDisplayName() != null && !contact.getDisplayName().trim().isEmpty())
            {
                remoteDisplayName = contact.getDisplayName().trim();
            }
            
            if (Thread.currentThread().isInterrupted())
            {
                notifyMatcherListener(new ParticipantMatch(mKey, remoteDisplayName));
                clear();
                return;
            }
            
            startTimer();
            // The URI thumbnail is tried first, and the contact's own photo is the fallback; the
            // buddy avatar is kept only when both give null.
            Bitmap photo = loadContactThumbnail(contact.getPhotoURI());
            if (photo == null)
            {
                photo = getCircleBitmap(contact.getPhoto());
            }
            stopTimer("Contact photo loading");
            
            if (photo != null)
            {
                bitmap = photo;
            }
        }
        
        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, remoteDisplayName));
            clear();
            return;
        }
        
        Log.d(TAG, "Constructing new match info for " + mFallbackName);
        // The contact and buddy are included even when their names were blank and the fallback
        // name was used.
        ParticipantMatch match = new ParticipantMatch(contact, buddy, remoteDisplayName, bitmap, mKey);
        notifyMatcherListener(match);
        // Runs after the post is queued; notifyMatcherListener holds its own listener reference,
        // so the post stays valid.
        clear();
    }

    
}
