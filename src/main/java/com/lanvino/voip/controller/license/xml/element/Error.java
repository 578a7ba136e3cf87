package com.lanvino.voip.controller.license.xml.element;

/**
 * The error the licence server answers a bad request with (HTTP 400); codes in ResponseErrorCodes.
 */
public class Error {
    private int mErrorCode;
    private String mText;

    public int getErrorCode() { return mErrorCode; }
    public void setErrorCode(int errorCode) { mErrorCode = errorCode; }
    public String getText() { return mText; }
    public void setText(String text) { mText = text; }
}
