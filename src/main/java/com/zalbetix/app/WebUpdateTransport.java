package com.zalbetix.app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Downloads one update file with an HTTP GET for ZalbeTixWebUpdateBoot. Every failure is an
 * IOException, which the boot treats as "keep the current selection".
 */
final class WebUpdateTransport {
	/**
	 * deadlineNanos is a System.nanoTime() instant shared by all downloads: connect and each read
	 * wait at most the time left when the call began, and a call or read made after it fails. A
	 * status other than 200, a body over maxBytes, or, unless expectedBytes is -1, a body of
	 * another length fails.
	 */
	byte[] get(String url, int maxBytes, long expectedBytes, long deadlineNanos) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(remaining(deadlineNanos));
			connection.setReadTimeout(remaining(deadlineNanos));
			connection.setUseCaches(false);
			if (connection.getResponseCode() != 200) throw new IOException("HTTP_STATUS");
			byte[] body;
			// A body that keeps arriving past the deadline fails at the next read.
			try (InputStream in = new FilterInputStream(connection.getInputStream()) {
				@Override public int read(byte[] buffer, int offset, int length) throws IOException {
					remaining(deadlineNanos);
					return super.read(buffer, offset, length);
				}
			}) { body = WebAssetUpdate.readBounded(in, maxBytes); }
			if (expectedBytes != -1 && body.length != expectedBytes) throw new IOException("HTTP_LENGTH");
			return body;
		} finally { connection.disconnect(); }
	}

	/** Milliseconds left until the deadline; none left is a failure. */
	private static int remaining(long deadlineNanos) throws IOException {
		long millis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
		if (millis <= 0) throw new IOException("DEADLINE");
		return (int) Math.min(millis, Integer.MAX_VALUE);
	}
}
