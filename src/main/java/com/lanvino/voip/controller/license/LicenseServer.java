/*
 * Sends a serialized licence request to the licence server as an HTTP POST and turns the outcome
 * into a LicenseResponse. A static initializer builds one pooled connection manager and one set of
 * timeout parameters when the class loads, and every validateLicense call shares them through a
 * fresh DefaultHttpClient. The request is retried once after a non-timeout I/O failure. The body
 * is parsed according to whether the status is 200 or 400, and client-side failures are recorded
 * as EInternalStatus values instead of being thrown.
 */
package com.lanvino.voip.controller.license;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.license.xml.LicenseParser;
import com.lanvino.voip.controller.license.xml.element.ClientLicense;
import com.lanvino.voip.controller.license.xml.element.LicenseRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LicenseServer{

	public static final int TARGET_HTTP_PORT = 80;
	public static final int TARGET_HTTPS_PORT = 443;
	/**
	 * In milliseconds; the static initializer uses it as both the connect timeout and the socket
	 * read timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 30000; //30 seconds
	
	public static final String TARGET_HTTPS_URL = "https://license.vendor.example/Service/LicensePool.svc/RegisterClientBinding";
	private static final String LOG_TAG = "LicenseServerBria";
	
	/**
	 * Built once in the static initializer and shared by every call, so concurrent validations
	 * draw on the same pool of connections.
	 */
	private static ThreadSafeClientConnManager manager = null;
	private static HttpParams params = null;
	
	/**
	 * Client-side outcomes recorded on a LicenseResponse through setInternalStatus. Their codes
	 * run from 2000 upward, apart from HTTP statuses and the server's error codes in
	 * ResponseErrorCodes.
	 */
	public enum EInternalStatus {
		eInternalOk					(2000, "Internal OK"),
		eExceptionEncountered		(2001, "Exception encountered"),
		eTimeoutOccured				(2002, "Timeout occured"),
		eCertificationPathValidationFailed  (2003, "Certification path validation failed"),
		eReferenceValidationFailed			(2004, "Reference validation failed"),
		eSignatureValidationFailed			(2005, "Signature validation failed"),
		eNullResponse						(2006, ""),
		/**
		 * Uses the resource-id constructor, so its text is looked up in the current localized
		 * strings each time it is asked for, not fixed at class load.
		 */
		eDeviceIdIsEmpty					(2007, R.string.tDeviceIdEmpty);
		
		private final int mStrResId;
		private final int mStatusCode;
		private final String mStatusCodeDescription;
		
		EInternalStatus(final int statusCode, final String statusCodeDescription){
			mStatusCode = statusCode;
			mStatusCodeDescription = statusCodeDescription;
			mStrResId = 0;
		}
		/**
		 * Leaves the literal description null; getStatusCodeDescription relies on a nonzero
		 * mStrResId to pick the localized text instead.
		 */
		EInternalStatus(final int statusCode, final int strResId){
			mStatusCode = statusCode;
			mStatusCodeDescription = null;
			mStrResId = strResId;
		}
		public int getStatusCode(){
			return mStatusCode;
		}
		public String getStatusCodeDescription(){
			// A constant built from a literal has id 0 and gets its literal back, so eNullResponse
			// returns an empty string rather than null.
			return mStrResId != 0 ? LocalString.getStr(mStrResId) : mStatusCodeDescription;
		}
	}

    static public String rootCaCertString =
        "MIIG0zCCBLugAwIBAgIJAPFn9ecuOuXSMA0GCSqGSIb3DQEBBAUAMIGhMQswCQYDVQQGEwJDQTEZ" +
        "MBcGA1UECBMQQnJpdGlzaCBDb2x1bWJpYTESMBAGA1UEBxMJVmFuY291dmVyMSAwHgYDVQQKExdD" +
        "b3VudGVyUGF0aCBDb3Jwb3JhdGlvbjEZMBcGA1UECxMQQ3VzdG9tZXIgU3VwcG9ydDEmMCQGCSqG" +
        "SIb3DQEJARYXc3VwcG9ydEBjb3VudGVycGF0aC5jb20wHhcNMDkwNTA4MjIyOTIzWhcNMTkwNTA2" +
        "MjIyOTIzWjCBoTELMAkGA1UEBhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExEjAQBgNV" +
        "BAcTCVZhbmNvdXZlcjEgMB4GA1UEChMXQ291bnRlclBhdGggQ29ycG9yYXRpb24xGTAXBgNVBAsT" +
        "EEN1c3RvbWVyIFN1cHBvcnQxJjAkBgkqhkiG9w0BCQEWF3N1cHBvcnRAY291bnRlcnBhdGguY29t" +
        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvFQGY56S28uO2jEd0zgab1TUiXHYRoEQ" +
        "/UcUXhkrHCCF/MskwLGa3uAdf3OY8DnWusuTFOc7UBaVoXPscZoLAAXpmVsfg1jJG0XrCDv299GF" +
        "3m7wUiaMNi7rS11g5+Hv2D40RdPw3Xr8jCT2kF8xpOoHMp4iVfSltDxJRO8rfNg1QtIyF4yKOtTu" +
        "wDmg4olMFN2RsNd6jz+GnsrfWXI9/FoD1rHXoojf5yG+daPtDU1bkjRPUuZwcXJsDJqbPtRrICKv" +
        "5cqnlbNQOaeFSsJBRCO2YKqG3+rG60nRwCrsFpDHD2AzJ0UyNLnw/kJ5HoO/TTf4lWTp/n0DUehk" +
        "AcG07Bweds7mtLP8o+NoxZmA8mQ+K3MAW4yaEjuCsELrpjXsMrsolVeYkHtyBO6nW08g3eWu3aEh" +
        "++I7f9UvhhyIhYmAJk4RVrxSFjyqWA3uNcYNOzSrkKc6nke55tslFE4frxvwNXQvqg9gAa7emr+o" +
        "cIpWpisSlyIG26nQhU877IrCdrZZO6eXraJtuu4ZZVMBUpjjoTHj1VGiOe8n/yjGvmQ5cFvlLYX0" +
        "hvSFzL5RyHP1tYlcVppeFMTs3+Ds1FSkQMszWiR2TllFo9jyNgrUy3nXsfgSFuwTKIirIZixXVTI" +
        "YVZ4r6I/6kaG9VjcCBaVdao3Q4qcxNgNGXP5UPyRJbUCAwEAAaOCAQowggEGMB0GA1UdDgQWBBSx" +
        "nQ/Dbq2d2kf9MKfmlLzgzD6XQjCB1gYDVR0jBIHOMIHLgBSxnQ/Dbq2d2kf9MKfmlLzgzD6XQqGB" +
        "p6SBpDCBoTELMAkGA1UEBhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExEjAQBgNVBAcT" +
        "CVZhbmNvdXZlcjEgMB4GA1UEChMXQ291bnRlclBhdGggQ29ycG9yYXRpb24xGTAXBgNVBAsTEEN1" +
        "c3RvbWVyIFN1cHBvcnQxJjAkBgkqhkiG9w0BCQEWF3N1cHBvcnRAY291bnRlcnBhdGguY29tggkA" +
        "8Wf15y465dIwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQQFAAOCAgEAXehwaWLKhauxASGoG90X" +
        "ikZZJPwrgBcY6bILuYqnZnfuGK/cVg1E+iSdFVHlT4ykQC+gGfsJi8AXX69kzBpKrXljVKv/rtOy" +
        "YDLXeIKQ82UHUF8zaVoxDumqalx17jIo2OB1J1sJUUP+cCONj5VixBYihdlmhHtm9/st9hqhOtAC" +
        "SC/p7zNmX7vx/L52I8JDn88K8a+6BRQIbaiDm4z67kVuXi4+kolyR3Fi5ixtuf6QPoxuxMjkwsZ5" +
        "nMFGT/wSCLtNLT1PcIgXdcOkXreWbsv/dn8ldipRTO/V/BtuOMUzRJ9S+yWyjwyCTrDi6G9uw8ng" +
        "ODEmdqYoWXscIAU/KGRTttt1KOXbf+u8iKyGqCduAeNACUWyPECpRP1xPGVU5iW7GjczLiyGfNkd" +
        "96pslqUlGek6MVar8A7EYT5/DmhlH320TbNpyrsDsDRdRJbR5Jbfok4z+MEjAwNWAA7uNJ4wKTeh" +
        "4lhVUSC5nnuP+g0fTVPUFuC0RgvCmKJzz5wJ/z1XyBS3cUbmvmebJgUsJkVbDsrJdy1szz7qs2dh" +
        "L4xOtPkKvH5hIWtCMONKJXaCUTsTJFNzIWSqh7gE9fFClTP3t4u9lAtFZlGatOKoKtnqMNPwXfDI" +
        "RZtNhCKdYT1bmUoqfzJpVrYpghk8b/yVtAc8OGRTcq0Y5hk2XHA5QTU=";

    
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
	static{
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		// The read timeout also applies to a server that accepts the connection but stalls, and
		// execute then throws SocketTimeoutException.
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT); 
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), TARGET_HTTP_PORT));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), TARGET_HTTPS_PORT));
		
		manager = new ThreadSafeClientConnManager(params, schemeRegistry);
	}
	
	/**
	 * Catches every Exception and returns a response with the licence type always set. On top of
	 * that it carries an internal status, a parsed ClientLicense for 200, a parsed Error for 400,
	 * or only the HTTP code for any other status.
	 */
	public static LicenseResponse validateLicense(final ELicenseType licenseType, final LicenseRequest licenseRequest){
		
		LicenseResponse licenseResponse = new LicenseResponse();
		
		licenseResponse.setLicenseType(licenseType);
		
		try{
		
			String licenseRequestString = LicenseParser.serializeRequest(licenseRequest);
			
	        HttpClient httpClient;
			// A new client per call is cheap because it wraps the shared manager and parameters
			// instead of opening its own pool.
			httpClient = new DefaultHttpClient(manager, params);
			
			// Defaults to the main endpoint; the Utils check below swaps in the partner endpoint.
			String licenseServerUrl = new String(TARGET_HTTPS_URL);
			if (Utils.isMetaswitch())
				licenseServerUrl = "https://license-alt.vendor.example/Partner/LicensePool.svc/RegisterClientBinding";
			HttpPost post = new HttpPost(licenseServerUrl);
			
	        StringEntity strEnt = new StringEntity(licenseRequestString, "UTF-8");
	        
	        post.setEntity(strEnt);
	        post.setHeader("Content-Type", "application/xml");
	        
	        HttpResponse response = null;

	        boolean retry = false;
	        try{
	        	// SocketTimeoutException is a subclass of IOException, so it must be caught first;
	        	// otherwise timeouts would fall into the retry branch and wait another 30 seconds.
	        	response = httpClient.execute(post);
	        }catch(SocketTimeoutException e){
	        	licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eTimeoutOccured);
	        	return licenseResponse;
			}
			catch(IOException e){
				//set retry flag
	        	retry = true;
	        	Log.e(LOG_TAG, e.toString());
			}
	        
			//retry
	        if(retry){
	        	try{
	        		Log.d(LOG_TAG, "Closing expired connections");
				    ClientConnectionManager mgr = httpClient.getConnectionManager();
				    // Discards pooled connections whose keep-alive has expired so the retry is
				    // more likely to open a fresh one. An IOException other than a timeout on this
				    // second attempt reaches the outer catch and becomes eExceptionEncountered.
				    mgr.closeExpiredConnections(); // Close expired connections

		        	response = httpClient.execute(post);
		        }catch(SocketTimeoutException e){
		        	licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eTimeoutOccured);
		        	return licenseResponse;
				}
	        }
	        
			if(response == null){
				licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eNullResponse);
	        }else{
	        	int statusCode = response.getStatusLine().getStatusCode();
	        	// Stored before the body is read, so the HTTP code survives even when reading
	        	// fails and an internal status is set.
	        	licenseResponse.setHttpResponseCode(statusCode);
	        	
	        	StringBuffer sb = new StringBuffer("");
	        	BufferedReader in = null;
	        	try{
	        		in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	 			
	        		String line;
					while ((line = in.readLine()) != null) {
						// Every line, including the last, gets the platform separator appended, so
						// "a\r\nb" arrives as "a" + sep + "b" + sep.
						sb.append(line + LINE_SEPARATOR);
					}

					in.close();
	        	}catch(IOException e){
	        		if(in != null){
	        			// If this close throws, that IOException escapes to the outer catch, which
	        			// sets the same eExceptionEncountered status.
	        			in.close();
	        		}
					Log.e(LOG_TAG, e.getMessage());
					licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eExceptionEncountered);
					return licenseResponse;
				}
	        	
	        	String responseBody = sb.toString();
	                
	            // Any other code, for example 500, leaves neither a client license nor an error on
	            // the response, only the HTTP code set above.
	            if(statusCode == 200) {
	                ClientLicense clientLicense = LicenseParser.parseResponse(responseBody);
	                licenseResponse.setClientLicense(clientLicense);
	            }else if(statusCode == 400) {
	                // on a bad request the License Server responds with an error body, we'll parse it out.
	                com.lanvino.voip.controller.license.xml.element.Error error = LicenseParser.parseResponseError(responseBody);
	                licenseResponse.setError(error);
	            }
	        }

		}
		catch(Exception e){
			Log.e(LOG_TAG, e.getMessage());
			e.printStackTrace();
			// Also covers failures from LicenseParser while serializing the request or parsing
			// either response body.
			licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eExceptionEncountered);
		}
		return licenseResponse;
	}	
}
