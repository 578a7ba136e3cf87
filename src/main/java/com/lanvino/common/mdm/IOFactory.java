package com.lanvino.common.mdm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Creates files, streams and preferences, so that a container (MDM) build can put its own secure
 * storage behind them.
 */
public interface IOFactory {

	File newFile(String path);

	File newFile(File dir, String name);

	OutputStream newFileOutputStream(File file) throws FileNotFoundException;

	OutputStream newFileOutputStream(String path) throws FileNotFoundException;

	OutputStream openOutputStream(Context context, String fileName, int mode) throws FileNotFoundException;

	SharedPreferences getDefaultSharedPreferences(Context context);
}
