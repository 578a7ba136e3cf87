/*
 * Single-method handler that processes one IccServiceRequest and may fail with
 * IccServiceException.
 */
package com.solmetro.gt.icc;

public interface RequestHandler {
  void handle (IccServiceRequest req) throws IccServiceException;
}
