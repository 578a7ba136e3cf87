/*
 * Reads and writes the user's BroadWorks settings and directories over Xsi-Actions, turning XML
 * replies into plain objects and objects back into XML by reflection. The public methods each
 * build a path under the user's Xsi-Actions URL and pass it to request. request opens one
 * HttpURLConnection, sends an optional UTF-8 XML body, turns any non-2xx status into
 * BroadWorksException and parses the reply into a DOM root element. fromXml fills a new instance
 * of the wanted class from the element's children, and toXml and appendXml walk the declared
 * fields the other way. Every method is static, and the class keeps no state between calls apart
 * from its constants.
 */
package com.lanvino.common.util.broadworks;

import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.Enterprise;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Talks to the BroadWorks Xsi-Actions REST interface (XML over HTTP with basic authentication) of
 * the server named by the BroadWorksXsiServer setting. Each object of the object package maps to
 * the Xsi element of its class name: a field to the child element of its name, a nested object to
 * a nested element, and a list field named xList to the repeated child elements x.
 */
public class BroadWorksConnectionManager {

	private static final String TAG = "BroadWorksConnectionManager";
	/**
	 * request puts this prefix between the server and the encoded user id, then adds the relative
	 * path, e.g. server + prefix + "bob%40corp/services/DoNotDisturb".
	 */
	private static final String XSI_ACTIONS = "/com.broadsoft.xsi-actions/v2.0/user/";
	/**
	 * Only the root element written by toXml carries this namespace, and fromXml ignores
	 * namespaces by stripping element prefixes.
	 */
	private static final String XSI_NAMESPACE = "http://schema.broadsoft.com/xsi";
	/**
	 * Applied to both connecting and reading, so a request can wait about 15 seconds for each
	 * before failing.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static Enterprise loadEnterprise(String user, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(Enterprise.class, user, domain, password, xsiServer);
	}

	public static CallLogs loadCallLogs(String user, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(CallLogs.class, user, domain, password, xsiServer);
	}

	/**
	 * Reads a service (services/Kind) or, for the call logs and the enterprise directory, a
	 * directory (directories/Kind) of the user.
	 */
	public static <T> T load(Class<T> kind, String user, String domain, String password, String xsiServer) throws BroadWorksException {
		// Only CallLogs and Enterprise are read from directories/, and any other class is treated
		// as a service. A new directory class must be added to this test, e.g. CallLogs.class
		// gives "directories/CallLogs".
		String folder = (kind == CallLogs.class || kind == Enterprise.class) ? "directories/" : "services/";
		Element root = request("GET", folder + kind.getSimpleName(), null, user, domain, password, xsiServer);
		// request returns null for a 2xx reply with no body, and a read needs a document, so that
		// case becomes an error rather than an empty object.
		if (root == null)
			throw new BroadWorksException("Empty reply for " + kind.getSimpleName());
		return fromXml(root, kind);
	}

	/** Writes the settings of a service (services/Kind) to the server. */
	public static void store(Object service, String user, String domain, String password, String xsiServer) throws BroadWorksException {
		// The simple class name is both the path segment and the root element, so renaming a
		// service class changes the request. Transient fields are not sent.
		request("PUT", "services/" + service.getClass().getSimpleName(), toXml(service), user, domain, password, xsiServer);
	}

	public static void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location, String user, String domain, String password, String xsiServer) throws BroadWorksException {
		// The body's root element is BroadWorksAnywhereLocation, taken from the class name, and
		// holds the fields of the location to create.
		request("POST", "services/BroadWorksAnywhere/Location", toXml(location), user, domain, password, xsiServer);
	}

	public static void deleteBroadWorksAnywhereLocation(String phoneNumber, String user, String domain, String password, String xsiServer) throws BroadWorksException {
		// The number is percent-encoded so that a leading "+" or a space stays inside this one
		// path segment.
		request("DELETE", "services/BroadWorksAnywhere/Location/" + encode(phoneNumber), null, user, domain, password, xsiServer);
	}

	/** Click to dial: the server first rings the user's phone, then calls the number. */
	public static void callNumber(String number, String user, String domain, String password, String xsiServer) throws BroadWorksException {
		// The number goes in the address query parameter, encoded so that "+", "@" or ";" cannot
		// split the query.
		request("POST", "calls/new?address=" + encode(number), null, user, domain, password, xsiServer);
	}

	private static String encode(String s) throws BroadWorksException {
		try {
			// URLEncoder form-encodes a space as "+", which a path or query value would not read
			// back as a space, so it becomes %20. A literal "+" is already %2B and is not changed,
			// e.g. "+1 604" gives "%2B1%20604".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage(), e);
		}
	}

	/**
	 * Sends one request and returns the root element of the reply, or null for a reply without a
	 * body. The server may be given without a scheme, in which case http is used.
	 */
	private static Element request(String method, String path, String body, String user, String domain, String password, String xsiServer) throws BroadWorksException {
		if (xsiServer == null || xsiServer.trim().length() == 0)
			throw new BroadWorksException("No BroadWorks Xsi server set.");
		String server = xsiServer.trim();
		if (!server.contains("://"))
			server = "http://" + server;
		// XSI_ACTIONS starts with "/", so trailing slashes are cut to avoid "//" in the URL.
		while (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);
		// The domain is added only when the user has no "@" and the domain is non-empty, e.g.
		// "bob" and "corp" give "bob@corp". This same id goes into both the URL and the
		// credentials.
		String userId = (user == null ? "" : user);
		if (!userId.contains("@") && domain != null && domain.length() > 0)
			userId += "@" + domain;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(server + XSI_ACTIONS + encode(userId) + "/" + path).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// The header value is Base64 of "id:password". NO_WRAP keeps the value on one line,
			// because the default Base64 flags end it with a newline that cannot appear in a
			// header.
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((userId + ":" + (password == null ? "" : password)).getBytes("UTF-8"), Base64.NO_WRAP));
			if (body != null) {
				// Output must be enabled before getOutputStream is called, and only requests with
				// a body do this.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			Log.d(TAG, method + " " + path + " -> " + code);
			// A non-2xx status is thrown here with the server's message, before getInputStream,
			// which would itself fail for an error status.
			if (code < 200 || code >= 300)
				throw new BroadWorksException("Xsi server answered " + code + " " + connection.getResponseMessage());
			byte[] reply = readAll(connection.getInputStream());
			// Replies with no body are reported as null, and only load treats that as a failure.
			if (reply.length == 0)
				return null;
			// The default factory is not namespace-aware, so element names keep any prefix and
			// fromXml strips it.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
		} catch (BroadWorksException e) {
			throw e;
		} catch (Exception e) {
			Log.w(TAG, method + " " + path + " failed: " + e);
			throw new BroadWorksException(String.valueOf(e.getMessage()), e);
		} finally {
			// The connection is released on success, on an error status and on an exception alike.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// Reads in 4096-byte chunks until read returns -1 at the end of the stream.
		for (int n; (n = in.read(chunk)) > 0; )
			buffer.write(chunk, 0, n);
		in.close();
		return buffer.toByteArray();
	}

	/**
	 * Looks up a field declared on this exact class, not on a superclass, and makes it accessible.
	 * Static and unknown names give null, so fromXml skips that element.
	 */
	private static Field field(Class<?> kind, String name) {
		try {
			Field field = kind.getDeclaredField(name);
			if (Modifier.isStatic(field.getModifiers()))
				return null;
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/** Builds an object of the kind from the children of the element; unknown elements are skipped. */
	@SuppressWarnings("unchecked")
	private static <T> T fromXml(Element element, Class<T> kind) throws BroadWorksException {
		try {
			// Needs a no-argument constructor. The field initializers create the nested objects
			// and empty lists that the list branch below adds to.
			T object = kind.newInstance();
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// Drops any namespace prefix, e.g. "xsi:active" becomes "active". A name without a
				// colon gives indexOf -1 and is kept whole.
				String name = node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
				Field field = field(kind, name);
				if (field != null) {
					Class<?> type = field.getType();
					String text = node.getTextContent().trim();
					// Only String, boolean and int are read as text, and any other field type is
					// built recursively from the child element. parseBoolean gives false for
					// anything but "true" in any case, and a bad int ends in the catch below.
					if (type == String.class)
						field.set(object, text);
					else if (type == boolean.class)
						field.setBoolean(object, Boolean.parseBoolean(text));
					else if (type == int.class)
						field.setInt(object, Integer.parseInt(text));
					else
						field.set(object, fromXml((Element) node, type));
				} else if ((field = field(kind, name + "List")) != null) {
					// An element with no field of its own name is added to the list field of that
					// name plus "List", e.g. callLogsEntry goes to callLogsEntryList. The item
					// class comes from the list's type argument, and the list must already exist,
					// since it is only added to.
					Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
					((List<Object>) field.get(object)).add(fromXml((Element) node, itemType));
				}
			}
			return object;
		} catch (BroadWorksException e) {
			throw e;
		} catch (Exception e) {
			// Reflection, parse and cast failures are reported with the name of the class being
			// built.
			throw new BroadWorksException("Unreadable " + kind.getSimpleName() + ": " + e, e);
		}
	}

	private static String toXml(Object object) throws BroadWorksException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		String name = object.getClass().getSimpleName();
		// Only the opening tag carries the xmlns attribute, so the tag is opened and closed with
		// different texts.
		appendXml(xml, name + " xmlns=\"" + XSI_NAMESPACE + "\"", name, object);
		return xml.toString();
	}

	/** Writes the fields that are set, in their order; transient fields are read-only on the server. */
	private static void appendXml(StringBuilder xml, String open, String close, Object object) throws BroadWorksException {
		xml.append('<').append(open).append('>');
		try {
			for (Field field : object.getClass().getDeclaredFields()) {
				// Static, transient and synthetic fields are never written. This is how
				// BroadWorksAnywhere leaves out its locations.
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic())
					continue;
				field.setAccessible(true);
				Object value = field.get(object);
				String name = field.getName();
				if (value instanceof List) {
					// A list field must be named item + "List", e.g. locationList writes one
					// location element per item.
					String item = name.substring(0, name.length() - "List".length());
					for (Object o : (List<?>) value)
						appendXml(xml, item, item, o);
				} else if (value instanceof String || value instanceof Boolean || value instanceof Integer) {
					// "&" is replaced first so that the "&" of the later entities is not escaped
					// again. Booleans are written as true or false and ints in decimal.
					String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
				} else if (value != null) {
					appendXml(xml, name, name, value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new BroadWorksException(e.getMessage(), e);
		}
		xml.append("</").append(close).append('>');
	}
}
