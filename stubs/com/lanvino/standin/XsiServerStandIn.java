// Stand-in for the BroadWorks Xsi-Actions server, which cannot be had here. It keeps each user's services (do not
// disturb, call forwarding always/busy/no answer, remote office, simultaneous ring, BroadWorks Anywhere with its
// locations) in memory as the XML that BroadWorksConnectionManager reads and writes, under
// …/com.broadsoft.xsi-actions/v2.0/user/{user@domain}/: GET services/{Kind} (or directories/{Kind}) returns what is
// kept (CallForwardingNoAnswer with its number of rings, 2 until a PUT changes it), PUT services/{Kind} changes the
// elements it sends, POST services/BroadWorksAnywhere/Location adds a location and
// DELETE services/BroadWorksAnywhere/Location/{number} removes it. Each request needs the Basic authorization of that
// user, as the users file (StandInUsers) has him.
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XsiServerStandIn implements HttpHandler {

	private static final String XSI_ACTIONS = "/com.broadsoft.xsi-actions/v2.0/user/";
	private static final String LOCATION = "services/BroadWorksAnywhere/Location";

	private final StandInUsers mUsers;
	private final String mPath;
	private final Document mDocument;
	/** Each user's services and directories by their path, e.g. services/DoNotDisturb. */
	private final Map<String, Map<String, Element>> mKept = new HashMap<String, Map<String, Element>>();

	private XsiServerStandIn(String path, StandInUsers users) throws Exception {
		mUsers = users;
		mPath = path;
		mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/** Serves the users at the Xsi server address (http://host:port/path) that the BroadWorksXsiServer setting names. */
	public static void start(URI address, StandInUsers users) throws Exception {
		String path = address.getPath().replaceAll("/+$", "") + XSI_ACTIONS;
		HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext(path, new XsiServerStandIn(path, users));
		server.start();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getRawPath().substring(mPath.length()).split("/", 2);
		String userId = URLDecoder.decode(parts[0], "UTF-8");
		String user = mUsers.signIn(exchange);
		if (user == null || !userId.equals(user) && !userId.startsWith(user + "@")) {
			StandInUsers.answer(exchange, 401, null);
			return;
		}
		String path = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
		String method = exchange.getRequestMethod();
		Map<String, Element> kept = mKept.get(user);
		if (kept == null)
			mKept.put(user, kept = new HashMap<String, Element>());
		try {
			if (path.startsWith(LOCATION + "/") && "DELETE".equals(method)) {
				Element location = location(kept, path.substring(LOCATION.length() + 1));
				if (location != null)
					location.getParentNode().removeChild(location);
				StandInUsers.answer(exchange, location == null ? 404 : 200, null);
			} else if (path.equals(LOCATION) && "POST".equals(method)) {
				Element posted = StandInUsers.parse(exchange.getRequestBody()).getDocumentElement();
				Element phoneNumber = child(posted, "phoneNumber");
				String number = phoneNumber == null ? "" : phoneNumber.getTextContent();
				if (number.isEmpty() || location(kept, number) != null) {
					StandInUsers.answer(exchange, 409, null);
					return;
				}
				Element location = mDocument.createElement("location");
				for (Node node = posted.getFirstChild(); node != null; node = node.getNextSibling())
					location.appendChild(mDocument.importNode(node, true));
				location.appendChild(mDocument.createElement("locationUri"))
						.setTextContent(exchange.getRequestURI().getRawPath() + "/" + number);
				Element locations = child(service(kept, "services/BroadWorksAnywhere"), "locations");
				if (locations == null)
					locations = (Element) service(kept, "services/BroadWorksAnywhere").appendChild(mDocument.createElement("locations"));
				locations.appendChild(location);
				StandInUsers.answer(exchange, 201, null);
			} else if ((path.matches("services/\\w+") || path.matches("directories/\\w+")) && "GET".equals(method)) {
				StandInUsers.answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + StandInUsers.toXml(service(kept, path)));
			} else if (path.matches("services/\\w+") && "PUT".equals(method)) {
				Element service = service(kept, path);
				Element changes = StandInUsers.parse(exchange.getRequestBody()).getDocumentElement();
				for (Node node = changes.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element old = child(service, node.getNodeName());
					if (old != null)
						service.removeChild(old);
					service.appendChild(mDocument.importNode(node, true));
				}
				StandInUsers.answer(exchange, 200, null);
			} else {
				StandInUsers.answer(exchange, 404, null);
			}
		} catch (Exception e) {
			StandInUsers.answer(exchange, 400, null);
		}
	}

	/**
	 * What is kept at the path, at first the service or directory element with nothing in it but the number of rings
	 * of CallForwardingNoAnswer (2), which a BroadWorks server always reports.
	 */
	private Element service(Map<String, Element> kept, String path) {
		Element service = kept.get(path);
		if (service == null) {
			service = mDocument.createElement(path.substring(path.indexOf('/') + 1));
			service.setAttribute("xmlns", "http://schema.broadsoft.com/xsi");
			if (path.equals("services/CallForwardingNoAnswer"))
				service.appendChild(mDocument.createElement("numberOfRings")).setTextContent("2");
			kept.put(path, service);
		}
		return service;
	}

	private Element location(Map<String, Element> kept, String number) {
		Element locations = child(service(kept, "services/BroadWorksAnywhere"), "locations");
		for (Node node = locations == null ? null : locations.getFirstChild(); node != null; node = node.getNextSibling()) {
			Element phoneNumber = node instanceof Element ? child((Element) node, "phoneNumber") : null;
			if (phoneNumber != null && phoneNumber.getTextContent().equals(number))
				return (Element) node;
		}
		return null;
	}

	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && node.getNodeName().equals(name))
				return (Element) node;
		return null;
	}
}
