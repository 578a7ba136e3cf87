// The users of the server stand-ins (provisioning, remote debug, BroadWorks Xsi), which stand in for servers that
// cannot be had here: read from users.xml beside this file, each user with a name, a password and what the
// provisioning server hands out at login. Also the HTTP and XML helpers the three stand-ins share.
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class StandInUsers {

	private final Map<String, String> mPasswords = new HashMap<String, String>();
	/** What the provisioning server hands out to each user: the elements inside his user element. */
	private final Map<String, String> mProvisioning = new HashMap<String, String>();

	public StandInUsers(File file) throws Exception {
		NodeList users = parse(new FileInputStream(file)).getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			StringBuilder provisioning = new StringBuilder();
			for (Node child = user.getFirstChild(); child != null; child = child.getNextSibling())
				if (child.getNodeType() == Node.ELEMENT_NODE)
					provisioning.append(toXml(child));
			mPasswords.put(user.getAttribute("name"), user.getAttribute("password"));
			mProvisioning.put(user.getAttribute("name"), provisioning.toString());
		}
	}

	/** The name when the password is that user's, else null. */
	String signIn(String name, String password) {
		return password != null && password.equals(mPasswords.get(name)) ? name : null;
	}

	String provisioning(String name) {
		return mProvisioning.get(name);
	}

	/**
	 * The user of the request's Basic authorization, else null. The name may carry a domain (alice@example.com), which
	 * is not part of the user's name.
	 */
	String signIn(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon < 0)
			return null;
		String name = credentials.substring(0, colon);
		return signIn(name.contains("@") ? name.substring(0, name.indexOf('@')) : name, credentials.substring(colon + 1));
	}

	static Document parse(InputStream in) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	static String toXml(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	/** Sends the answer and ends the exchange; a null body sends none. */
	static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null)
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
