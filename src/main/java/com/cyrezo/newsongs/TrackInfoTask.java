/*
 * The background step stores the parsed figures in a field, and onPostExecute hands that field to
 * the listener. The field starts as StreamInfo.empty(), so after any IOException the listener
 * still gets a call, with the empty value.
 */
package com.cyrezo.newsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, 7.html, at the stream URL's host
 * and port, and reports them as a StreamInfo: StreamInfo.empty() when they cannot be read.
 */
class TrackInfoTask extends InfoTask<String> {
	interface Listener {
		void onStreamInfo(StreamInfo streamInfo);
	}

	private static final int TIMEOUT_MILLIS = 15000;

	private final Listener listener;
	private StreamInfo streamInfo = StreamInfo.empty();

	TrackInfoTask(Listener listener) {
		super(null);
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// The server sends a client that is not a browser the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reading stops at end of stream, when read returns -1.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			streamInfo = StreamInfo.parse(bytes.toString("UTF-8"));
		} catch (IOException e) {
			// A malformed URL, a refused connection or a 15 s timeout all land here and keep the
			// empty result.
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onStreamInfo(streamInfo);
	}
}
