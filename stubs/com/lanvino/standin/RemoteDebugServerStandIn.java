// Stand-in for the remote debug (help desk) server, which cannot be had here. Its sign-in address takes the form that
// RemoteDebugController posts (user, spid, device) with Basic authorization of a user of the users file (StandInUsers):
// a user who signed in gets a session cookie JSESSIONID, anyone else 401 Unauthorized. Its WebSocket (on
// org.java-websocket:Java-WebSocket) takes only a session's cookie; it logs what the phone sends and answers the phone's
// "init" request as the help desk console does, so that the phone is connected to the console.
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemoteDebugServerStandIn extends WebSocketServer implements HttpHandler {

	private static final Logger LOG = Logger.getLogger("RemoteDebugServerStandIn");
	private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");

	private final StandInUsers mUsers;
	private final String mSocketPath;
	/** The user of each session cookie handed out. */
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	private final AtomicInteger mReferences = new AtomicInteger();

	private RemoteDebugServerStandIn(URI socketAddress, StandInUsers users) {
		super(new InetSocketAddress(socketAddress.getHost(), socketAddress.getPort()));
		mUsers = users;
		mSocketPath = socketAddress.getPath();
	}

	/** Serves sign-in at authAddress (http://host:port/path) and the WebSocket at socketAddress (ws://host:port/path). */
	public static void start(URI authAddress, URI socketAddress, StandInUsers users) throws IOException {
		RemoteDebugServerStandIn standIn = new RemoteDebugServerStandIn(socketAddress, users);
		HttpServer server = HttpServer.create(new InetSocketAddress(authAddress.getHost(), authAddress.getPort()), 0);
		server.createContext(authAddress.getPath(), standIn);
		server.start();
		standIn.setDaemon(true);
		standIn.setReuseAddr(true);
		standIn.start();
	}

	/** Sign-in. */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String user = mUsers.signIn(exchange);
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInUsers.answer(exchange, 405, null);
		} else if (user == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"remote debug\"");
			StandInUsers.answer(exchange, 401, null);
		} else {
			String session = UUID.randomUUID().toString();
			mSessions.put(session, user);
			LOG.info(user + " signed in: " + form);
			exchange.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			StandInUsers.answer(exchange, 200, null);
		}
	}

	/** Opens the WebSocket only at its path and for a session's cookie. */
	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
			throws InvalidDataException {
		ServerHandshakeBuilder answer = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
		Matcher session = SESSION.matcher(request.getFieldValue("Cookie"));
		if (!mSocketPath.equals(request.getResourceDescriptor()) || !session.find() || !mSessions.containsKey(session.group(1)))
			throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "not signed in");
		return answer;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Matcher session = SESSION.matcher(handshake.getFieldValue("Cookie"));
		session.find();
		conn.setAttachment(mSessions.get(session.group(1)));
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		LOG.info(conn.getAttachment() + "'s phone sent " + message);
		try {
			JSONObject received = new JSONObject(message);
			if ("request".equals(received.optString("type")) && "init".equals(received.optString("content")))
				conn.send(new JSONObject().put("type", "response").put("content", "init").put("source", "console")
						.put("reference", String.valueOf(mReferences.incrementAndGet()))
						.put("username", received.optString("username", (String) conn.getAttachment())).toString());
		} catch (JSONException e) {
			LOG.info("unreadable message: " + e);
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		LOG.info(conn.getAttachment() + "'s phone left: " + code + " " + reason);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		LOG.warning("remote debug WebSocket: " + ex);
	}

	@Override
	public void onStart() {
	}
}
