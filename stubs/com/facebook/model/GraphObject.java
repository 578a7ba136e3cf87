// Stand-in for GraphObject of the Facebook SDK: a Graph API object over its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
