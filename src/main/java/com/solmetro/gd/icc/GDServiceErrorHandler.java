/*
 * Lets code outside this package create GDServiceError and GDServiceException, whose constructors
 * are package-private; an IccException goes through GDServiceError to get its mapped code and
 * message.
 */
package com.solmetro.gd.icc;

import com.solmetro.gt.icc.IccException;

public final class GDServiceErrorHandler {

    public final GDServiceError GDServiceError(GDServiceErrorCode errorCode, String message) {
        return new GDServiceError(errorCode,message);
    }

    public final GDServiceException GDServiceException(IccException e) {
        GDServiceError error = new GDServiceError(e);
        return new GDServiceException(error.getErrorCode(),error.getMessage());
    }

}
