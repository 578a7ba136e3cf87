/*
 * SIP-typed error built from a SIP status: the base error receives the status value and an empty
 * string, and the status itself is kept for getSipStatus.
 */
package com.lanvino.voip.util;

import com.lanvino.common.util.BriaError;
import com.lanvino.voip.suainterface.ESipStatus;

public class BriaSipError extends BriaError
{
    private ESipStatus mSipStatus;
    
    public BriaSipError(ESipStatus sipStatus)
    {
        super(EErrorType.EERROR_SIP, sipStatus.getValue(), "");
        mSipStatus = sipStatus;
    }

    public ESipStatus getSipStatus() {
        return mSipStatus;
    }
}
