package com.lanvino.common.util.http;

/**
 * A request for a web view to post: the address and the form-encoded body.
 */
public class HttpRequestParams
{
    private final String mUrl;
    private final byte[] mPostData;

    public HttpRequestParams(String url, byte[] postData)
    {
        mUrl = url;
        mPostData = postData;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public byte[] getPostData()
    {
        return mPostData;
    }
}
