package com.lanvino.common.controller.facebook;

/**
 * The last status message a friend posted, with its time as the Graph API gives it.
 */
public class FacebookStatus
{
	private final String mMessage;
	private final String mUpdatedTime;

	public FacebookStatus(String message, String updatedTime)
	{
		mMessage = message;
		mUpdatedTime = updatedTime;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public String getUpdatedTime()
	{
		return mUpdatedTime;
	}
}
