// Stand-in for the provisioning server, which cannot be had here. It takes the requests that ProvisioningUtils posts
// (<cpc_mobile><login user="…" password="…" …/></cpc_mobile>, or register/refresh in place of login), checks the user
// and password against the users file (StandInUsers) and answers in the XML that ProvisioningXmlHandler reads: a
// login_response whose status tells whether the login succeeded, and for a user who signed in his account list and
// settings.
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.logging.Logger;

public final class ProvisioningServerStandIn implements HttpHandler {

	private static final Logger LOG = Logger.getLogger("ProvisioningServerStandIn");

	private final StandInUsers mUsers;

	private ProvisioningServerStandIn(StandInUsers users) {
		mUsers = users;
	}

	/** Serves the users at the address (http://host:port/path). */
	public static void start(URI address, StandInUsers users) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext(address.getPath(), new ProvisioningServerStandIn(users));
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInUsers.answer(exchange, 405, null);
			return;
		}
		Element request = null;
		try {
			for (Node node = StandInUsers.parse(exchange.getRequestBody()).getDocumentElement().getFirstChild(); node != null
					&& request == null; node = node.getNextSibling())
				if (node.getNodeType() == Node.ELEMENT_NODE)
					request = (Element) node;
		} catch (Exception e) {
			LOG.info("unreadable request: " + e);
		}
		if (request == null) {
			StandInUsers.answer(exchange, 400, null);
			return;
		}
		String user = mUsers.signIn(request.getAttribute("user"), request.getAttribute("password"));
		LOG.info(request.getTagName() + " of " + request.getAttribute("user") + (user == null ? " refused" : " accepted"));
		StandInUsers.answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cpc_mobile version=\"1.0\"><login_response>"
				+ (user == null ? "<status success=\"false\" error_text=\"Wrong user name or password\"/></login_response>"
						: "<status success=\"true\"/></login_response>" + mUsers.provisioning(user))
				+ "</cpc_mobile>");
	}
}
