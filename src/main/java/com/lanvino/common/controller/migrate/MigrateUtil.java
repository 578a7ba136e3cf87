/*
 * Holds the session key generator and the two parcelable answers sent from the migration service
 * to the importer. Each parcelable writes its fields in a fixed order, and its private Parcel
 * constructor reads them back in the same order. Its CREATOR lets the receiving Bundle rebuild the
 * object.
 */
package com.lanvino.common.controller.migrate;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Messages of the settings migration between sibling applications (MigrateExport answers,
 * MigrateImport asks).
 */
public final class MigrateUtil {

	/**
	 * One shared generator supplies the random part of every session key.
	 */
	private static final SecureRandom sRandom = new SecureRandom();

	private MigrateUtil() {
	}

	/**
	 * A key for one export session: a hash of the session id and random bytes. Only the importer
	 * that received it in the discover response can use the session.
	 */
	public static String generateSessionKey(String sessionId) {
		// New random bytes on each call, so two keys made for the same session id differ.
		byte[] nonce = new byte[16];
		sRandom.nextBytes(nonce);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(sessionId.getBytes());
			digest.update(nonce);
			StringBuilder sb = new StringBuilder();
			// Masking gives an unsigned value from 0 to 255, written as two lowercase hex digits,
			// for example 10 as "0a"; the 32-byte SHA-256 digest becomes a 64-character key.
			for (byte b : digest.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so the checked exception is wrapped
			// instead of declared.
			throw new RuntimeException(e);
		}
	}

	/** Answer to "request_discover". */
	public static class DiscoverResponse implements Parcelable {
		/**
		 * Sent in the discover answer; the importer adds it to every later request of the session.
		 */
		public String sessionKey;
		public String appRevision;
		/**
		 * Read and written with readValue and writeValue, so null or any value type that Parcel
		 * supports can travel here.
		 */
		public Object settingsVersion;
		public Object accountsVersion;

		public DiscoverResponse() {
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; changing one order
		 * without the other mixes up the fields.
		 */
		private DiscoverResponse(Parcel in) {
			sessionKey = in.readString();
			appRevision = in.readString();
			settingsVersion = in.readValue(DiscoverResponse.class.getClassLoader());
			accountsVersion = in.readValue(DiscoverResponse.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(sessionKey);
			dest.writeString(appRevision);
			dest.writeValue(settingsVersion);
			dest.writeValue(accountsVersion);
		}

		public static final Creator<DiscoverResponse> CREATOR = new Creator<DiscoverResponse>() {
			@Override
			public DiscoverResponse createFromParcel(Parcel in) {
				return new DiscoverResponse(in);
			}

			@Override
			public DiscoverResponse[] newArray(int size) {
				return new DiscoverResponse[size];
			}
		};
	}

	/** One setting in the answer to "request_get_settngs"; type and value are null if unknown. */
	public static class GetSettingsResponse implements Parcelable {
		public String setting;
		public Object type;
		public String[] value;

		public GetSettingsResponse() {
		}

		private GetSettingsResponse(Parcel in) {
			setting = in.readString();
			type = in.readValue(GetSettingsResponse.class.getClassLoader());
			// createStringArray gives null when a null array was written, which is how the missing
			// value of an unknown setting arrives.
			value = in.createStringArray();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(setting);
			dest.writeValue(type);
			dest.writeStringArray(value);
		}

		public static final Creator<GetSettingsResponse> CREATOR = new Creator<GetSettingsResponse>() {
			@Override
			public GetSettingsResponse createFromParcel(Parcel in) {
				return new GetSettingsResponse(in);
			}

			@Override
			public GetSettingsResponse[] newArray(int size) {
				return new GetSettingsResponse[size];
			}
		};
	}
}
