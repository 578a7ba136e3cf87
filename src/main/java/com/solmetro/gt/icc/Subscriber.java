package com.solmetro.gt.icc;

public interface Subscriber {
    void subscribe(MessageListener conn) throws IccServiceException;
}
