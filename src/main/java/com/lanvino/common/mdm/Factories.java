package com.lanvino.common.mdm;

import com.lanvino.common.mdm.nomdm.DefaultHttpClientFactory;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;

/**
 * Hands out the factories for file and HTTP access. No container library is part of this build,
 * so the plain Android ones are used in every build.
 */
public final class Factories {

	private static IOFactory sIOFactory = new DefaultIOFactory();
	private static HttpClientFactory sHttpClientFactory = new DefaultHttpClientFactory();

	private Factories() {
	}

	public static IOFactory getIOFactory() {
		return sIOFactory;
	}

	public static HttpClientFactory getHttpClientFactory() {
		return sHttpClientFactory;
	}
}
