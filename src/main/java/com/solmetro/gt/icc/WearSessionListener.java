/*
 * Extends WearListener with callbacks for an opened session, incoming commands and replies, and
 * string messages addressed to a target.
 */
package com.solmetro.gt.icc;

import com.solmetro.gt.wearsupport.WearListener;

public interface WearSessionListener extends WearListener {
    void onOpen();

    void onCommand(IccCommand command) throws IccServiceException;

    void onReply(IccReply reply) throws IccServiceException;

    void onMessage(String target, String message);
}
