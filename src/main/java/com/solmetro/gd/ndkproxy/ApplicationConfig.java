package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.GDAppServer;
import com.solmetro.gd.utils.GDInit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton; getConfigValues builds a new map on every call.
 */
public final class ApplicationConfig {

    //-------------------------------------------------------------
    // Singleton pattern for the ApplicationConfig
    //-------------------------------------------------------------
    private static ApplicationConfig instance = null;	

    private Map<String,Object> configValues = null;
    private List<GDAppServer> appServers;

    static {
    	// Runs GDInit.initialize when the class is first loaded, before any instance exists.
    	GDInit.initialize();
    }

    private ApplicationConfig() {
    	this.appServers = new ArrayList<GDAppServer>();
    }
   /**
     * Method to fetch the application config Singleton instance of the ApplicationConfig
     * 
     * @return  ApplicationConfig instance
     */
    public static synchronized ApplicationConfig getInstance()
    {
        if (instance == null) 
        {
            instance = new ApplicationConfig();
        } 
        
        return instance;
    }

    private native void setAppConfigValues();

    /**
     * Synchronized because the configValues field is reused as scratch space during each call.
     */
    public final synchronized Map<String,Object> getConfigValues() {
    	configValues = new HashMap();
    	// The same appServers list object goes into every map, so all returned views share it.
    	configValues.put("appServers", appServers);

        // The native layer fills a fresh map on each call, so results
        // are not appended to earlier ones; the map itself is not
        // handed out, only an unmodifiable view of it
        synchronized (NativeExecutionHandler.nativeLock) {
        	setAppConfigValues();
        }
        Map<String, Object> configValuesInstance = Collections.unmodifiableMap(configValues);	
        // Cleared so the field holds no map between calls; the caller keeps only the view.
        configValues = null;
        return configValuesInstance;
    }
}
