// Stand-in for the ad and update SDK's network helper (com.haier.Tools): a plain HTTP GET whose
// body is handed back as an HttpEntity from httpcore.
package com.haier;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Tools {
	/** The response body of a GET on url, or null when the server answers other than 200. */
	public static HttpEntity connectToURL(Context context, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			return null;
		}
		return new InputStreamEntity(connection.getInputStream(), connection.getContentLength());
	}
}
