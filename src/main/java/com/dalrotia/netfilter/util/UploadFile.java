/*
 * Sends requests to the vendor's server with HttpURLConnection. post writes a multipart form of
 * text fields and file streams, and connectByGetString appends the fields to the url as a query.
 * Both read the reply through readBody, which throws on any status but 200 and otherwise returns
 * the trimmed UTF-8 body. copy is the shared stream loop, also used by FileUtil.
 */
package com.dalrotia.netfilter.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/** Form and file uploads to the vendor's server. */
public class UploadFile {

	private static final String LINEND = "\r\n";

	/** A multipart POST of the fields and the named files; returns the reply body. */
	public static String post(String url, Map<String, String> params, Map<String, FileInputStream> files)
			throws IOException {
		// A random UUID serves as the boundary, which makes it unlikely to appear inside any
		// part's data.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(60 * 1000);
		conn.setReadTimeout(120 * 1000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each field part is a boundary line, a disposition header, a blank line, the raw
				// value and CRLF; values are not escaped.
				out.write(("--" + boundary + LINEND + "Content-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"" + LINEND + LINEND + entry.getValue() + LINEND).getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (Map.Entry<String, FileInputStream> file : files.entrySet()) {
				// Every file goes in a part named file, with the map key as its filename.
				out.write(("--" + boundary + LINEND + "Content-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getKey() + "\"" + LINEND + "Content-Type: application/octet-stream" + LINEND + LINEND)
						.getBytes("UTF-8"));
				copy(file.getValue(), out);
				// Each stream is read to its end and closed here, so callers must not reuse it.
				file.getValue().close();
				out.write(LINEND.getBytes("UTF-8"));
			}
		}
		// The final boundary carries two trailing dashes to mark the end of the form.
		out.write(("--" + boundary + "--" + LINEND).getBytes("UTF-8"));
		out.close();
		return readBody(conn);
	}

	/** A GET with the params as query; returns the reply body. */
	public static String connectByGetString(String url, Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder(url);
		if (params != null) {
			char sep = url.contains("?") ? '&' : '?';
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(sep).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				sep = '&';
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
		conn.setConnectTimeout(60 * 1000);
		conn.setReadTimeout(120 * 1000);
		return readBody(conn);
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		try {
			// A non-200 status becomes an IOException, so callers such as DownApp.latestUrl see it
			// as a failure, just like a network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			copy(in, body);
			in.close();
			return body.toString("UTF-8").trim();
		} finally {
			// Runs whether the body was read or an exception was thrown.
			conn.disconnect();
		}
	}

	/** Copies the stream to the end into out. */
	static void copy(InputStream in, java.io.OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		// Reads until end of stream and neither flushes nor closes either stream; the caller owns
		// both.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
