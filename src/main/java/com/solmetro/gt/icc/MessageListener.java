/*
 * Callback contract for status reports, received bundles, lists and chunked data transfers; as in
 * ExtendedMessageListener, the MutableInt arguments are holders an implementation can update so
 * the caller reads back new size or progress values.
 */
package com.solmetro.gt.icc;

import android.os.Bundle;

import org.apache.http.util.ByteArrayBuffer;

public interface MessageListener {
    void notifyStatus(String serviceCode, int messageId, String messageCid,
                      String detail);

    void notifyBundle(String serviceCode, Bundle messageData,
                      String[] messageCids, String messageTid);

    void notifyList(String list, String msgType, String[] messageCids);

    boolean transferData(String messageCid, ByteArrayBuffer strBuffer,
                         ByteArrayBuffer dataBuffer, MutableInt progressIn);

    boolean transferBytes(byte[] data, MutableInt size, String messageCid,
                          MutableInt progressIn, boolean last);
}
