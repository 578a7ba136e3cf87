/*
 * Reports license usage for a given aor to a tracking server and limits how often each aor is
 * reported. performLicenseTracking first checks the shared list of tracked aors and returns true
 * without contacting the server while that aor's next refresh time still lies ahead. Otherwise it
 * POSTs an XML request built by prepareRequest and follows redirects for up to five attempts. It
 * reads the license duration from a 200 response, clamps it and stores a new refresh time for the
 * aor. Every path that returns false leaves the list unchanged.
 */
package com.lanvino.voip.util;

import android.content.Context;
import android.util.Log;

import com.lanvino.common.util.Utils;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.voip.controller.license.xml.LicenseParser;
import com.lanvino.voip.controller.license.xml.element.ClientLicense;
import com.lanvino.voip.controller.license.xml.element.Hardware;
import com.lanvino.voip.controller.license.xml.element.LicenseRequest;
import com.lanvino.voip.controller.license.xml.element.MachineInformation;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LicenseTracking
{
    private static final String LOG_TAG = "LicTracking";

	/**
	 * One entry per aor after a successful report; nextRefresh is in epoch seconds and is compared
	 * with the current time before each request.
	 */
	static class TrackedAor
	{
	  String aor;
	  long nextRefresh; // time in secs to perform the next refresh 

	}
    /**
     * Shared by all calls; iterating a synchronized list requires holding the list's own lock,
     * which both locked blocks in performLicenseTracking do.
     */
    static List<TrackedAor> mTrackedAors = Collections.synchronizedList(new ArrayList<TrackedAor>());
    
	public LicenseTracking ()
	{ 
		mTrackedAors = new Vector<TrackedAor>(); 
	}


	/**
	 * Fills a license request with fixed fields plus identity taken from the device id. The value
	 * LicenseUtil.digestMessageAndEncode returns for the id goes into the machine hash, hard disk
	 * serial and MAC address fields, and the raw id becomes the machine name. Returns the
	 * serialized XML, or an empty string when serialization throws.
	 */
	private static String prepareRequest( String aor, String key )
	{
		String request = new String("");
	    LicenseRequest licenseRequest = new LicenseRequest();
	    licenseRequest.setCertificateId(2);
	    licenseRequest.setInstanceKey("");
	    licenseRequest.setLanguage("en-US");
	    licenseRequest.setLicenseMode("StandAlone");
	    String deviceId = Utils.getDeviceId();
	    String machineHashBase64 = LicenseUtil.digestMessageAndEncode(deviceId);
	    licenseRequest.setMachineHash(machineHashBase64);
	    licenseRequest.setMachineInformation(new MachineInformation()
	            .setHarddiskPnpId("")
	            .setHarddiskSn(machineHashBase64)
	            .setHardware(new Hardware())
	            .setMacAddress(machineHashBase64)
	            .setMotherboard("")
	            );
	    licenseRequest.setMachineName(deviceId);
	    licenseRequest.setUserPortionAor( aor );
	    licenseRequest.setVersion( 4 );
	    licenseRequest.setBrand("mobile/android/mtt/tracking");
	    
	    // Integer division drops the milliseconds, so 1234567 ms becomes 1234 s.
	    long epochSeconds = System.currentTimeMillis() / 1000L;
	    licenseRequest.setClientTime( epochSeconds );
	    
	    licenseRequest.setKey(key);
	    
	    try
	    {
	        request = LicenseParser.serializeRequest(licenseRequest);
	    }
	    catch (Exception e)
	    {
	        Log.e(LOG_TAG, "Unable to build license tracking request " + e.getMessage());
	    }
	    
	    return request;

	}
	
	public static boolean performLicenseTracking( Context context, String urlString, String aor )
	{
    	long now = System.currentTimeMillis()/1000;
        Log.d(LOG_TAG, "performLicenseTracking() url = " + urlString + " now " + now);		
        
        String responseData = new String("");

        int num_attempts = 0;
        boolean allDone = false;
	    HttpURLConnection urlConnection = null;
	    int responseCode = 0;
	    
	    String url = new String(urlString);
	    
	    
	    // The lock covers only this check and is released before the network exchange, so requests
	    // for different aors are not held up behind each other.
	    synchronized(mTrackedAors)
        {
	        try
	        {
	            for (TrackedAor trackedAor : mTrackedAors) 
	            {
	                if ( trackedAor.aor.equals(aor) )
	                {
	                    // Still inside the refresh window, so the call counts as done without
	                    // contacting the server.
	                    if ( now < trackedAor.nextRefresh )
	                    {
	                        Log.d(LOG_TAG, "Skipping LTS for aor " + trackedAor.aor );
	                        return true;
	                    }
	                }
	            }
	            
	        }
	        catch(Exception e)
	        {
	            Log.e(LOG_TAG, "trackedAor error " + e );
	        }
        }
	    
	  // Each pass sends one POST; a redirect only swaps the target url for the next pass, and five
	  // passes is the limit.
	  do
	    {
          ++num_attempts;
          try 
          {
            Log.d(LOG_TAG, "provisioning request to " + url);
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
             
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "text/xml");
            
            // This setter is static, so it changes the redirect default for HttpURLConnection
            // objects created afterwards anywhere in the process.
            HttpURLConnection.setFollowRedirects(true);
            String key = new String( "LTS_KEY_PLACEHOLDER" );
            // The key is chosen from the caller's urlString, not from a redirected url, so
            // following a redirect never changes the key.
            if ( urlString.contains("alphacels") )
            {
                key = "LTS_ALPHA_KEY_PLACEHOLDER";
            }
            
            String httpRequestString = prepareRequest(aor, key);
            // The declared length and the written body both come from getBytes() with the default
            // charset, so they match byte for byte.
            urlConnection.setFixedLengthStreamingMode(httpRequestString.getBytes().length);
    
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(httpRequestString.getBytes());
            out.flush();
            out.close();
              
            responseCode = urlConnection.getResponseCode();
    
            if ( responseCode == HttpURLConnection.HTTP_OK ) 
            {
                allDone = true;   // all done - terminate the loop 
          	    
          	    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        	      
          	    String responseLine = null;
          	    while  ((responseLine = in.readLine()) != null) 
          	    {
          	    	// Lines are joined without separators, so line breaks in the body are dropped
          	    	// before parsing.
          	    	responseData += responseLine;
          	    }
          	    in.close();
            } 
            else if ( (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) && (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) )
            {
            	// redirection
            	
          	    String redirectUrl = urlConnection.getHeaderField("Location");
                Log.d(LOG_TAG, "Got redirection to " + redirectUrl);
                // A redirect from https to a target not starting with "https:" (case-insensitive)
                // ends the loop with its 3xx code still set, which makes the method return false.
                if ( redirectUrl != null && "https".equalsIgnoreCase(requestUrl.getProtocol())
                        && !redirectUrl.regionMatches(true, 0, "https:", 0, 6) )
                {
                    Log.e(LOG_TAG, "Not following redirection from https to " + redirectUrl);
                    allDone = true;   // all done - terminate the loop 
                }
                else
                {
                    // A null Location is stored here too; building a URL from it on the next pass
                    // throws, and the catch returns false.
                    url = redirectUrl;
                }
            }
            else
            {
                allDone = true;   // all done - terminate the loop 
            }
          }
          catch(Exception e)
          {
              Log.e(LOG_TAG, "Error performing LTS request" + e );
              return false;
          }
          
          urlConnection.disconnect();
          
    	} while ( !allDone && ( num_attempts < 5 ) );
	  
	    // Reached with a non-200 code when the server answered with an error, a downgrade was
	    // refused, or five redirects ran out.
	    if ( responseCode != HttpURLConnection.HTTP_OK ) 
	    { 
		  Log.e(LOG_TAG, "Bad LTS response " + responseCode);
		  return false;
	    }
	    else
	    {
	        try
	        {
	            ClientLicense cl = LicenseParser.parseResponse(responseData);
	            int duration = cl.getDuration();
	            
	            Log.d(LOG_TAG, "duration " + duration );
	            
	            // Clamps the server duration to 600 to 259200 seconds: a duration of 120 becomes
	            // 600, 400000 becomes 259200, and 3600 is kept.
	            if ( duration < 60*10 ) // 10 mins
	            {
	                duration = 60*10; 
	            }
	
	            if ( duration > (60*60*24*3) ) // 3 days
	            {
	                duration = 60*60*24*3; 
	            }
	            
	            
	            synchronized(mTrackedAors)
	            {
	                try
	                {
	                    // Drops any earlier entry for this aor before adding the new one, so the
	                    // list keeps a single entry per aor.
	                    Iterator<TrackedAor> trackedAorIterator = mTrackedAors.iterator();
	                    while (trackedAorIterator.hasNext())
	                    {
	                        TrackedAor trackedAor = trackedAorIterator.next();
	                        if ( trackedAor.aor.equals(aor) )
	                        {
	                            trackedAorIterator.remove();
	                            Log.i(LOG_TAG, "Removed trackedAor, size = " + mTrackedAors.size());
	                        }
	                    }
	                    
	                    // The refresh time counts from after the response was parsed, not from the
	                    // start of the call.
	                    long now_secs = System.currentTimeMillis()/1000;

	                    TrackedAor lta = new TrackedAor();
	                    lta.aor = aor;
	                    lta.nextRefresh = now_secs + duration; 

	                    mTrackedAors.add(lta);
	                    Log.i(LOG_TAG, lta.aor + " lts refresh " + lta.nextRefresh );
	                }
	                catch(Exception e)
	                {
	                    // An error while updating the list is only logged; the method still
	                    // returns true.
	                    Log.e(LOG_TAG, "trackedAor error " + e );
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            Log.e(LOG_TAG, "Error parsing LTS response" + e );
	            return false;
	        }
	    }
	    return true;
	}

}
