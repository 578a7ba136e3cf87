/*
 * Builds and parses the JSON objects of the remote debug protocol. serialize writes type and
 * source by their protocol names and adds reference, username and command only when they are not
 * null. deserialize reads every field as optional, so a missing type becomes a request and a
 * missing source becomes SERVER. Protocol names match regardless of case. Malformed JSON or an
 * unknown type ends in a RemoteDebugException, while an unknown source does not.
 */
package com.lanvino.common.controller.remotedebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the remote debug protocol: one JSON object per WebSocket text frame, with the
 * fields type, content, source, reference, username and command.
 */
public class RemoteDebugMessage {

	public enum Type {
		REQUEST("request"),
		RESPONSE("response"),
		ERROR("error");

		private final String mName;

		Type(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/**
		 * Matches the protocol name case-insensitively, e.g. "RESPONSE" gives RESPONSE. Any name
		 * that matches no constant, including null, throws.
		 */
		static Type fromName(String name) throws RemoteDebugException {
			for (Type type : values()) {
				if (type.mName.equalsIgnoreCase(name)) {
					return type;
				}
			}
			throw new RemoteDebugException("Unknown message type: " + name);
		}
	}

	public enum Source {
		MOBILE_CLIENT("mobile_client"),
		CONSOLE("console"),
		SERVER("server");

		private final String mName;

		Source(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/**
		 * Unlike Type, this never fails: an unknown or empty name falls back to SERVER, so a
		 * message without a source counts as coming from the server.
		 */
		static Source fromName(String name) {
			for (Source source : values()) {
				if (source.mName.equalsIgnoreCase(name)) {
					return source;
				}
			}
			return SERVER;
		}
	}

	private static final String KEY_TYPE = "type";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_SOURCE = "source";
	private static final String KEY_REFERENCE = "reference";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_COMMAND = "command";

	private final Type mType;
	private final String mContent;
	private final Source mSource;
	private final String mReference;
	private final String mUsername;
	private final String mCommand;

	public RemoteDebugMessage(Type type, String content, Source source, String reference, String username,
			String command) {
		mType = type;
		mContent = content;
		mSource = source;
		mReference = reference;
		mUsername = username;
		mCommand = command;
	}

	public Type getType() {
		return mType;
	}

	public String getContent() {
		return mContent;
	}

	public Source getSource() {
		return mSource;
	}

	public String getReference() {
		return mReference;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getCommand() {
		return mCommand;
	}

	public String serialize() throws RemoteDebugException {
		try {
			JSONObject json = new JSONObject();
			json.put(KEY_TYPE, mType.getName());
			// In org.json, put with a null value removes the key, so a null content or source is
			// left out of the object rather than written; putOpt below likewise skips nulls.
			json.put(KEY_CONTENT, mContent);
			json.put(KEY_SOURCE, mSource == null ? null : mSource.getName());
			json.putOpt(KEY_REFERENCE, mReference);
			json.putOpt(KEY_USERNAME, mUsername);
			json.putOpt(KEY_COMMAND, mCommand);
			return json.toString();
		} catch (JSONException e) {
			throw new RemoteDebugException(e.getMessage());
		}
	}

	public static RemoteDebugMessage deserialize(String text) throws RemoteDebugException {
		try {
			JSONObject json = new JSONObject(text);
			// A missing type is read as "request"; a missing source is read as the empty string,
			// which Source.fromName turns into SERVER.
			return new RemoteDebugMessage(Type.fromName(json.optString(KEY_TYPE, Type.REQUEST.getName())),
					json.optString(KEY_CONTENT, null),
					Source.fromName(json.optString(KEY_SOURCE, "")),
					json.optString(KEY_REFERENCE, null),
					json.optString(KEY_USERNAME, null),
					json.optString(KEY_COMMAND, null));
		} catch (JSONException e) {
			// Only the JSONException from parsing is wrapped here; the unknown-type exception from
			// Type.fromName passes through with its own message.
			throw new RemoteDebugException("Malformed message: " + e.getMessage());
		}
	}
}
