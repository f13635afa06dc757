/*
 * Holds one portal answer as a final status and body. getPortalUrl reads and normalizes the base
 * address from the engine's preferences. post builds a URL-encoded form, sends it over a blocking
 * HttpURLConnection and reads the whole answer.
 */
package com.dradalor.airbi.rest.util;

import android.content.Context;

import com.dradalor.airbi.ABEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form POST to the hotspot portal. The portal's base address is the setting
 * ABEngine.PREF_PORTAL_URL; there is no built-in address.
 */
public class PortalRequest {

	public final int httpStatus;
	public final String body;

	private PortalRequest(int httpStatus, String body) {
		this.httpStatus = httpStatus;
		this.body = body;
	}

	/**
	 * The configured portal address without trailing slash, or null when none is set.
	 */
	public static String getPortalUrl(Context context) {
		String url = context.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(ABEngine.PREF_PORTAL_URL, null);
		// Blank or whitespace-only settings count as unset, so callers only need to check for
		// null.
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		url = url.trim();
		// Strips every trailing slash so that a path such as "/login" joins with exactly one; for
		// example, "base//" becomes "base".
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Posts the fields (null values skipped) to portalUrl + path and returns status and body.
	 */
	public static PortalRequest post(String portalUrl, String path, Map<String, String> fields) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// A null value drops the whole pair, key and separator included.
			if (field.getValue() == null) {
				continue;
			}
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		byte[] payload = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(portalUrl + path).openConnection();
		try {
			// Ten-second connect and read limits turn an unresponsive portal into an IOException,
			// which the login and logout loops count as a failed attempt.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(payload);
			out.close();

			int status = connection.getResponseCode();
			// For status 400 and above getInputStream throws, so the error stream is read instead;
			// it may be null, which leaves the body empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = "";
			if (in != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) > 0) {
					buffer.write(chunk, 0, n);
				}
				in.close();
				body = buffer.toString("UTF-8");
			}
			return new PortalRequest(status, body);
		} finally {
			// Runs even when writing or reading throws, so the connection is released before the
			// exception reaches the caller.
			connection.disconnect();
		}
	}
}
