package com.branerix.xm.android.common;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientManager {

	public static HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
}
