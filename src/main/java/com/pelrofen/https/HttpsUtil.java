/*
 * Opens URL connections with redirect following turned off, and separately installs a default TLS
 * socket factory for HTTPS. Connections are returned unconnected, so the caller sets up the
 * request and connects.
 */
package com.pelrofen.https;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsUtil {

	static final HostnameVerifier allHostsVerifier = new AllHostsVerifier();

	public static HttpURLConnection getConnection(URL url)
			throws IOException {
		// setFollowRedirects is static, so this changes every HttpURLConnection created afterwards
		// in the process, not just this one.
		HttpURLConnection.setFollowRedirects(false);

		HttpURLConnection connection;
		// Lowercasing lets "HTTPS" match as well.
		if (url.getProtocol().toLowerCase().equals("https")) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
			connection = httpsConnection;
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		return connection;
	}

	/** * 使用java默认的证书验证  */
	public static void trustAllHosts() {

		try {
			SSLContext sc = SSLContext.getInstance("TLS");

			sc.init(null, null, new SecureRandom());

			// This becomes the default for every HttpsURLConnection created later, including ones
			// not made through getConnection.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			// A failure is only printed, and the previous default factory stays in place.
			e.printStackTrace();
		}
	}

}
