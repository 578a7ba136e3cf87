/*
 * Tracks device orientation during video and reports changes to one listener. The constructor
 * picks a tablet or smartphone handler, works out whether the screen is naturally landscape, and
 * only then asks for the initial orientation, because both handlers read
 * mNaturalOrientationLandscape. Sensor callbacks go through updateOrientation, which maps the
 * angle with the handler and notifies the listener only when the result differs. Callbacks arrive
 * only between enableListener and disableListener.
 */
package com.lanvino.common.controller.video;

import android.content.Context;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class VideoOrientationManager {
  private VideoData.EOrientation                  mOrientation;
  private OrientationEventListener                mOrientationEventListener;
  private IOrientationChangedListener             mListener;
  private Context                                 mAppContext;
  private boolean                                 mNaturalOrientationLandscape = false;
  private IOrientationHandler                     mOrientationHandler;
  
  public VideoOrientationManager(Context context, IOrientationChangedListener listener) {
    mAppContext = context;
    mListener = listener;
    
    if (Utils.isTabletApp()) {
      mOrientationHandler = new OrientationHandlerTablet();
    } else {
      mOrientationHandler = new OrientationHandlerSmartphone();
    }
    initNaturalOrientation();
    mOrientation = mOrientationHandler.getInitialOrientation();
    
    // Created but not enabled; enableListener starts it.
    mOrientationEventListener = new OrientationEventListener(mAppContext, SensorManager.SENSOR_DELAY_NORMAL) {

      @Override
      public void onOrientationChanged(int orientation) {
        updateOrientation(orientation);
      }
    };
  }
  
  public interface IOrientationHandler {
    public EOrientation getInitialOrientation();
    
    /**
     * @param degrees
     * @return null if current <b>degrees</b> has no associated orientation
     */
    public EOrientation getOrientation(int degrees);
  }
  
  public class OrientationHandlerSmartphone implements IOrientationHandler {
    @Override
    public EOrientation getInitialOrientation() {
      return EOrientation.Portariat;
    }
    
    @Override
    public EOrientation getOrientation(int degrees) {
      // Four 90-degree buckets: 315 to 45 maps to the orientation around 0, then up to 135, up to
      // 225, and below 315. Angles outside 0 to 360, such as the listener's unknown value of -1,
      // match nothing and give null. A naturally landscape screen shifts each bucket by one
      // orientation: 100 degrees gives LandscapeRight when naturally portrait but Portariat when
      // naturally landscape.
      EOrientation orientation = null;
      if (mNaturalOrientationLandscape) {
        if ((degrees >= 315 && degrees <= 360) || (degrees >= 0 && degrees <= 45)) {
          orientation = EOrientation.LandscapeLeft;
        } else if (degrees > 45 && degrees <= 135) {
          orientation = EOrientation.Portariat;
        } else if (degrees > 135 && degrees <= 225) {
          orientation = EOrientation.LandscapeRight;
        } else if (degrees > 225 && degrees < 315) {
          orientation = EOrientation.PortariatRreverse;
        }
      } else {
        if ((degrees >= 315 && degrees <= 360) || (degrees >= 0 && degrees <= 45)) {
          orientation = EOrientation.Portariat;
        } else if (degrees > 45 && degrees <= 135) {
          orientation = EOrientation.LandscapeRight;
        } else if (degrees > 135 && degrees <= 225) {
          orientation = EOrientation.PortariatRreverse;
        } else if (degrees > 225 && degrees < 315) {
          orientation = EOrientation.LandscapeLeft;
        }
      }
      return orientation;
    }
  }
  
  public class OrientationHandlerTablet implements IOrientationHandler {
    private Display mDisplay = null;
    
    @Override
    public EOrientation getInitialOrientation() {
      return getOrientation(0);
    }
    
    @Override
    public EOrientation getOrientation(int degrees) {
      // Ignores degrees and reads the display's current rotation, so sensor events only prompt a
      // re-check. The display is fetched lazily and fetched again on API 17 and later if it has
      // become invalid, since Display.isValid exists only from 17.
      if (mDisplay == null) {
        mDisplay = getWindowManager().getDefaultDisplay(); 
      } else if (Utils.getApiLevel() >= 17 && !mDisplay.isValid()) {
        mDisplay = getWindowManager().getDefaultDisplay();
      }
      int rotation = mDisplay.getRotation();

      // Example: on a naturally portrait screen ROTATION_90 gives Portariat; an unrecognised
      // rotation gives null, which updateOrientation ignores.
      if (rotation == Surface.ROTATION_0) {
        return mNaturalOrientationLandscape  ? EOrientation.LandscapeLeft : EOrientation.LandscapeRight;
      } else if (rotation == Surface.ROTATION_90) {
        return mNaturalOrientationLandscape  ? EOrientation.PortariatRreverse : EOrientation.Portariat;
      } else if (rotation == Surface.ROTATION_180) {
        return mNaturalOrientationLandscape  ? EOrientation.LandscapeRight : EOrientation.LandscapeLeft;
      } else if (rotation == Surface.ROTATION_270) {
        return mNaturalOrientationLandscape  ? EOrientation.Portariat : EOrientation.PortariatRreverse;
      } else {
        return null;
      }
    }
  }

  private WindowManager getWindowManager() {
    return (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
  }

  private boolean isSystemScreenRotationEnabled() {
    // Tablets always pass; on other devices the system auto-rotate setting must be 1, with 0
    // assumed when it is absent.
    return Utils.isTabletApp() || Settings.System.getInt(mAppContext.getContentResolver(),
        Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
  }

  private void updateOrientation(int orientation) {
    // While the phone controller reports vibrating, sensor updates are dropped and the current
    // orientation is kept.
    if (Controllers.get().phone != null && Controllers.get().phone.isVibrating()) {
      return;
    }
    EOrientation oldOrientation = mOrientation;

    EOrientation newOrientation = mOrientationHandler.getOrientation(orientation);
    // A null mapping or an unchanged orientation produces no callback, so the listener hears each
    // change once.
    if (newOrientation != null && newOrientation != oldOrientation) {
      mOrientation = newOrientation;
      if (mListener != null) {
        mListener.onOrientationChanged(mOrientation);
      }
    }
  }

  public void disableListener() {
    mOrientationEventListener.disable();
  }

  public void enableListener() {
    // When rotation is not allowed or the sensor cannot detect orientation, the listener stays off
    // and mOrientation keeps its last value.
    if (isSystemScreenRotationEnabled() && mOrientationEventListener.canDetectOrientation()) {
      mOrientationEventListener.enable();
    } else {
      Log.e("VideoOrientationManager", "Can't detect device orientation!");
    }
  }

  public EOrientation getOrientation(){
    return mOrientation;
  }
  
  /**
   * Infers the unrotated shape from current pixel size and rotation: a tall screen at 90 or 270,
   * or a wide screen at 0 or 180, must be landscape when unrotated. Example: 1080 wide and 1920
   * high at ROTATION_90 gives true. A square screen counts as portrait.
   */
  public void initNaturalOrientation() {
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    if (Utils.getDevice().getScreen().getScreenHeightInPixels() > Utils.getDevice().getScreen().getScreenWidthInPixels()) {
      if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
        mNaturalOrientationLandscape = true;
      } else {
        mNaturalOrientationLandscape = false;
      }
    } else if (Utils.getDevice().getScreen().getScreenHeightInPixels() < Utils.getDevice().getScreen().getScreenWidthInPixels()) {
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
        mNaturalOrientationLandscape = true;
      } else {
        mNaturalOrientationLandscape = false;
      }
    } else {
      mNaturalOrientationLandscape = false;
    }

    // Passport devices are always treated as naturally portrait
    if(Utils.getDeviceModel().equals("Passport")){
      mNaturalOrientationLandscape = false;
    }
  }

  public interface IOrientationChangedListener {
    public void onOrientationChanged(EOrientation orientation);
  }
}
