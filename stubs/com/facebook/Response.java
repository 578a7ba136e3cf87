// Stand-in for Response of the Facebook SDK: the answer to a Graph API request, with its object
// or, when the request failed, its error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject mGraphObject;
    private final String mError;

    Response(GraphObject graphObject, String error) {
        mGraphObject = graphObject;
        mError = error;
    }

    /** Null when the request failed. */
    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mGraphObject + ", error: " + mError + "}";
    }
}
