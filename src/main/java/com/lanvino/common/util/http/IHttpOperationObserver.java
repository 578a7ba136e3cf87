package com.lanvino.common.util.http;

import com.lanvino.common.util.BriaHttpError;

/**
 * Outcome of an HttpOperation, delivered on the thread that created it.
 */
public interface IHttpOperationObserver
{
    void OnHttpOperationSucceeded(HttpOperation operation);

    void OnHttpOperationFailed(HttpOperation operation, BriaHttpError error);
}
