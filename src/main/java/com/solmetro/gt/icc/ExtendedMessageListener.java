/*
 * Callback contract for full messages, lists, cancellations and chunked data transfers; the
 * MutableInt arguments are mutable holders, so an implementation can update size and progress
 * values that the caller reads back after the call returns.
 */
package com.solmetro.gt.icc;

import android.os.Bundle;

import org.apache.http.util.ByteArrayBuffer;

public interface ExtendedMessageListener {
    void notifyFull(String serviceCode, String appCode,
            String messageCid, String type, Bundle messageData,
            String[] messageCids, String messageTid);

    void notifyList(String list, String query, String[] messageCids);

    boolean transferData(String messageCid, ByteArrayBuffer strBuffer,
            ByteArrayBuffer dataBuffer, MutableInt progressIn);

    boolean transferBytes(byte[] data, MutableInt size, String messageCid,
            MutableInt progressIn, boolean last);

    void notifyCancel(String messageCid);
}
