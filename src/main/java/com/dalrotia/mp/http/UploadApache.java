/*
 * Sends a map of fields as a url-encoded form POST over HttpURLConnection and returns the trimmed
 * UTF-8 reply body. The two timeouts given to the constructor apply to every post made with the
 * instance, and MpMessage posts the usage report through it.
 */
package com.dalrotia.mp.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Form POSTs with the given timeouts. */
public class UploadApache {

	/**
	 * Milliseconds, passed straight to setConnectTimeout; 0 there means waiting without limit.
	 */
	private final int connectTimeout;
	private final int readTimeout;

	public UploadApache(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/** Posts the params as a form and returns the reply body, or null when the server refuses. */
	public String post(String url, Map<String, String> params) throws IOException {
		// Each key and value is encoded as UTF-8 and pairs follow the map's iteration order with
		// '&' only between them, so {"data": "a b;c"} becomes data=a+b%3Bc.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 gives null, other 2xx codes included, while network and
			// I/O errors are thrown instead.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8").trim();
		} finally {
			// Runs on every return and throw, after the body has been read.
			conn.disconnect();
		}
	}
}
