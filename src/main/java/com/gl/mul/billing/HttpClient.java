/*
 * Set url, then call request off the UI thread. The connect and the read each block for up to ten
 * seconds.
 */
package com.gl.mul.billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** A blocking HTTP GET of url. */
final class HttpClient {
	String url;

	/** The server's answer, trimmed; "" when there is none. */
	String request() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			StringBuilder answer = new StringBuilder();
			// Lines are joined again with '\n', and the trim below drops the trailing one.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; )
					answer.append(line).append('\n');
			} finally {
				connection.disconnect();
			}
			return answer.toString().trim();
		} catch (IOException e) {
			// Any failure, timeouts included, gives "" instead of an exception.
			return "";
		}
	}
}
