/*
 * Signs in to a provisioning server and keeps the resulting settings. provisionFromXmlServer POSTs
 * an XML login document from prepareLogin and follows redirects for up to five attempts. On a 200
 * response it parses the body with ProvisioningXmlHandler and adopts the handler class's
 * provisioningData. Failures return false and store a message, which getErrorDescription returns
 * unless the held data carries server error text. Until a successful call, getProvisioningData
 * returns the defaults created in the constructor.
 */
package com.lanvino.voip.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.lanvino.common.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class Provisioning
{
    private static final String LOG_TAG = "Provisioning";
    /**
     * Starts as default data and is replaced only after a successful parse, so it keeps the last
     * good result across later failed calls.
     */
    private ProvisioningData mProvisioningData;
    private String mErrorDescription;
    
    public Provisioning()
    {
        mErrorDescription = new String("");
        mProvisioningData = new ProvisioningData();
    }
       

    // escapes a value for use inside a double-quoted XML attribute
    private static String escapeXml( String value )
    {
        // Null passes through, and string concatenation in prepareLogin then writes the text
        // "null" into the attribute.
        if ( value == null )
        {
            return null;
        }
        // The ampersand is replaced first so that the ampersands of entities added afterwards are
        // not escaped again: a&"b becomes a&amp;&quot;b, not a&amp;&amp;quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("'", "&apos;");
    }

    /**
     * Builds the login document as one string; user and password go through escapeXml because they
     * sit inside double-quoted attributes, while the rest comes from device data and fixed values.
     */
    private String prepareLogin( String user, String password )
    {
        String request = new String("");
        
        request += ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        request += ("<cpc_mobile version=\"1.0\">\n");
    request += (" <login\n");
    request += ( "   user=\"" + escapeXml(user) + "\"\n" );
    request += ( "   password=\"" + escapeXml(password) + "\"\n" );
    
    request += ("   man=\"Android\"\n");
    request += ("   device=\"" + Utils.getDeviceModel() + "\"\n");
    request += ("   os=\"" + Utils.getFirmwareVersion() + "\"\n");
    request += ("   loc=\"en_US\"\n");
    
    String uuid = Utils.getDeviceId();
    
            
    request += ( "   uuid=\"" + uuid + "\"\n" );
    request += ( "   spid=\"metaswitch\"\n" );
    request += ( "   build=\"" + Utils.getFullVersion() + "\" />\n" );
    request += ("</cpc_mobile>\n");
        
        return request;
    }
    
    
    public boolean provisionFromXmlServer(Context context, String urlString, String username, String password )
    {
        Log.d(LOG_TAG, "BriaProvisioning.provisionFromXmlServer() called, context = " + context + ", url = " + urlString);
        String responseData = new String("");

        int num_attempts = 0;
        boolean allDone = false;
        boolean success  = false;
        HttpURLConnection urlConnection = null;
        int responseCode = 0;
        String url = new String(urlString);
        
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
            
            // Static setter, so it changes the redirect default for HttpURLConnection objects
            // created afterwards in the process.
            HttpURLConnection.setFollowRedirects(true);
            Log.d(LOG_TAG, "follow redirects " + urlConnection.getInstanceFollowRedirects() );
            
              String httpRequestString = prepareLogin(username, password);
              // The declared length and the written body both come from getBytes(), so the fixed
              // length matches the bytes sent.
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
                    // Lines are concatenated without separators, so line breaks are dropped before
                    // parsing.
                    responseData += responseLine;
                  }
                  in.close();
                } 
                else if ( (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) && 
                        (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) )
                {
                    String redirectUrl = urlConnection.getHeaderField("Location");
                    Log.d(LOG_TAG, "Got redirection to " + redirectUrl);
                    // A redirect from https to a target not starting with "https:" ends the loop
                    // with the 3xx code, which then fails the call with the server status message.
                    if ( redirectUrl != null && "https".equalsIgnoreCase(requestUrl.getProtocol())
                            && !redirectUrl.regionMatches(true, 0, "https:", 0, 6) )
                    {
                        Log.e(LOG_TAG, "Not following redirection from https to " + redirectUrl);
                        allDone = true;   // all done - terminate the loop 
                    }
                    else
                    {
                        // A null Location is stored here as well; the next pass then throws while
                        // building the URL and returns false with the contact error.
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
              Log.e(LOG_TAG, "Error performing HTTP post request" + e );
              mErrorDescription = "Error Contacting Provisioning Server";
              // The connection is null only if the very first pass failed before a connection was
              // opened.
              if ( urlConnection != null )
              {
                  urlConnection.disconnect();
              }
              return false;
          }
          
          Log.d(LOG_TAG, "closing connection" );
          urlConnection.disconnect();
          
    } while ( !allDone && ( num_attempts < 5 ) );
  
        // Also reached after five redirects in a row or a refused downgrade; success stays false.
        if ( responseCode != HttpURLConnection.HTTP_OK ) 
        { 
          Log.e(LOG_TAG, "Unable to retrieve provisioning data, server status code = " + responseCode);
          mErrorDescription = "Unable to retrieve provisioning data, server status code = " + responseCode;
        }
        else
        {
            
            try 
            {
                //Create a new instance of the SAX driver
                  SAXParserFactory spf = SAXParserFactory.newInstance();
                  SAXParser sp = spf.newSAXParser();
                  XMLReader xr = sp.getXMLReader();
                //create a instance of our XML handler
                ProvisioningXmlHandler provHandler = new ProvisioningXmlHandler();
                xr.setContentHandler(provHandler);
                  Log.d(LOG_TAG, "parsing...");
                
                //parse data                
                Xml.parse(responseData, provHandler);
        
            } catch (Exception e)
            {
                Log.e(LOG_TAG, "XML Parsing Exception = " + e);
                mErrorDescription = "Unable to parse provisioning data";
                return false;
            }           
            // The result is read from a field on the handler class itself, not from provHandler,
            // and replaces the held data only after the parse succeeded.
            mProvisioningData = ProvisioningXmlHandler.provisioningData;       
            success = true;
        }
        return success; 
    }
    
    public String getErrorDescription()
    {
        // Non-empty server error text in the held data wins over the local message; because the
        // held data survives failed calls, error text from an earlier successful parse can still
        // be returned after a later failure.
        return  mProvisioningData.getLoginResponse().errorText.length() > 0 ? 
                mProvisioningData.getLoginResponse().errorText : mErrorDescription ; 
    }
    
    public void setErrorDescription(String val)
    {
        mErrorDescription = val;
    }

    
    public ProvisioningData getProvisioningData()
    {
        return mProvisioningData;
    }
}
