/*
 * Singleton that passes GFE discovery work to the native layer. initGfeDiscovery stores the
 * Android Context and then hands this object itself to native code, while gfeChanged forwards a
 * change notification; both write a level-14 log line first. Of the instance fields, only context
 * is assigned in Java code here.
 */
package com.solmetro.gd.ndkproxy;

import android.content.Context;

import com.solmetro.gd.GDAppDetail;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.utils.GDInit;
import com.solmetro.gt.gfe.util.ServicesRegistryEntry;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Vector;

/**
 * Functions and data exposed to the native layer 
 */
public class ApplicationService {

	static {
		GDInit.initialize();
	}
	
	private static ApplicationService instance = null;

	Context context = null;
	String appId = null;
	String appVersion = null;
	String appKey = null;
	ServicesRegistryEntry gfeRegistryEntry = null;
	Vector<GDServiceProvider> servicesProviders = null;
	Vector<GDAppDetail> appDetails = null;

   /**
     * Method to fetch the applicationService Singleton instance 
     * 
     * @return  applicationService instance
     */
    public static synchronized ApplicationService getInstance()
    {
        if (instance == null) 
        {
            instance = new ApplicationService();
        } 
        
        return instance;
    }

	private ApplicationService() {
	};
	
	private native void _initGfeDiscovery(Object object);
	private native void _gfeChanged();

	public void gfeChanged() {
		GTLog.write(14,
				"Application Service","gfeChanged\n");
		_gfeChanged();

	}

	public void initGfeDiscovery(Context context)
	{
		GTLog.write(14,
				"Application Service","initGfeDiscovery\n");
		// The context is stored before the native call, because the native side receives this
		// instance and can reach the field from it.
		this.context = context;
		_initGfeDiscovery(this);
	}
}
