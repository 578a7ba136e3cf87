/*
 * Gives Java code static methods for call control, conferencing, DTMF, muting, volume, recording,
 * audio levels and call statistics. Each method forwards its arguments, in the same order, to the
 * same-named native declaration in CallManager_swigJNI and returns that result unchanged. No
 * method validates, converts or caches anything, and the class has no fields. So any state
 * reported by argument-less queries such as isMicMute is held on the native side. Calling any
 * method before the library implementing those natives is loaded throws UnsatisfiedLinkError.
 */
package com.lanvino.common.suainterface.jni;

public class CallManager_swig {

    public static void setNoDevice(){
        CallManager_swigJNI.setNoDevice();
    }
    
    public static void setDevice(){
        CallManager_swigJNI.setDevice();
    }
    
    /**
     * call_id is forwarded unchecked, and native code decides what an id it does not know
     * produces.
     */
    public static boolean sendRinging(int call_id){
        return CallManager_swigJNI.sendRinging(call_id);
    }
    
    /**
     * with_video and send_sdp are both booleans bound only by position, so swapping them at a call
     * site compiles but changes which flag native code receives.
     */
    public static boolean answer(int call_id, boolean with_video, boolean send_sdp){
        return CallManager_swigJNI.answer(call_id, with_video, send_sdp);
    }
    
    public static boolean hold(int call_id, int use_old_style){
        return CallManager_swigJNI.hold(call_id, use_old_style);
    }
    
    public static boolean resume(int call_id){
        return CallManager_swigJNI.resume(call_id);
    }

    /**
     * The int result comes straight from native code, and native code defines what a negative or
     * zero value means.
     */
    public static int makeCall(String SIP_CALLEE, String jNickname, boolean enableVideo){
        return CallManager_swigJNI.makeCall(SIP_CALLEE, jNickname, enableVideo);
    }

    public static boolean CallManager_hangup(int call_id){
        return CallManager_swigJNI.CallManager_hangup(call_id);
    }

    public static boolean hangupBusy(int call_id){
        return CallManager_swigJNI.hangupBusy(call_id);
    }
    
    public static boolean callDisposition(int call_id, int mode, String contact){
        return CallManager_swigJNI.callDisposition(call_id, mode, contact);
    }
    
    public static boolean hangupAll(){
        return CallManager_swigJNI.hangupAll();
    }
    
    public static boolean transfer(int call_id, String out_uri){
        return CallManager_swigJNI.transfer(call_id, out_uri);
    }
    
    public static boolean transferReplaces(int call_id1, int call_id2){
        return CallManager_swigJNI.transferReplaces(call_id1, call_id2);
    }
    
    /**
     * connectConference and disconnectFromConference take call ids and return int, whereas
     * confConnect and confDisconnect further down take slots and return nothing. All four accept
     * any two ints, so the compiler cannot catch one kind of number passed where the other is
     * expected.
     */
    public static int connectConference(int call1, int call2) {
        return CallManager_swigJNI.connectConference(call1, call2);
    }

    public static int disconnectFromConference(int call1, int call2) {
        return CallManager_swigJNI.disconnectFromConference(call1, call2);
    }
    
    /**
     * The three DTMF senders share the signature (int, String), so picking the wrong one is not a
     * compile error. out_digits is handed over as the same String reference.
     */
    public static boolean sendDtmf2833(int call_id, String out_digits){
        return CallManager_swigJNI.sendDtmf2833(call_id, out_digits);
    }
    
    public static boolean sendDtmfInfo(int call_id, String out_digits){
        return CallManager_swigJNI.sendDtmfInfo(call_id, out_digits);
    }
    
    public static boolean send_DtmfInband(int call_id, String out_digits){
        return CallManager_swigJNI.send_DtmfInband(call_id, out_digits);
    }
    
    public static boolean getCallInfo(int call_id){
        return CallManager_swigJNI.getCallInfo(call_id);
    }
    
    public static void setMicMute (boolean val){
        CallManager_swigJNI.setMicMute(val);
    }
    
    public static void toggleMicMute(){
        CallManager_swigJNI.toggleMicMute();
    }
    
    public static boolean isMicMute(){
        return CallManager_swigJNI.isMicMute();
    }
    
    /**
     * No clamping or range check happens here, so zero, negative, NaN or infinite ratios reach
     * native code as given.
     */
    public static void changeVolume (float ratio){
        CallManager_swigJNI.changeVolume(ratio);
    }
    
    /**
     * The name is forwarded as-is, with no check for null or empty and no file opened in Java. The
     * recording methods below take no arguments, so whatever they write to is chosen by native
     * state.
     */
    public static void setRecordingFileName(String file_name){
        CallManager_swigJNI.setRecordingFileName(file_name);
    }
    
    public static void startRecording(){
        CallManager_swigJNI.startRecording();
    }
    
    public static void stopRecording(){
        CallManager_swigJNI.stopRecording();
    }
    
    public static void pauseRecording(){
        CallManager_swigJNI.pauseRecording();
    }
    
    public static void resumeRecording(){
        CallManager_swigJNI.resumeRecording();
    }
    
    public static boolean isRecordingActive(){
        return CallManager_swigJNI.isRecordingActive();
    }
    
    public static boolean isRecordingPaused(){
        return CallManager_swigJNI.isRecordingPaused();
    }
    
    public static int getMicrophoneLevelDb(){
        return CallManager_swigJNI.getMicrophoneLevelDb();
    }
    
    public static int getSpeakerLevelDb(){
        return CallManager_swigJNI.getSpeakerLevelDb();
    }
    
    public static int getMicrophoneMaxLevelDb(){
        return CallManager_swigJNI.getMicrophoneMaxLevelDb();
    }
    
    public static int getSpeakerMaxLevelDb(){
        return CallManager_swigJNI.getSpeakerMaxLevelDb();
    }
    
    public static boolean initCallStat(int call_id){
        return CallManager_swigJNI.initCallStat(call_id);
    }
    
    /**
     * getRxProcessed and getVideoRxProcessed take no call id, so earlier native state fixes
     * whichever call they report on, not their arguments.
     */
    public static boolean getRxProcessed(){
        return CallManager_swigJNI.getRxProcessed();
    }
    
    public static boolean initVideoStat(int call_id){
        return CallManager_swigJNI.initVideoStat(call_id);
    }
    
    /**
     * Returns the very array reference native code hands back, without copying. Native code fixes
     * its length, the meaning of each element and the effect of hires.
     */
    public static int[] getCallStatParams(boolean hires){
        return CallManager_swigJNI.getCallStatParams(hires);
    }
    
    public static boolean getVideoRxProcessed(){
        return CallManager_swigJNI.getVideoRxProcessed();
    }
    
    public static boolean setCodecMode(int call_id, int mode){
        return CallManager_swigJNI.setCodecMode(call_id, mode);
    }
    
    public static void confConnect(int slot1, int slot2){
        CallManager_swigJNI.confConnect(slot1, slot2);
    }
    
    public static void confDisconnect(int slot1, int slot2){
        CallManager_swigJNI.confDisconnect(slot1, slot2);
    }
    
    public static boolean setTxLevel(int slot, int level){
        return CallManager_swigJNI.setTxLevel(slot, level);
    }
    
    public static int getCurrentTxLevel(int slot){
        return CallManager_swigJNI.getCurrentTxLevel(slot);
    }
    
    /**
     * The String comes straight from native code with no null check, so callers must cope with
     * whatever it returns. getVqmonFinalReprot below behaves the same way.
     */
    public static String getCallStats(int call_id){
        return CallManager_swigJNI.getCallStats(call_id);
    }
    
    public static boolean StopAudioLoopBackTest(){
        return CallManager_swigJNI.StopAudioLoopBackTest();
    }
    
    public static void setTestTone(boolean on){
        CallManager_swigJNI.setTestTone(on);
    }
    
    public static String getVqmonFinalReprot(int call_id){
        return CallManager_swigJNI.getVqmonFinalReprot(call_id);
    }
    
    public static void callFailedStart(){
        CallManager_swigJNI.callFailedStart();
    }
    
    public static void callFailedStop(){
        CallManager_swigJNI.callFailedStop();
    }
    
    public static boolean recoverCall(int call_id){
        return CallManager_swigJNI.recoverCall(call_id);
    }

}
