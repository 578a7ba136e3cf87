package com.lanvino.common.controller.settings.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanvino.common.util.Utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts setting texts that must not be stored in plain form (AES/CBC with a random key made
 * once per installation and kept in the app's private preferences; the random IV leads the
 * Base64 result).
 */
public class SettingsStringEncoder
{
	private static final String PREFS = "settings_encoder";
	private static final String KEY = "key";

	public static String encrypt(String value)
	{
		if (value == null)
			return null;
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException("Setting encryption failed", e);
		}
	}

	private static synchronized byte[] key()
	{
		SharedPreferences prefs = Utils.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = prefs.getString(KEY, null);
		if (key == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			key = Base64.encodeToString(bytes, Base64.NO_WRAP);
			prefs.edit().putString(KEY, key).apply();
		}
		return Base64.decode(key, Base64.NO_WRAP);
	}
}
