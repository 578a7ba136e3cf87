/*
 * Callback invoked with the identifier of a request whose wait has expired.
 */
package com.lanvino.common.util;

public interface ITimeout
{
    public void onTimeout(Object requestId);
}
