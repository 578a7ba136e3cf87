/*
 * Exposes, as static methods, the native operations for stack start-up and shutdown, accounts,
 * media and codec settings, transport and network options, messaging and presence, and handing
 * Java objects to native code. Each method forwards its arguments unchanged to the same-named
 * declaration in SipMain_swigJNI. Nothing is validated, stored or converted in Java. Results are
 * int, boolean, String or nothing depending on the method, so success is not tested the same way
 * across them. With so many same-typed parameters, argument order is the only thing tying a value
 * to its role, and the compiler cannot catch a shifted value.
 */
package com.lanvino.common.suainterface.jni;

public class SipMain_swig {

    /**
     * Any Object is accepted and forwarded. Java checks neither its type nor null, so the caller
     * must meet whatever native code expects of it.
     */
    public static boolean MwiManager_setGlobalReference(Object pObject){
        return SipMain_swigJNI.MwiManager_setGlobalReference(pObject);
    }

    public static boolean SimpleManager_setGlobalReference(Object pObject){
        return SipMain_swigJNI.SimpleManager_setGlobalReference(pObject);
    }

    /**
     * Returns nothing, so unlike SimpleSendTyping below, no native status reaches the caller.
     */
    public static void SimpleSendMessage(String arg1, String arg2, String arg3,int arg4){
        SipMain_swigJNI.SimpleSendMessage(arg1, arg2, arg3, arg4);
    }

    public static int SimpleSendTyping(String arg1, String arg2, int arg3){
        return SipMain_swigJNI.SimpleSendTyping(arg1, arg2, arg3);
    }
    
    /**
     * Seven positional arguments, four of them ints in two runs (arg2 to arg4, and arg7). Swapping
     * two of those ints, or the adjacent Strings arg5 and arg6, compiles unnoticed.
     */
    public static int SimplePublishMyPresence(String arg1, int arg2, int arg3, int arg4, String arg5, String arg6, int arg7){
        return SipMain_swigJNI.SimplePublishMyPresence(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }
    
    public static int SimpleSubscribe(String arg1, int arg2){
        return SipMain_swigJNI.SimpleSubscribe(arg1, arg2);
    }
    
    public static int SimpleUnSubscribe(int arg1){
        return SipMain_swigJNI.SimpleUnSubscribe(arg1);
    }
    
    public static boolean SopiAddrBookSubsClient_setGlobalReference(Object arg1){
        return SipMain_swigJNI.SopiAddrBookSubsClient_setGlobalReference(arg1);
    }

    public static int Subscribe(String jBuddy){
        return SipMain_swigJNI.Subscribe(jBuddy);
    }

    public static boolean CallManager_setGlobalReference(Object arg1){
        return SipMain_swigJNI.CallManager_setGlobalReference(arg1);
    }
    
    public static int checkCpuFeatures(){
        return SipMain_swigJNI.checkCpuFeatures();
    }
    
    public static boolean RegistrationManager_setGlobalReference(Object arg1){
        return SipMain_swigJNI.RegistrationManager_setGlobalReference(arg1);
    }

    /**
     * forceStackInit, initStack and destroyStack return int, int and boolean respectively, so
     * their results cannot be checked with one shared test.
     */
    public static int forceStackInit(){
        return SipMain_swigJNI.forceStackInit();
    }
    
    public static int createSipHeaderInfo(int arg1, int arg2, int arg3, String arg4, String arg5, int arg6){
        return SipMain_swigJNI.createSipHeaderInfo(arg1, arg2, arg3, arg4, arg5, arg6);
    }
    
    public static int onTimerExpiry(int arg1){
        return SipMain_swigJNI.onTimerExpiry(arg1);
    }

    public static void setIgnoreTlsCertVerify(boolean arg1){
        SipMain_swigJNI.setIgnoreTlsCertVerify(arg1);
    }
    
    /**
     * All 32 arguments go through in the order received. They include a run of fourteen ints (arg8
     * to arg21) and booleans at 22 to 24, 27, 28 and 30 to 32, so a value placed one position off
     * usually still compiles. Every call site has to be matched against this exact order.
     */
    public static int addAccount(String arg1, int arg2, String arg3, String arg4, String arg5, String arg6, String arg7, 
            int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14, int arg15, 
            int arg16, int arg17, int arg18, int arg19, int arg20, int arg21, 
            boolean arg22, boolean arg23, boolean arg24, int arg25, int arg26, boolean arg27, boolean arg28, 
            String arg29, boolean arg30, boolean arg31, boolean arg32){
        return SipMain_swigJNI.addAccount(arg1, arg2, arg3, arg4, arg5, arg6, arg7, 
                arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15, 
                arg16, arg17, arg18, arg19, arg20, arg21, 
                arg22, arg23, arg24, arg25, arg26, arg27, arg28, 
                arg29, arg30, arg31, arg32);
    }
    
    /**
     * The account methods identify an account by a String passed unchanged, and native code
     * decides what an unknown value returns.
     */
    public static int deleteAccount(String arg1){
        return SipMain_swigJNI.deleteAccount(arg1);
    }
    
    public static int enableAccount(String arg1){
        return SipMain_swigJNI.enableAccount(arg1);
    }
    
    public static int enableAll(){
        return SipMain_swigJNI.enableAll();
    }
    
    public static int disableAccount(String arg1){
        return SipMain_swigJNI.disableAccount(arg1);
    }
    
    /**
     * disableAll takes two booleans bound only by position, while enableAll takes none.
     */
    public static int disableAll(boolean arg1, boolean arg2){
        return SipMain_swigJNI.disableAll(arg1, arg2);
    }
    
    public static int initStack(){
        return SipMain_swigJNI.initStack();
    }
    
    public static void setUserAgent(String arg1){
        SipMain_swigJNI.setUserAgent(arg1);
    }

    public static int checkRegistration(String arg1){
        return SipMain_swigJNI.checkRegistration(arg1);
    }

    public static boolean destroyStack(){
        return SipMain_swigJNI.destroyStack();
    }

    /**
     * Sixteen positional values: ints at 1 to 3, 5 to 10, 13 and 16, booleans at 4, 14 and 15, and
     * floats at 11 and 12. Only the boolean slots reject an int. An int given for arg11 or arg12
     * silently widens to float, and misplacing one int among the others is not caught.
     */
    public static int setMediaOptions(int arg1, int arg2, int arg3, boolean arg4, int arg5, int arg6, 
            int arg7, 
            int arg8, 
            int arg9, int arg10,
            float arg11, float arg12,
            int arg13, boolean arg14, boolean arg15, int arg16){
        return SipMain_swigJNI.setMediaOptions(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10,arg11, arg12, arg13, arg14, arg15, arg16);
    }

    public static int setMinBufferSizeRec(int arg1){
        return SipMain_swigJNI.setMinBufferSizeRec(arg1);
    }
    
    public static int setMinBufferSizePlay(int arg1){
        return SipMain_swigJNI.setMinBufferSizePlay(arg1);
    }
    
    /**
     * Each set and get pair (auto recording, peak meter mode) keeps its value only in native code.
     * The getter asks native code each time rather than reading a Java copy.
     */
    public static int setAutoRecording(int arg1){
        return SipMain_swigJNI.setAutoRecording(arg1);
    }
    
    public static int getAutoRecording(){
        return SipMain_swigJNI.getAutoRecording();
    }
    
    public static int setPeakMeterMode(int arg1){
        return SipMain_swigJNI.setPeakMeterMode(arg1);
    }
    
    public static int getPeakMeterMode(){
        return SipMain_swigJNI.getPeakMeterMode();
    }
    
    public static int setTransport(int arg1, int arg2) {
        return SipMain_swigJNI.setTransport(arg1,arg2);
    }

    public static int setIMEncryptMode(int arg1, String arg2) {
        return SipMain_swigJNI.setIMEncryptMode(arg1,arg2);
    }

    public static boolean setDnsServers(String arg1, String arg2) {
        return SipMain_swigJNI.setDnsServers(arg1, arg2);
    }

    public static boolean setTsmServer(String arg1) {
        return SipMain_swigJNI.setTsmServer(arg1);
    }
    
    public static boolean setTsmTransport(int arg1, boolean arg2) {
        return SipMain_swigJNI.setTsmTransport(arg1, arg2);
    }
    
    public static void setTscfMediaParams(int arg1, int arg2, boolean arg3) {
        SipMain_swigJNI.setTscfMediaParams(arg1,arg2,arg3);
    }

    public static boolean setStunServer(String arg1, String arg2) {
        return SipMain_swigJNI.setStunServer(arg1,arg2);
    }

    /**
     * setIce, setRport, setPrack and setHashInUri take an int rather than a boolean. Any int value
     * is passed on, and native code interprets it.
     */
    public static boolean setIce(int arg1) {
        return SipMain_swigJNI.setIce(arg1);
    }

    public static boolean setRport(int arg1) {
        return SipMain_swigJNI.setRport(arg1);
    }

    public static boolean setPrack(int arg1) {
        return SipMain_swigJNI.setPrack(arg1);
    }
    
    public static boolean setHashInUri(int arg1) {
        return SipMain_swigJNI.setHashInUri(arg1);
    }
    
    public static void setServerProbationPeriod(int arg1) {
        SipMain_swigJNI.setServerProbationPeriod(arg1);
    }
    
    /**
     * Eleven int arguments in a row, so their order is the only binding to what each controls. A
     * reordered call compiles and runs without complaint on the Java side.
     */
    public static boolean enableCodecs(
            int arg1, int arg2, int arg3, int arg4, 
            int arg5, int arg6, int arg7, int arg8, 
            int arg9, int arg10, int arg11){
        return SipMain_swigJNI.enableCodecs(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11);
    }
    
    public static void enableVideoCodecs(
            int arg1, int arg2){
        SipMain_swigJNI.enableVideoCodecs(arg1, arg2);
    }
    
    public static boolean regEventSubscribeStart(String arg1){
        return SipMain_swigJNI.regEventSubscribeStart(arg1);
    }
    
    public static boolean regEventSubscribeStop(String arg1){
        return SipMain_swigJNI.regEventSubscribeStop(arg1);
    }
    
    public static void setCPUPerformance(int arg1){
        SipMain_swigJNI.setCPUPerformance(arg1);
    }
    
    public static int SetECParams(int arg1, int arg2){
        return SipMain_swigJNI.SetECParams(arg1,arg2);
    }
    
    public static void NotifySpeakerphoneOn(boolean arg1){
        SipMain_swigJNI.NotifySpeakerphoneOn(arg1);
    }
    
    public static String getTscfLibVersion(){
        return SipMain_swigJNI.getTscfLibVersion();
    }
    
    /**
     * The SIP and RTP DSCP setters share the signature (int), so calling the wrong one is not a
     * compile error, and neither validates the value.
     */
    public static void setQosSipDscpValue(int arg1){
        SipMain_swigJNI.setQosSipDscpValue(arg1);
    }
    
    public static void setQosRtpDscpValue(int arg1){
        SipMain_swigJNI.setQosRtpDscpValue(arg1);
    }
    
    public static void setVqMonOptions(int arg1, int arg2, int arg3, int arg4){
        SipMain_swigJNI.setVqMonOptions(arg1,arg2,arg3,arg4);
    }
    
    /**
     * The flag comes first and the String second, and both are forwarded in that order.
     */
    public static void enableVideoForAccount(boolean arg1, String arg2){
        SipMain_swigJNI.enableVideoForAccount(arg1,arg2);
    }
    
    /**
     * The String result comes straight from native code without a null check.
     */
    public static String getRemoteIPAddress(int arg1){
        return SipMain_swigJNI.getRemoteIPAddress(arg1);
    }
}
