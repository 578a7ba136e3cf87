/*
 * Declares, as static native methods, the entry points that CallManager_swig forwards to, one for
 * each wrapper method. The JVM locates each implementation by a name built from the package, class
 * and method name. So renaming, moving or overloading a method breaks the binding, and its first
 * call throws UnsatisfiedLinkError. Parameter types and order have to agree with the native
 * implementation, since only the name is used to find it.
 */
package com.lanvino.common.suainterface.jni;

public class CallManager_swigJNI {
    /**
     * final stops a subclass from hiding these static declarations, so every caller reaches the
     * same native binding.
     */
    public final static native void setNoDevice();
    public final static native void setDevice();
    /**
     * The jarg names carry no meaning. Each parameter's role is fixed solely by its position,
     * matching the wrapper parameter in the same place.
     */
    public final static native boolean sendRinging(int jarg1);
    public final static native boolean answer(int jarg1, boolean jarg2, boolean jarg3);
    public final static native boolean hold(int jarg1, int jarg2);
    public final static native boolean resume(int jarg1);
    public final static native int makeCall(String jarg1, String jarg2, boolean jarg3);
    public final static native boolean CallManager_hangup(int jarg1);
    public final static native boolean hangupBusy(int jarg1);
    public final static native boolean callDisposition(int jarg1, int jarg2, String jarg3);
    public final static native boolean hangupAll();
    public final static native boolean transfer(int jarg1, String jarg2);
    public final static native boolean transferReplaces(int jarg1, int jarg2);
    public final static native int connectConference(int jarg1, int jarg2);
    public final static native int disconnectFromConference(int jarg1, int jarg2);
    public final static native boolean sendDtmf2833(int jarg1, String jarg2);
    public final static native boolean sendDtmfInfo(int jarg1, String jarg2);
    public final static native boolean send_DtmfInband(int jarg1, String jarg2);
    public final static native boolean getCallInfo(int jarg1);
    public final static native void setMicMute(boolean jarg1);
    public final static native void toggleMicMute();
    public final static native boolean isMicMute();
    public final static native void changeVolume(float jarg1);
    public final static native void setRecordingFileName(String jarg1);
    public final static native void startRecording();
    public final static native void stopRecording();
    public final static native void pauseRecording();
    public final static native void resumeRecording();
    public final static native boolean isRecordingActive();
    public final static native boolean isRecordingPaused();
    public final static native int getMicrophoneLevelDb();
    public final static native int getSpeakerLevelDb();
    public final static native int getMicrophoneMaxLevelDb();
    public final static native int getSpeakerMaxLevelDb();
    public final static native boolean initCallStat(int jarg1);
    public final static native boolean getRxProcessed();
    public final static native boolean initVideoStat(int jarg1);
    /**
     * The array comes back as a reference produced by native code. Native code may return null for
     * any object result, and neither this declaration nor the wrapper checks for it.
     */
    public final static native int[] getCallStatParams(boolean jarg1);
    public final static native boolean getVideoRxProcessed();
    public final static native boolean setCodecMode(int jarg1, int jarg2);
    public final static native void confConnect(int jarg1, int jarg2);
    public final static native void confDisconnect(int jarg1, int jarg2);
    public final static native boolean setTxLevel(int jarg1, int jarg2);
    public final static native int getCurrentTxLevel(int jarg1);
    public final static native String getCallStats(int jarg1);
    public final static native boolean StopAudioLoopBackTest();
    public final static native void setTestTone(boolean jarg1);
    public final static native String getVqmonFinalReprot(int jarg1);
    public final static native void callFailedStart();
    public final static native void callFailedStop();
    public final static native boolean recoverCall(int jarg1);
}
