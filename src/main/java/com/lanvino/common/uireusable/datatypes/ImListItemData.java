package com.lanvino.common.uireusable.datatypes;

import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;

/**
 * One row of a conversation list: an instant message with its sender and delivery time.
 */
public class ImListItemData {
	private final EInstantMessageType mType;
	private final String mMessage;
	private final String mRemoteAddress;
	private final String mDeliveredDate;

	/**
	 * @param remoteAddress the sender of an incoming message, null for the user's own messages
	 */
	public ImListItemData(EInstantMessageType type, String message, String remoteAddress, String deliveredDate) {
		mType = type;
		mMessage = message;
		mRemoteAddress = remoteAddress;
		mDeliveredDate = deliveredDate;
	}

	public EInstantMessageType getType() {
		return mType;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public String getDeliveredDate() {
		return mDeliveredDate;
	}
}
