package com.solmetro.gt.icc;

import com.solmetro.gt.wearsupport.WearListener;

public interface WearSessionListener extends WearListener {
    void onOpen();

    void onCommand(IccCommand conn) throws IccServiceException;

    void onReply(IccReply resp) throws IccServiceException;

    void onMessage(String target, String message);
}
