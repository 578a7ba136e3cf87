package com.lanvino.common.suainterface;

/**
 * SIP answer codes the registration reports, each with the explanation shown to the user (empty
 * where the stack's own text says enough).
 */
public enum ESipStatus
{
	Unknown(-1, ""),
	Ok(200, ""),
	BadRequest(400, "The server did not understand the request"),
	Unauthorized(401, "Authentication failed, check the user name and password"),
	Forbidden(403, "Access denied, check the user name and password"),
	NotFound(404, "User not found on the server"),
	ProxyAuthenticationRequired(407, "Proxy authentication failed, check the user name and password"),
	RequestTimeout(408, "The server did not answer in time"),
	IntervalTooBrief(423, "The registration interval is too short for the server"),
	ServerInternalError(500, "The server reported an internal error"),
	ServiceUnavailable(503, "The service is unavailable, try again later"),
	ServerTimeout(504, "The server timed out"),
	Decline(603, "The server declined the request");

	private final int mValue;
	private final String mMsg;

	ESipStatus(int value, String msg)
	{
		mValue = value;
		mMsg = msg;
	}

	public int getValue()
	{
		return mValue;
	}

	public String getMsg()
	{
		return mMsg;
	}

	/**
	 * @return the status with that code, or Unknown
	 */
	public static ESipStatus lookup(int value)
	{
		for (ESipStatus status : values())
		{
			if (status.mValue == value)
				return status;
		}
		return Unknown;
	}
}
