/*
 * Declares, as static native methods, the entry points that SipMain_swig forwards to, with
 * parameters named only by position. Each binds to its implementation through a name built from
 * the package, class and method name. So renaming, moving or overloading a declaration makes its
 * first call throw UnsatisfiedLinkError. The parameter lists, including the 32-argument addAccount
 * and 16-argument setMediaOptions, must match the native functions in type and order, since the
 * name alone locates them.
 */
package com.lanvino.common.suainterface.jni;

public class SipMain_swigJNI {
    
    /**
     * Object parameters arrive in native code as local references, which are valid only for the
     * duration of the call. Native code can keep the object beyond that only by creating a global
     * reference.
     */
    public final static native boolean MwiManager_setGlobalReference(Object jarg1);
    public final static native boolean SimpleManager_setGlobalReference(Object jarg1);
    public final static native void SimpleSendMessage(String jarg1, String jarg2, String jarg3, int jarg4);
    public final static native int SimpleSendTyping(String jarg1, String jarg2, int jarg3);
    public final static native int SimplePublishMyPresence(String jarg1, int jarg2, int jarg3, int jarg4, String jarg5, String jarg6, int jarg7);
    public final static native int SimpleSubscribe(String jarg1, int jarg2);
    public final static native int SimpleUnSubscribe(int jarg1);
    public final static native boolean SopiAddrBookSubsClient_setGlobalReference(Object jarg1);
    public final static native int Subscribe(String jarg1);
    public final static native boolean CallManager_setGlobalReference(Object jarg1);
    public final static native int checkCpuFeatures();
    public final static native boolean RegistrationManager_setGlobalReference(Object jarg1);
    public final static native int forceStackInit();
    public final static native int createSipHeaderInfo(int jarg1, int jarg2, int jarg3, String jarg4, String jarg5, int jarg6);
    public final static native int onTimerExpiry(int jarg1);
    public final static native void setIgnoreTlsCertVerify(boolean jarg1);
    /**
     * Any edit to this list must be mirrored in the native function and in the wrapper's
     * forwarding call, which passes arg1 to arg32 in the same order.
     */
    public final static native int addAccount(String jarg1, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, 
            int jarg8, int jarg9, int jarg10, int jarg11, int jarg12, int jarg13, int jarg14, int jarg15, 
            int jarg16, int jarg17, int jarg18, int jarg19, int jarg20, int jarg21,
            boolean jarg22, boolean jarg23, boolean jarg24, int jarg25, int jarg26, boolean jarg27, boolean jarg28, 
            String jarg29, boolean jarg30, boolean jarg31, boolean jarg32);
    public final static native int deleteAccount(String jarg1);
    public final static native int enableAccount(String jarg1);
    public final static native int enableAll();
    public final static native int disableAccount(String jarg1);
    public final static native int disableAll(boolean jarg1, boolean jarg2);
    public final static native int initStack();
    public final static native void setUserAgent(String jarg1);
    public final static native int checkRegistration(String jarg1);
    public final static native boolean destroyStack();
    /**
     * Like addAccount, its types must line up slot for slot with both the wrapper and the native
     * function. The two floats at 11 and 12 are the only float parameters in this class.
     */
    public final static native int setMediaOptions(int jarg1, int jarg2, int jarg3, boolean jarg4, int jarg5, int jarg6, 
            int jarg7, 
            int jarg8, 
            int jarg9, int jarg10, 
            float jarg11, float jarg12, int jarg13, boolean jarg14, boolean jarg15, int jarg16);

    public final static native int setMinBufferSizeRec(int jarg1);
    public final static native int setMinBufferSizePlay(int jarg1);
    public final static native int setAutoRecording(int jarg1);
    public final static native int getAutoRecording();
    public final static native int setPeakMeterMode(int jarg1);
    public final static native int getPeakMeterMode();
    public final static native int setTransport(int jarg1, int jarg2);
    public final static native int setIMEncryptMode(int jarg1, String jarg2);
    public final static native boolean setDnsServers(String jarg1, String jarg2);
    public final static native boolean setTsmServer(String jarg1);
    public final static native boolean setTsmTransport(int jarg1, boolean jarg2);
    public final static native void setTscfMediaParams(int jarg1, int jarg2, boolean jarg3);
    public final static native boolean setStunServer(String jarg1, String jarg2);
    public final static native boolean setIce(int jarg1);
    public final static native boolean setRport(int jarg1);
    public final static native boolean setPrack(int jarg1);
    public final static native boolean setHashInUri(int jarg1);
    public final static native void setServerProbationPeriod(int jarg1);
    /**
     * Eleven ints with no distinguishing types, so this declaration, the wrapper and the native
     * function must agree on order by convention alone.
     */
    public final static native boolean enableCodecs(
            int jarg1, int jarg2, int jarg3, int jarg4, 
            int jarg5, int jarg6, int jarg7, int jarg8, 
            int jarg9, int jarg10, int jarg11);
    public final static native void enableVideoCodecs(
            int jarg1, int jarg2);

    public final static native boolean regEventSubscribeStart(String jarg1);
    public final static native boolean regEventSubscribeStop(String jarg1);
    public final static native void setCPUPerformance(int jarg1);
    public final static native int SetECParams(int jarg1, int jarg2);
    public final static native void NotifySpeakerphoneOn(boolean jarg1);
    /**
     * String results are Java String references created by native code. A native function may
     * return null, and neither this declaration nor the wrapper checks for it.
     */
    public final static native String getTscfLibVersion();
    public final static native void setQosSipDscpValue(int jarg1);
    public final static native void setQosRtpDscpValue(int jarg1);
    public final static native void setVqMonOptions(int jarg1, int jarg2, int jarg3, int jarg4);
    public final static native void enableVideoForAccount(boolean jarg1, String jarg2);
    public final static native String getRemoteIPAddress(int jarg1);
}
