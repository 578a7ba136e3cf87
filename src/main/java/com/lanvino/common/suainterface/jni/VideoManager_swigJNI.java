/*
 * Declares the Java entry points of a native video module. Every method is static and native and
 * keeps no Java state, so each call goes straight to the native library, which holds all stream
 * and camera state. Each method is bound on its first call, and if no loaded library supplies it,
 * the JVM throws UnsatisfiedLinkError.
 */
package com.lanvino.common.suainterface.jni;

public class VideoManager_swigJNI {
  /**
   * Takes a plain Object, so nothing on the Java side checks what kind of object the native code
   * receives.
   */
  public final static native boolean VideoManager_setGlobalReference(Object jobj);
  public final static native void SetGl20Supported(int jarg1);
  public final static native void setClassReference(Object jarg1);
  public final static native boolean isVideoStreamTxStarted(int jarg1);
  public final static native boolean swapVideoCamera(int jarg1);
  public final static native boolean isSwapVideoCameraSupported();
  public final static native int getEncodeQualityLevel();
  public final static native boolean setVideoLocalOrientation(int jarg1, int jarg2);
  public final static native boolean pauseVideoStream(int jarg1);
  public final static native boolean resumeVideoStream(int jarg1);
  /**
   * The six int arguments are unnamed here, so their order must match the native implementation
   * exactly; the compiler cannot catch a swapped pair.
   */
  public final static native void setVideoOptions(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6);
  public final static native void setVideoCaptureParams(int jarg1, int jarg2, int jarg3);
  public final static native void setCameraRecorderCaptureParams(int jarg1, int jarg2, int jarg3);
  public final static native void set_NetworkType(int jarg1);
  public final static native void set_UserQualityLevel(int jarg1);
  public final static native int getSentFrameCounter();
  public final static native void setVideoEnable(boolean jarg1);
  public final static native void setSlowDevice(boolean jarg1);
  public final static native void setLandscape(boolean jarg1);
  public final static native boolean activateVideoStream(int jarg1);
  public final static native boolean deactivateVideoStream(int jarg1);
  public final static native void hangupVideoCall(int jarg1);
}
