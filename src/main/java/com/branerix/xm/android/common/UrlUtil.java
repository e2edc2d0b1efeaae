package com.branerix.xm.android.common;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlUtil {

	private static String serverUrl;

	/**
	 * True for an http or https URL with a host.
	 */
	public static boolean isUrlValid(String url) {
		try {
			URI uri = new URI(url);
			return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Keeps the server URL that the login posts the credentials to.
	 */
	public static void initOnce(String url) {
		serverUrl = url;
	}

	public static String getServerUrl() {
		return serverUrl;
	}
}
