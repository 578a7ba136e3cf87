/*
 * Checks whether a server-supplied TLS certificate chain, given as encoded certificates, leads to
 * a CA trusted by the platform's default trust store, using PKIX path validation with revocation
 * checking off. The validator tries the full chain first and then shorter leading parts of it.
 * While parsing, it records a readable summary of the first certificate in a static field that
 * getCertInfo returns. That field is shared by all callers and is cleared at the start and at the
 * normal end of each validation.
 */
package com.rendator.sdk.internal;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class Security 
{         
    private Security()
    {
    }
    
    /**
     * Returns the summary recorded by isTlsCertValid. That method clears the field before a normal
     * return, so a non-null value is seen only while a validation is running or after one ended
     * through a caught exception.
     */
    public static String getCertInfo()
    {
        return certAsString == null ? null : certAsString;
    }    
    
    /**
     * Returns true as soon as some leading part of the chain validates against a stock trust
     * anchor. An empty array skips the loop and yields false. A null array throws
     * NullPointerException, which none of the catch blocks handle.
     */
    public static boolean isTlsCertValid(byte[][] encodedCertChain)
    {
    	try
    	{    	    
            // Combine the default trusted CA certificates and the server-supplied certificates to construct
            // and verify a certificate chain corresponding to the server certificate.
            CertificateFactory certFact = CertificateFactory.getInstance("X.509");     
            certAsString = null;
            
            // Initialize TrustManager(s) to stock trusted certificates
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the platform's default trusted CA
            // certificates.
            trustManagerFactory.init((KeyStore)null);
            // The first manager is cast to X509TrustManager, and its accepted issuers become the
            // trust anchors below.
            X509TrustManager trustManager = (X509TrustManager)trustManagerFactory.getTrustManagers()[0];

            // Initialize a CertPathValidator that validates according to PKIX rules.
            Set<TrustAnchor> stockCACertsTrustAnchors = new HashSet<TrustAnchor>();
            for (X509Certificate stockCACert : trustManager.getAcceptedIssuers())
                stockCACertsTrustAnchors.add(new TrustAnchor(stockCACert, null));
            PKIXParameters pkixParameters = new PKIXParameters(stockCACertsTrustAnchors);
            // With revocation checking off, a revoked but otherwise valid chain still passes.
            pkixParameters.setRevocationEnabled(false);
            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
            
            // Try to validate the server certificate chain multiple times, omitting the
            // last certificate from the chain each time, in case the chain contains
            // excess certificates. There are at most N possible certificate chains.
            X509Certificate trustedCAcertInServerChain = null;
            // For a chain of three certificates the attempts cover indices 0 to 2, then 0 to 1,
            // then 0 alone. The first certificate is never dropped.
            for (int numCertsInChain = encodedCertChain.length; numCertsInChain > 0; numCertsInChain--)
            {
                // Assemble the current certificate chain.
                List<X509Certificate> certs = new ArrayList<X509Certificate>(numCertsInChain);
                // Every attempt parses the certificates from bytes again. A malformed entry
                // already throws CertificateException on the first, full-length attempt, which
                // ends the whole call with false.
                for (int idx = 0; idx < numCertsInChain; idx++)
                {                    
                    byte[] encodedCert = encodedCertChain[idx];
                    X509Certificate cert = (X509Certificate)certFact.generateCertificate(new ByteArrayInputStream(encodedCert));
                    // Only the first certificate that yields details is summarised; if
                    // retrieveCertificateDetails returns null, the next parsed certificate is
                    // tried.
                    if(certAsString == null)
                    	certAsString = retrieveCertificateDetails(cert);
                    certs.add(cert);
                }
                CertPath certPath = certFact.generateCertPath(certs);
                
                // Validate the current certificate chain.
                try
                {
                    // A failed validation throws CertPathValidatorException, caught below, so the
                    // loop moves on to a shorter chain.
                    PKIXCertPathValidatorResult pkixCertPathValidatorResult = (PKIXCertPathValidatorResult)certPathValidator.validate(certPath, pkixParameters);
                    trustedCAcertInServerChain = pkixCertPathValidatorResult.getTrustAnchor().getTrustedCert();
                    if (trustedCAcertInServerChain != null)
                        break;
                }
                catch (CertPathValidatorException cpvEx)
                {
                    // Do nothing; thrown when the certificate chain cannot be validated for some reason.
                    ;
                }
            }

            // The field is cleared on this path only; the catch blocks below return without
            // resetting it.
            certAsString = null;
            return trustedCAcertInServerChain != null;
        }
        catch (NoSuchAlgorithmException nsaEx)
        {
            // Failures in setup or in parsing any certificate all report the chain as not valid.
            return false;
        }
        catch (KeyStoreException ksEx)
        {
            return false;
        }
        catch (CertificateException cEx)
        {
            return false;
        }
        catch (InvalidAlgorithmParameterException iapEx)
        {
            return false;
        }
    }
    
    /**
     * Builds a multi-line text summary of one certificate: version, hex serial, subject, issuer,
     * validity in GMT and subject alternative names. It returns null if any exception escapes
     * these steps.
     */
    private static String retrieveCertificateDetails(X509Certificate certificate)
    {
        String details = null;
        
        try
        {
            final int initStringSize = 200;   
            StringBuffer buffer = new StringBuffer(initStringSize);   
            
            buffer.append("Version    : " + certificate.getVersion()); 
            buffer.append("\n"); 
            
            // BigInteger.toString(16) prints the serial in hexadecimal without leading zeros.
            buffer.append("Serial     : " + certificate.getSerialNumber().toString(16)); 
            buffer.append("\n"); 
            
            buffer.append("Subject    : " + certificate.getSubjectX500Principal().getName()); 
            buffer.append("\n"); 
            
            buffer.append("Issuer     : " + certificate.getIssuerX500Principal().getName()); 
            buffer.append("\n"); 
            
            buffer.append("Valid from : " + toGmtString(certificate.getNotBefore()));  
            buffer.append(" GMT");
            buffer.append("\n"); 
            
            buffer.append("Valid to   : " + toGmtString(certificate.getNotAfter()));  
            buffer.append(" GMT");
            buffer.append("\n"); 
            
            buffer.append("subjectAltName extension");  
            buffer.append("\n"); 
            
    		Collection<List<?>> altNames = null;
    		try
    		{
        		// If parsing fails, altNames stays null, so only the section heading is written.
        		altNames = certificate.getSubjectAlternativeNames();
    		}    		
    		catch (CertificateParsingException ignored) { }
            if (altNames != null)
            {
        		for(List<?> it : altNames)
        		{
                    // Element 0 of each entry is the general-name type code. The labels cover
                    // codes 0 to 8, and any other code appends no label before the value.
                    switch (((Integer) it.get(0)).intValue())
                    { 
                        case 0: 
                            buffer.append("Other      : ");  
                            break; 
                        case 1: 
                            buffer.append("RFC822     : ");   
                            break; 
                        case 2: 
                            buffer.append("DNS        : ");   
                            break; 
                        case 3: 
                            buffer.append("X400Address: ");  
                            break; 
                        case 4: 
                            buffer.append("Directory  : ");  
                            break; 
                        case 5: 
                            buffer.append("EdiParty   : ");   
                            break; 
                        case 6: 
                            buffer.append("URI        : ");   
                            break; 
                        case 7: 
                            buffer.append("IPAddress  : ");   
                            break; 
                        case 8: 
                            buffer.append("Registered : ");   
                            break;  
                    } 

                    Object nameObj = it.get(1);
        		    // Name types that the platform returns as encoded byte arrays are turned into
        		    // a String with the default charset; the other types are already Strings.
        		    byte[] encodedName = (nameObj instanceof byte[]) ? (byte[])nameObj : null;
                    buffer.append( encodedName != null ? new String(encodedName) : (String)nameObj ); 
                    buffer.append("\n"); 
        		}
            }
            
            details = buffer.toString();
        }
        catch (Exception exception)
        {
        } 
        
        return details;
    }
    
    private static String toGmtString(Date date)
    {
        // Creating a formatter on each call keeps any SimpleDateFormat instance from being shared
        // between threads, since that class is not thread-safe.
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        outputFormatter.setTimeZone(timeZone);
        return outputFormatter.format(date);
    }
    
    /**
     * Static, so it is shared by every caller and thread; isTlsCertValid writes it and getCertInfo
     * reads it.
     */
    private static String certAsString;
}
