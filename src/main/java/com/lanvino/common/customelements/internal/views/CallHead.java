/*
 * Round contact-photo view with a small state icon in its bottom-right corner, driven by a
 * CallHeadData and a call head controller. The constructor sizes the view, attaches the
 * controller, binds the head data, then builds the two image views. The controller must be
 * attached first because building the views calls updateIcon, which asks it for the head's state.
 * setHeadImage scales a bitmap, clips it to a circle and adds a blurred shadow, while a click
 * activates the head and reports it to the controller.
 */
package com.lanvino.common.customelements.internal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

@SuppressLint("ViewConstructor")
public class CallHead extends RelativeLayout {

    private int mSize;
    private CallHeadData mHead;
    private ImageView mImage, mIcon;
    private ICallHeadCtrlActions mCallHeadC;

    /**
     * Creates a call head view for the given head data.
     *
     * @param context current context
     * @param head calling head data (non-null)
     * @param callheadController callhead controller to handle click on head
     */
    public CallHead(final Context context, final CallHeadData head, ICallHeadCtrlActions callheadController) {
        super(context);

        // Converts 72 dp to pixels; at density 2.0 this gives 144, the base for the image size,
        // shadow margin and icon size.
        mSize = (int) (72 * getResources().getDisplayMetrics().density);
        setController(callheadController);
        setHead(head);
        initializeHeadViews(context);

        if (mHead == null) {
            throw new IllegalArgumentException("CallHead must be non-null!");
        }
    }

    /**
     * Returns a new bitmap enlarged by a blur margin of a tenth of mSize, with a dark blurred
     * outline built from the alpha channel behind the original. With mSize 144, blur is 14, so a
     * 142 px image becomes 156 px and is drawn at offset 7, centred in the margin.
     */
    private Bitmap addShadow(Bitmap bm) {
        int blur = (int) (mSize * 0.1);
        int shadowThickness = blur / 2;

        Bitmap shadow = bm.extractAlpha();
        Bitmap outBitmap = Bitmap.createBitmap(bm.getWidth() + blur, bm.getHeight() + blur, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(outBitmap);
        Paint myShadowPaint = new Paint();
        myShadowPaint.setColor(0x90000000);
        myShadowPaint.setMaskFilter(new BlurMaskFilter(blur / 2, BlurMaskFilter.Blur.OUTER));

        mCanvas.drawBitmap(shadow, shadowThickness, shadowThickness, myShadowPaint);
        mCanvas.drawBitmap(bm, shadowThickness, shadowThickness, null);

        return outBitmap;
    }

    private void initializeHeadViews(Context context) {
        mImage = new ImageView(context);
        mIcon = new ImageView(context);

        mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LayoutParams headParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mImage, headParams);
        updateIcon();

        // Place view at bottom right of callhead image 
        LayoutParams stateParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The icon is a square a third of the head size, e.g. 48 px when mSize is 144.
        stateParams.width = mSize / 3;
        stateParams.height = mSize / 3;
        stateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        stateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mIcon, stateParams);
        mIcon.bringToFront();
    }

    @Override
    public boolean equals(Object o) {
        boolean state = false;
        if (this == o) {
            state = true;
        } else if (o != null && getClass() == o.getClass()) {
            CallHead callHeadImage = (CallHead)o;

            // Equality follows the head data, matching hashCode and the view id set in setHead.
            state = mHead.equals(callHeadImage.mHead);
        }
        return state;
    }

    /**
     * Clips the bitmap to a circle whose radius is half the shorter side, then adds the shadow. A
     * null input is returned unchanged; if memory runs out, the uncropped input is returned and a
     * short toast is shown.
     */
    @SuppressLint("NewApi")
    public Bitmap getCircleBitmap(Bitmap head) {
        Bitmap output = head;

        if (head != null) {
            try {
                int width = head.getWidth();
                int height = head.getHeight();

                Bitmap circle = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(circle);

                Path path = new Path();
                path.addCircle((float)(width - 1) / 2, (float)(height - 1) / 2, Math.min((float) width, (float) height) / 2, Path.Direction.CCW);
                canvas.clipPath(path);

                canvas.drawBitmap(head, new Rect(0, 0, head.getWidth(), head.getHeight()), new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));

                output = addShadow(circle);
                // The unshadowed circle is no longer needed once addShadow has drawn it into its
                // own bitmap.
                circle.recycle();
                System.gc();
            } catch(OutOfMemoryError oom) {
                Log.e("View", "Out of memory while cropping to circle", oom);
                Toast.makeText(getContext(), "Low memory", Toast.LENGTH_SHORT).show();
            }
        }

        return output;
    }

    public CallHeadData getHead() {
        return mHead;
    }

    @Override
    public int hashCode() {
        return mHead.hashCode();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // The head is activated before the controller is notified; returning true marks the click
        // as handled.
        mHead.activate();
        mCallHeadC.notifyCallHeadClick(mHead);

        return true;
    }

    public void setController(ICallHeadCtrlActions callHeadController) {
        mCallHeadC = callHeadController;
    }

    public void setHead(CallHeadData head) {
        mHead = head;
        // The view id is the head's hash code, so equal heads get the same id.
        setId(mHead.hashCode());
    }

    public void setHeadImage(Bitmap bm) {
        if( bm != null){
            // Scaled to two pixels under mSize, e.g. 142x142 for 144, before cropping; a null
            // bitmap leaves the current image in place.
            Bitmap scaledBm = Bitmap.createScaledBitmap(bm, mSize - 2, mSize - 2, true);

            mImage.setImageBitmap(getCircleBitmap(scaledBm));
            invalidate();
            requestLayout();
        }
    }

    @Override
    public String toString() {
        return "CallHeadImage[" + getId() + "]:" + mHead.toString();
    }
    
    /**
     * Picks the state icon from the controller's state code for this head and looks the drawable
     * up by name; any code other than 1, 2 or -1 shows the on-call icon.
     */
    public void updateIcon() {
        int id;

        // State codes reported by the call head controller
        switch (mCallHeadC.getCallHeadState(mHead)) {
            case 1:
                id = Utils.getResourceDrawableId("fab_onhold_notification");
                break;
            case 2:
                id = Utils.getResourceDrawableId("fab_videocall_notification");
                break;
            case -1:
                id = Utils.getResourceDrawableId("transparent");
                break;
            default:
                id = Utils.getResourceDrawableId("fab_oncall_notification");
                break;
        }

        mIcon.setImageResource(id);
    }
}
