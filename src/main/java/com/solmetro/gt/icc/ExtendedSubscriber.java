/*
 * Registration point for an ExtendedMessageListener; subscribing may fail with
 * IccServiceException.
 */
package com.solmetro.gt.icc;

public interface ExtendedSubscriber {
    void subscribeExtended(ExtendedMessageListener listener)
            throws IccServiceException;
}
