/*
 * Singleton that reads the application policy from the native layer as UTF-8 JSON bytes and
 * exposes it as a string or as a map. getPolicy builds on getPolicyString and converts the JSON
 * object through JSONUtils into a HashMap. No failure propagates: an unreadable policy gives null
 * from getPolicyString and an empty map from getPolicy.
 */
package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.utils.GDInit;
import com.solmetro.gd.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationPolicy{

    //-------------------------------------------------------------
    // Singleton pattern for the ApplicationPolicy
    //-------------------------------------------------------------
    private static ApplicationPolicy instance = null;

    static {
    	GDInit.initialize();
    }

    private ApplicationPolicy() {
    	
    }
   /**
     * Method to fetch the application policy Singleton instance of the ApplicationPolicy
     * 
     * @return  ApplicationPolicy instance
     */
    public static synchronized ApplicationPolicy getInstance()
    {
        if (instance == null) 
        {
            instance = new ApplicationPolicy();
        } 
        
        return instance;
    }

    private native byte[] getAppPolicyString();

    public final synchronized Map<String,Object> getPolicy()
    {
    	String jsonString = getPolicyString();
		if (jsonString == null) {
			return new HashMap<String,Object>();
		}
		Map<String,Object> returnValue = null;
		// Malformed JSON yields an empty map rather than an exception, so a caller cannot tell a
		// bad policy from an empty one.
		try {
			JSONObject JSONmap = new JSONObject(jsonString);
			Map<String, Object> jsonMap = JSONUtils.toMap(JSONmap);
			returnValue = new HashMap<String,Object>(jsonMap);
		} catch (JSONException e) {
			returnValue = new HashMap<String,Object>();
		}

		return returnValue;
    }

    public final synchronized String getPolicyString() {
    	String jsonString = null;
		// Any exception from the native call or from decoding is swallowed and jsonString stays
		// null; a null byte array makes the String constructor throw, so it ends up here too.
		try {
			byte[] jsonStringBytes = getAppPolicyString();

			try {
				jsonString = new String(jsonStringBytes, "UTF-8");
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		return jsonString;
    }
}
