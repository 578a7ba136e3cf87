/*
 * Manages contact-photo images: it hands out file URIs for a capture file and a crop file in
 * external storage, starts a matching crop activity or a chooser dialog, scales images down and
 * caches thumbnails, and draws circular bitmaps. The capture URI is cached in a field until
 * clearResources resets it, while the crop URI is rebuilt on every call, so asking for either URI
 * creates its temp file if it is missing. onStartCtrl must run first, because the crop chooser and
 * the preview loader both go through the stored controller. Permission checks reach observers
 * through fireOnPhotoPermissionGranted, either at once or later through
 * onRequestPermissionsResult.
 */
package com.lanvino.common.controller.image;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.IOFactory;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.adapters.ImageCropOptionAdapter;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.CropOption;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the controller and its own actions interface, and as the permission callback
 * passed to PermissionHandler, so permission results come back to this same instance.
 */
public class ImageController extends RCtrlBase<IImageCtrlObserver, IImageCtrlActions> implements IImageCtrlActions, IPermissionCallback {
    private static final String TAG = "ImageController";
    /**
     * Fixed file names that getTempFile places directly in the external storage root; these fields
     * are public and not final, so changing them moves where both temp files are created and
     * deleted.
     */
    public static String TEMP_PHOTO_FILE = "BriaTempContactPhoto.jpg";
    public static String TEMP_CROP_FILE = "CropTemp.jpg";
    /**
     * Edge length in pixels used for the crop output (outputX and outputY) and as the target size
     * for getSmallerImage() without arguments.
     */
    private static int sImgSize = 350;
    private IController mController;
    /**
     * Lazily filled by getImageCaptureUri and reset to null by clearResources or
     * setImageCaptureUri.
     */
    private Uri mImageCaptureUri;
    private AlertDialog mAlertDialog;

    @Override
    public IImageCtrlActions getEvents() {
        // Returning this lets callers reach the IImageCtrlActions methods implemented below.
        return this;
    }

    @Override
    public void onStartCtrl(IController aController, Context aContext) {
        // Must be stored before callCropApplication shows its chooser or getFTImagePreview reads
        // the content resolver, since both dereference this field.
        mController = aController;
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {

    }

    @Override
    public Uri getCropImageCaptureUri() {
        // Not cached, so every call runs getTempFile again; it returns null only when external
        // storage is not mounted.
        File file = getTempFile(true);
        return (file != null) ? Uri.fromFile(file) : null;
    }

    @Override
    public Uri getImageCaptureUri() {
        // Only the first successful call builds the URI; later calls return the same value until
        // it is cleared, so a URI set through setImageCaptureUri is kept instead of the default
        // temp file.
        if (mImageCaptureUri == null) {
            File file = getTempFile(false);
            if (file != null) {
                mImageCaptureUri = Uri.fromFile(file);
            }
        }
        return mImageCaptureUri;
    }

    @Override
    public CropResult callCropApplication(final Activity activity, final ClipData photoData) {

        // Stays HasCropApp unless a branch below finds no usable cropper or needs the Google
        // Photos permission.
        CropResult rc = CropResult.HasCropApp;

        //call the standard crop action intent (the user device may not support it)
        Intent browseIntent = new Intent("com.android.camera.action.CROP");
        browseIntent.setType("image/*");
        browseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> specifiedCropper = null;
        try {
            // The query lists every installed activity that handles the crop action for an image
            // MIME type; if it throws, the user sees the same toast as for an empty list and the
            // method returns before touching any URI.
            specifiedCropper = activity.getPackageManager().queryIntentActivities(browseIntent, 0);
        } catch (Exception e) {
            Toast.makeText(activity, Utils.getResourceString("tCantFindCropApp"), Toast.LENGTH_SHORT).show();
            return CropResult.NoCropApp;
        }
        int size = specifiedCropper.size();
        if (size == 0) {
            Toast.makeText(activity, Utils.getResourceString("tCantFindCropApp"), Toast.LENGTH_SHORT).show();
            rc = CropResult.NoCropApp;
        } else {
            // Null only when external storage is not mounted; the method then reports NoCropApp
            // without showing a toast.
            Uri uri = getImageCaptureUri();
            if (uri == null) {
                return CropResult.NoCropApp;
            }
            // The string form is matched below against each cropper's taskAffinity to find the app
            // that owns a Google Photos URI.
            String photoUri = uri.toString();
            browseIntent.setData(uri);
            // Asks for a square 350 by 350 crop at aspect 1:1, written to the crop temp file and
            // not returned inside the result intent.
            browseIntent.putExtra("outputX", sImgSize);
            browseIntent.putExtra("outputY", sImgSize);
            browseIntent.putExtra("aspectX", 1);
            browseIntent.putExtra("aspectY", 1);
            browseIntent.putExtra("scale", true);
            browseIntent.putExtra("return-data", false);
            browseIntent.putExtra("crop", "true");
            browseIntent.putExtra("scaleUpIfNeeded", true);
            browseIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri());

            // Because the grant flags are set, the URIs in the clip data are passed to the crop
            // app with read and write access; without caller data the crop output URI is used.
            if (photoData != null) {
                browseIntent.setClipData(photoData);
            } else {
                browseIntent.setClipData(ClipData.newRawUri("output", getCropImageCaptureUri()));
            }

            // if theres only one crop application then use it otherwise invoke crop dialog
            if (size == 1) {
                ResolveInfo res = specifiedCropper.get(0);
                // With one cropper, a Google Photos URI may be cropped only by the app whose
                // taskAffinity appears in the URI or when the permission is held; otherwise the
                // caller gets NeedGphotosPermission and no activity starts.
                if (isGooglePhoto(photoUri) && !photoUri.contains(res.activityInfo.taskAffinity) && !checkGphotosPermission(activity)) {
                    Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission (1). photoUri:" + photoUri + " cropApp:" + res.activityInfo.taskAffinity);
                    rc = CropResult.NeedGphotosPermission;
                } else {
                    // Copies the prepared intent and pins it to the single resolved activity, so
                    // no system chooser is shown.
                    Intent intent = new Intent(browseIntent);
                    ComponentName cn = new ComponentName(res.activityInfo.packageName, res.activityInfo.name);
                    intent.setComponent(cn);
                    // 212: crop done request code
                    activity.startActivityForResult(intent, 212);
                }
            } else {
                // multiple crop applications found; without the Google Photos permission only the owning app may crop its photo
                boolean findGooglePhotosWhenNotHavePermission = (isGooglePhoto(photoUri)) ? checkGphotosPermission(activity) : true;
                // Each option gets its own copy of browseIntent bound to one component, so
                // choosing an option starts exactly that app.
                final List<CropOption> cropOptions = new ArrayList<CropOption>();
                for (ResolveInfo res : specifiedCropper) {
                    if (findGooglePhotosWhenNotHavePermission || photoUri.contains(res.activityInfo.taskAffinity)) {
                        final CropOption co = new CropOption();
                        co.title = activity.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                        co.icon = activity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                        co.appIntent = new Intent(browseIntent);
                        co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        cropOptions.add(co);
                    }
                }
                // No option survived the filter, meaning the photo is a Google Photos URI, the
                // permission is missing and no listed cropper's taskAffinity appears in the URI;
                // the affinities are logged for diagnosis.
                if (cropOptions.isEmpty()) {
                    StringBuilder cropAppsLog = new StringBuilder("cropApps:");
                    for (ResolveInfo res : specifiedCropper) {
                        cropAppsLog.append(" ").append(res.activityInfo.taskAffinity).append(";");
                    }
                    Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission (" + specifiedCropper.size() + "). photoUri:" + photoUri + " [" + cropAppsLog.toString() + "]");
                    rc = CropResult.NeedGphotosPermission;
                } else if (cropOptions.size() == 1) {
                    activity.startActivityForResult(cropOptions.get(0).appIntent, 212);
                } else {
                    ImageCropOptionAdapter adapter = new ImageCropOptionAdapter(activity, cropOptions);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Utils.getResourceString("tChooseCropApp"));
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The item index from the dialog matches the position in cropOptions,
                            // since the adapter is built from that list.
                            activity.startActivityForResult(cropOptions.get(item).appIntent, 212);
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the chooser deletes both the capture file and the crop
                            // file and resets the capture URI, so a later capture starts fresh.
                            clearResources();
                            clearCropResources();
                        }
                    });

                    mAlertDialog = builder.create();
                    // The dialog is shown through the controller's dialog controller rather than
                    // by calling show on it here; the reference is also kept in mAlertDialog.
                    mController.getDialogCtrl().getEvents().show(mAlertDialog);
                    AndroidLog.i(TAG, "callCropApplication: show Choose Crop Application dialog");
                }
            }
        }
        return rc;
    }

    @Override
    public void clearResources() {
        // Delete decoded image.
        Uri imageUri = getImageCaptureUri();
        if (imageUri != null && imageUri.getPath() != null) {
            final IOFactory ioFact = Factories.getIOFactory();
            File tmpPhotoFile = ioFact.newFile(getImageCaptureUri().getPath());
            if (tmpPhotoFile != null && tmpPhotoFile.exists()) {
                tmpPhotoFile.delete();
            }
        }
        // Resetting the field makes the next getImageCaptureUri rebuild the URI from the default
        // temp file.
        setImageCaptureUri(null);
    }

    @Override
    public void clearCropResources() {
        // Delete cropped image.
        Uri cropUri = getCropImageCaptureUri();
        if (cropUri != null && cropUri.getPath() != null) {
            final IOFactory ioFact = Factories.getIOFactory();
            File tmpCropFile = ioFact.newFile(getCropImageCaptureUri().getPath());
            if (tmpCropFile != null && tmpCropFile.exists()) {
                tmpCropFile.delete();
            }
        }
    }

    @Override
    public Bitmap cropToCircle(Bitmap aBitmap) {

        Bitmap output;
        try {

            // A null input is thrown into the catch below, so the method then returns null without
            // drawing.
            if (aBitmap == null)
                throw new IllegalArgumentException("Got null bitmap");

            final int width = aBitmap.getWidth();
            final int height = aBitmap.getHeight();
            // Drawing goes into a new ARGB_8888 bitmap so the area outside the circle can stay
            // transparent; the input bitmap is not drawn on.
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, width, height);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            // The circle is centred in the bitmap with a radius of half the width, so for 350 by
            // 350 the centre is (175, 175) with radius 175; for a bitmap wider than tall the
            // circle runs past the top and bottom edges.
            canvas.drawCircle(width / 2, height / 2, width / 2, paint);

            // SRC_IN keeps the source pixels only where the white circle was drawn, which cuts the
            // photo to a disc; this mode must be set after the circle is drawn and before the
            // bitmap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(aBitmap, rect, rect, paint);
        } catch (Exception ex) {
            // On any failure the caller gets the unmodified input back instead of null.
            output = aBitmap;
            ex.printStackTrace();
        }
        return output;
    }

    /**
     * Builds the thumbnail folder under the external storage root and the application name, and
     * creates it and any missing parents on each call if it does not exist.
     */
    private String getCachedImagesDir() {
        // just define location
        String cachedImagesPathUri = Environment.getExternalStorageDirectory() + "/" + Utils.getApplicationName() +
                "/ReceivedFiles/_thumbnails";

        // if not exists, create dir
        File downloadsFolder = Factories.getIOFactory().newFile(cachedImagesPathUri);
        if (!downloadsFolder.exists()) {
            downloadsFolder.mkdirs();
        }
        return cachedImagesPathUri;
    }

    /**
     * Maps a source path to its cache file by taking the part after the last slash and cutting at
     * the first dot; for "/x/photo.large.png" the result is the cache folder plus "/photo.jpg".
     * Sources whose names match up to the first dot therefore share one cache file, and an empty
     * input gives null.
     */
    private String getCachedImageUri(String aUri) {
        String cachedNameUri = null;
        String filename;
        if (!TextUtils.isEmpty(aUri)) {
            filename = getImageNameFromUri(aUri);
            if (filename.contains(".")) {
                filename = filename.substring(0, filename.indexOf("."));
            }
            cachedNameUri = getCachedImagesDir() + "/" + filename + ".jpg";
        }
        return cachedNameUri;
    }

    @Override
    public Bitmap getFTImagePreview(String aUri, int size) {
        Bitmap compressImage = null;
        // Without mounted external storage no cache can be read or written, so the method returns
        // null.
        if (isExternalStorageMounted()) {
            String cachedImageUri = getCachedImageUri(aUri);
            try {
                // use the cached small image if present, otherwise scale down the original
                if (fileAlreadyExists(cachedImageUri)) {
                    compressImage = MediaStore.Images.Media.getBitmap(mController.getContext().getContentResolver(), Uri.parse("file://" + cachedImageUri));
                } else {
                    // store small image in cache for future reusage
                    compressImage = saveImage(aUri, cachedImageUri, size);
                }
            } catch (Exception e) {
                // Any decode, read or write failure is logged and the caller gets null, or the
                // bitmap already decoded before the failure.
                Log.e(TAG, "Error while writing cached image on path " + cachedImageUri, e);
            }
        }
        return compressImage;
    }

    private boolean fileAlreadyExists(String cachedImageUri) {
        File cachedImage = Factories.getIOFactory().newFile(cachedImageUri);
        // A zero-length file counts as absent, so the thumbnail is built and written again instead
        // of decoding an empty file.
        return cachedImage.exists() && (cachedImage.length() > 0); // file could exists and be empty
    }

    private Bitmap saveImage(final String aUri, String aCachedImageUri, Integer size) throws IOException {
        String uriStr = aUri;
        if (!uriStr.startsWith("file://")) {
            uriStr = "file://" + uriStr;
        }
        Bitmap compressFile = getSmallerImage(Uri.parse(uriStr), size);
        // The thumbnail is written only when decoding produced an image; otherwise nothing is
        // cached and the null or empty bitmap is still returned.
        if (compressFile != null && compressFile.getHeight() > 0) {
            Log.d(TAG, "saveImage " + aCachedImageUri);
            final OutputStream os = Factories.getIOFactory().newFileOutputStream(aCachedImageUri);
            // Saved as JPEG at quality 70 whatever the source format, which matches the ".jpg"
            // name chosen by getCachedImageUri.
            compressFile.compress(Bitmap.CompressFormat.JPEG, 70, os);
            os.flush();
            os.close();
        }
        return compressFile;
    }

    @Override
    public Bitmap getSmallerImage() {
        final Uri uri = getImageCaptureUri();
        // Scales the current capture file toward sImgSize; null when no capture URI can be made.
        return uri == null ? null : getSmallerImage(uri, sImgSize);
    }

    private String getImageNameFromUri(String aUri) {
        String filename = null;
        if (aUri != null) {
            filename = aUri;
            // Keeps only the text after the last slash; input without a slash is returned whole,
            // and null gives null.
            if (filename.contains("/")) {
                filename = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
            }
        }
        return filename;
    }

    /**
     * Returns the crop or the photo temp file in the external storage root, or null when storage
     * is not mounted; createNewFile creates it only if it is missing, and a failure is logged
     * while the file object is still returned.
     */
    private File getTempFile(boolean isCropTmpFile) {
        File file = null;
        if (isExternalStorageMounted()) {
            final IOFactory ioFact = Factories.getIOFactory();
            if (isCropTmpFile) {
                file = ioFact.newFile(Environment.getExternalStorageDirectory(), TEMP_CROP_FILE);
            } else {
                file = ioFact.newFile(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "create new file " + TEMP_PHOTO_FILE + " was unsuccessful.", e);
            }
        }
        return file;
    }

    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void setImageCaptureUri(Uri aUri) {
        mImageCaptureUri = aUri;
    }

    @Override
    public Bitmap getTransparentCircle(final float aSize, Resources.Theme aTheme) {
        Bitmap b;
        try {
            final Resources resources = Utils.getResources();
            float r = aSize / 2;
            int backByTheme = getThemeBackgroundColor(aTheme, Color.WHITE);
            b = Bitmap.createBitmap((int) aSize, (int) aSize, Bitmap.Config.ARGB_8888);
            b.eraseColor(backByTheme);
            final Canvas c = new Canvas(b);
            c.drawARGB(0, 0, 0, 0);
            final Paint paint = new Paint();
            paint.setColor(resources.getColor(android.R.color.transparent));
            paint.setAntiAlias(true);
            // CLEAR mode makes the drawn circle set its pixels to fully transparent instead of
            // painting a colour.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            c.drawCircle(r, r, r, paint);
        } catch (Exception e) {
            Log.e(TAG, "getTransparentCircle - error: " + e.getMessage());
            b = null;
        }
        return b;
    }

    /**
     * Resolves the theme's windowBackground; a plain colour is used directly, otherwise the
     * referenced drawable is loaded and reduced to one colour. A null theme, or a failure loading
     * the drawable, leaves the given default.
     */
    private int getThemeBackgroundColor(Resources.Theme aTheme, final int aColor) {
        int background = aColor;
        if (aTheme != null) {
            TypedValue windowBackground = new TypedValue();
            aTheme.resolveAttribute(android.R.attr.windowBackground, windowBackground, true);
            // TypedValue marks colour values with types in the FIRST_COLOR_INT to LAST_COLOR_INT
            // range, and for those the colour itself is stored in data.
            if ((windowBackground.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (windowBackground.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                background = windowBackground.data;
            } else {
                try {
                    Drawable backgroundDrawable = Utils.getResources().getDrawable(windowBackground.resourceId);
                    background = getColorFromDrawable(backgroundDrawable, aColor);
                } catch (Exception e) {
                    Log.e(TAG, "getThemeBackgroundColor - unexpected case, e: " + e.getMessage());
                }
            }
        }
        return background;
    }

    /**
     * Reduces a drawable to one colour: a ColorDrawable gives its colour, a StateListDrawable is
     * handled through its current state's drawable, a BitmapDrawable gives its top-left pixel, and
     * any other type keeps the default.
     */
    private int getColorFromDrawable(Drawable aDrawable, final int aDefaultColor) {
        int color = aDefaultColor;
        if (aDrawable instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) aDrawable;
            if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
                color = cd.getColor();
            } else {
                // Before Honeycomb the colour is read by drawing the drawable into a 1 by 1 bitmap
                // and sampling that pixel.
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                cd.setBounds(0, 0, 1, 1);
                cd.draw(c);
                color = b.getPixel(0, 0);
                b.recycle();
            }
        } else if (aDrawable instanceof StateListDrawable) {
            color = getColorFromDrawable(((StateListDrawable) aDrawable).getCurrent(), color);
        } else if (aDrawable instanceof BitmapDrawable) {
            color = ((BitmapDrawable) aDrawable).getBitmap().getPixel(0, 0);
        }
        return color;
    }

    private Bitmap getSmallerImage(Uri uri, int size) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the width and height without allocating pixels; the stream
            // is then used up, so a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;

            // First decode with inJustDecodeBounds=true to check dimensions
            try (InputStream boundsStream = Utils.getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            int sampleSize;
            // The sample size is the longer side divided by the target; 4000 by 3000 with size 350
            // gives 4000 / 350 = 11, so each side is cut by about that factor. An image smaller
            // than size gives 0, which the decoder treats like 1, and a size of 0 throws and is
            // caught, giving null.
            if (imageWidth > imageHeight) {
                sampleSize = imageWidth / size;
            } else {
                sampleSize = imageHeight / size;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            try (InputStream decodeStream = Utils.getContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(decodeStream, null, opts);
            }
        } catch (Exception e) {
            // Failures are logged and null is returned, which callers such as saveImage handle by
            // skipping the cache write.
            Log.e(TAG, "getSmallerImage2 could not get smaller image from " + uri.getPath() + " error message:" + e.getMessage());
        }
        return bitmap;
    }

    private boolean isGooglePhoto(String uri) {
        // Matches any content URI whose authority starts with the Google Android prefix, which is
        // what triggers the permission checks in callCropApplication.
        return uri.startsWith("content://com.google.android.");
    }

    private boolean checkGphotosPermission(Activity activity) {
        return PermissionHandler.checkPermission(activity, "com.google.android.apps.photos.permission.GOOGLE_PHOTOS");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // A result of 0 or more counts as granted, and PERMISSION_DENIED is -1; the loop stops at
        // the first denial. An empty result array leaves granted false, so observers are not told.
        for (int result : grantResults) {
            granted = result >= 0;
            if (!granted) {
                break; //not permitted
            }
        }
        if (granted) {
            // The request code was 210 or 211 from requestPhotoPermission, so the cast to short
            // gives back the same action code the observer expects.
            fireOnPhotoPermissionGranted((short) requestCode);
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean yesNo) {
        // Only logged; whether the explanation is accepted or declined, nothing is sent to
        // observers from here.
        Log.d(TAG, "onExplanationDialogResult - requestCode:" + requestCode + " accepted:" + yesNo);
    }

    @Override
    public void requestPhotoPermission(Activity activity, short appAction) {
        // 210: images from gallery, 211: images from camera
        if (appAction == 210) {
            boolean hasRead = PermissionHandler.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasRead) {
                fireOnPhotoPermissionGranted(appAction);
            } else {
                PermissionHandler.requestPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        210, Utils.getResourceString("tImgFromGalleryPermMissingExpl"), this);
            }
        } else if (appAction == 211) {
            boolean hasCamera = PermissionHandler.checkPermission(activity, Manifest.permission.CAMERA);
            boolean hasRead = PermissionHandler.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            // When everything is already held, observers are told at once; otherwise only the
            // missing permissions are requested, each with its own explanation text, and the
            // outcome comes back through onRequestPermissionsResult with code 211.
            if (hasCamera && hasRead) {
                fireOnPhotoPermissionGranted(appAction);
            } else {
                if (!hasCamera && hasRead) {
                    PermissionHandler.requestPermission(activity,
                            Manifest.permission.CAMERA,
                            211, String.format(Utils.getResourceString("tImgFromCameraPermMissingExpl"), Utils.getResourceString("tCamera")), this);
                } else if (hasCamera && !hasRead) {
                    PermissionHandler.requestPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            211, String.format(Utils.getResourceString("tImgFromCameraPermMissingExpl"), Utils.getResourceString("tPhoneExtStorage")), this);
                } else {
                    PermissionHandler.requestMultiplePermissions(activity,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                            211, Utils.getResourceString("tImgFromCameraPermsMissingExpl"), this);
                }
            }
        }
    }

    /**
     * Sends the action code to every registered observer through the base class notification, so
     * the observer can go on with the gallery or camera action it asked for.
     */
    private void fireOnPhotoPermissionGranted(final short appAction) {
        notifyObserver(new INotificationAction<IImageCtrlObserver>() {
            @Override
            public void execute(IImageCtrlObserver aObserver) {
                aObserver.onPhotoPermissionGranted(appAction);
            }
        });
    }

    /**
     * Result of callCropApplication: a crop was started or a chooser shown, no usable cropper
     * exists or the capture URI could not be made, or the Google Photos permission is needed
     * before the photo can be cropped.
     */
    public enum CropResult {
        HasCropApp,
        NoCropApp,
        NeedGphotosPermission,
    }
}
