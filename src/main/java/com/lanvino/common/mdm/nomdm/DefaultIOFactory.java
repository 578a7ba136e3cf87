/*
 * Implements the file and preference factory with the plain Java and Android calls, one to one.
 * Each method builds a new object on every call and keeps no state.
 */
package com.lanvino.common.mdm.nomdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvino.common.mdm.IOFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * File and preference access through the plain Android APIs.
 */
public class DefaultIOFactory implements IOFactory {

	@Override
	public File newFile(String path) {
		return new File(path);
	}

	@Override
	public File newFile(File dir, String name) {
		return new File(dir, name);
	}

	@Override
	public OutputStream newFileOutputStream(File file) throws FileNotFoundException {
		// FileOutputStream truncates an existing file; it throws FileNotFoundException when the
		// file cannot be opened.
		return new FileOutputStream(file);
	}

	@Override
	public OutputStream newFileOutputStream(String path) throws FileNotFoundException {
		return new FileOutputStream(path);
	}

	@Override
	public OutputStream openOutputStream(Context context, String fileName, int mode) throws FileNotFoundException {
		// The file lives in the app's private files directory, and mode is passed unchanged to
		// openFileOutput.
		return context.openFileOutput(fileName, mode);
	}

	@Override
	public SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
