/*
 * Writes the request XML with the platform pull serializer and reads answers through a
 * namespace-aware DOM into ClientLicense or Error. parseResponse checks the signature before it
 * reads any number. verifySignature uses regexes on the raw text for the Signature and SignedInfo
 * blocks and the DOM for the values and certificates. It checks the certificate chain up to the
 * pinned root, matches the signature against a SHA-1 of SignedInfo, and matches DigestValue
 * against a SHA-1 of the answer with its Signature block cut out.
 */
package com.lanvino.voip.controller.license.xml;

import android.util.Xml;

import com.lanvino.voip.controller.license.LicenseServer;
import com.lanvino.voip.controller.license.xml.element.ClientLicense;
import com.lanvino.voip.controller.license.xml.element.Error;
import com.lanvino.voip.controller.license.xml.element.LicenseRequest;
import com.lanvino.voip.controller.license.xml.element.MachineInformation;
import com.lanvino.voip.controller.license.xml.sign.XmlSignCrypto;
import com.lanvino.voip.controller.license.xml.sign.XmlSignUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Writes licence requests and reads the licence server's answers. A licence is taken only with an
 * enveloped signature made by a certificate that the pinned root CA (LicenseServer.rootCaCertString)
 * issued; any other answer throws.
 */
public class LicenseParser
{
    /**
     * Non-greedy and DOTALL, so each pattern matches from the first opening tag, with any
     * namespace prefix, to the nearest closing tag across line breaks. The [\\s>] keeps, for
     * example, SignatureValue from matching as Signature.
     */
    private static final Pattern SIGNATURE = Pattern.compile("<(\\w+:)?Signature[\\s>].*?</(\\w+:)?Signature>", Pattern.DOTALL);
    private static final Pattern SIGNED_INFO = Pattern.compile("<(\\w+:)?SignedInfo[\\s>].*?</(\\w+:)?SignedInfo>", Pattern.DOTALL);

    public static String serializeRequest(LicenseRequest request) throws Exception
    {
        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        s.setOutput(writer);
        s.startDocument("UTF-8", null);
        s.startTag(null, "LicenseRequest");
        // Elements are written in this fixed order, with MachineInformation nested between
        // MachineHash and MachineName.
        add(s, "Brand", request.getBrand());
        add(s, "CertificateId", Integer.toString(request.getCertificateId()));
        add(s, "ClientTime", Long.toString(request.getClientTime()));
        add(s, "InstanceKey", request.getInstanceKey());
        add(s, "Key", request.getKey());
        add(s, "Language", request.getLanguage());
        add(s, "LicenseMode", request.getLicenseMode());
        add(s, "MachineHash", request.getMachineHash());
        MachineInformation mi = request.getMachineInformation();
        if (mi != null)
        {
            s.startTag(null, "MachineInformation");
            add(s, "HarddiskPnpId", mi.getHarddiskPnpId());
            add(s, "HarddiskSn", mi.getHarddiskSn());
            // Hardware is written as an empty element when present and left out when null; none of
            // its contents are sent.
            if (mi.getHardware() != null)
            {
                s.startTag(null, "Hardware").endTag(null, "Hardware");
            }
            add(s, "MacAddress", mi.getMacAddress());
            add(s, "Motherboard", mi.getMotherboard());
            s.endTag(null, "MachineInformation");
        }
        add(s, "MachineName", request.getMachineName());
        add(s, "UserPortionAor", request.getUserPortionAor());
        add(s, "Version", Integer.toString(request.getVersion()));
        s.endTag(null, "LicenseRequest");
        s.endDocument();
        return writer.toString();
    }

    private static void add(XmlSerializer s, String name, String value) throws Exception
    {
        s.startTag(null, name);
        // Null becomes empty text, so the element is still written.
        s.text(value == null ? "" : value);
        s.endTag(null, name);
    }

    /**
     * @throws Exception when the answer is not a licence signed under the pinned root CA
     */
    public static ClientLicense parseResponse(String response) throws Exception
    {
        Document doc = parse(response);
        verifySignature(response, doc);
        // ClientLicense is looked up by local name in any namespace anywhere below the root; when
        // it is absent, the root itself is read as the licence.
        Element license = first(doc.getDocumentElement(), "ClientLicense");
        if (license == null)
        {
            license = doc.getDocumentElement();
        }
        ClientLicense clientLicense = new ClientLicense();
        clientLicense.setExpireTime(number(license, "ExpireTime"));
        clientLicense.setInitialCheckDelay(number(license, "InitialCheckDelay"));
        clientLicense.setMinimumCheckInterval(number(license, "MinimumCheckInterval"));
        clientLicense.setCheckIntervalRangePercent(number(license, "CheckIntervalRangePercent"));
        // Read as a long and cast to int; a value beyond the int range keeps only its low 32 bits.
        clientLicense.setDuration((int) number(license, "Duration"));
        return clientLicense;
    }

    public static Error parseResponseError(String response) throws Exception
    {
        Document doc = parse(response);
        Error error = new Error();
        // A missing ErrorCode element reads as 0 and a missing Text element as null.
        error.setErrorCode((int) number(doc.getDocumentElement(), "ErrorCode"));
        error.setText(text(doc.getDocumentElement(), "Text"));
        return error;
    }

    private static Document parse(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS with the wildcard namespace to
        // match prefixed elements by local name.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static void verifySignature(String response, Document doc) throws Exception
    {
        Matcher signature = SIGNATURE.matcher(response);
        Matcher signedInfo = SIGNED_INFO.matcher(response);
        // Both blocks must appear in the raw text; find records where the first Signature block
        // starts and ends, and that span is cut out later.
        if (!signature.find() || !signedInfo.find())
        {
            throw new Exception("licence answer is not signed");
        }
        Element root = doc.getDocumentElement();
        String signatureValue = text(root, "SignatureValue");
        String digestValue = text(root, "DigestValue");
        // Every X509Certificate element in the document is taken in document order as the chain,
        // with the first one used as the signer.
        NodeList certNodes = root.getElementsByTagNameNS("*", "X509Certificate");
        if (signatureValue == null || digestValue == null || certNodes.getLength() == 0)
        {
            throw new Exception("licence signature incomplete");
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate rootCa = certificate(cf, LicenseServer.rootCaCertString);
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        for (int i = 0; i < certNodes.getLength(); i++)
        {
            chain.add(certificate(cf, certNodes.item(i).getTextContent()));
        }
        // each certificate is issued by the next one, the last one by the pinned root CA
        for (int i = 0; i < chain.size(); i++)
        {
            // Example with two certificates: chain[0] is verified with chain[1]'s key and chain[1]
            // with the root key; verify throws on a mismatch, which ends the parse.
            chain.get(i).verify(i + 1 < chain.size() ? chain.get(i + 1).getPublicKey() : rootCa.getPublicKey());
        }

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The decrypt result with the first certificate's key must equal the Base64 SHA-1 of the
        // exact SignedInfo text, so any change to its characters, including whitespace, fails.
        String signedDigest = XmlSignCrypto.decrypt(signatureValue.trim(), chain.get(0).getPublicKey());
        String signedInfoDigest = XmlSignUtils.encodeBase64(sha1.digest(signedInfo.group().getBytes("UTF-8")));
        if (!signedInfoDigest.equals(signedDigest))
        {
            throw new Exception("licence signature does not match");
        }
        // The answer minus the first Signature match, encoded as UTF-8, must hash to the trimmed
        // DigestValue.
        String unsigned = response.substring(0, signature.start()) + response.substring(signature.end());
        String documentDigest = XmlSignUtils.encodeBase64(sha1.digest(unsigned.getBytes("UTF-8")));
        if (!documentDigest.equals(digestValue.trim()))
        {
            throw new Exception("licence digest does not match");
        }
    }

    private static X509Certificate certificate(CertificateFactory cf, String base64) throws Exception
    {
        // Surrounding whitespace is trimmed before Base64 decoding.
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(XmlSignUtils.decodeBase64(base64.trim())));
    }

    private static Element first(Element parent, String localName)
    {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        // Only the first match in document order counts; later elements of the same name are
        // ignored.
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String text(Element parent, String localName)
    {
        Element e = first(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    private static long number(Element parent, String localName)
    {
        String value = text(parent, localName);
        // Null, empty or blank text reads as 0; any other text must be a decimal long or
        // Long.parseLong throws NumberFormatException.
        return value == null || value.trim().length() == 0 ? 0 : Long.parseLong(value.trim());
    }
}
