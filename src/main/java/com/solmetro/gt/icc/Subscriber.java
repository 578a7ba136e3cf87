/*
 * Registration point for a MessageListener; subscribing may fail with IccServiceException.
 */
package com.solmetro.gt.icc;

public interface Subscriber {
    void subscribe(MessageListener listener) throws IccServiceException;
}
