/*
 * The constructor builds the reply once, then a daemon thread serves one connection at a time on
 * an ephemeral loopback port. It reads the request line, skips the headers, writes one response
 * and closes. close() ends the loop because the blocked accept then throws.
 */
package com.cyrezo.newsongs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a live stream's server, which cannot be had here. It listens on a free port of
 * this machine (127.0.0.1) and answers a request for /7.html with the status page built from the
 * figures it is given: current listeners, status, peak, max, unique listeners, bitrate and song
 * title, comma-separated in the page's body. Any other path gets 404; it sends no audio.
 */
final class StreamServer implements Closeable {
	private final ServerSocket serverSocket;
	private final String line;

	StreamServer(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) throws IOException {
		line = currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
				+ uniqueListeners + "," + bitrate + "," + songTitle;
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "StreamServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** The address of the stream this server stands for. */
	String streamUrl() {
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/stream";
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String request = in.readLine();
				for (String header = request; header != null && header.length() > 0; ) {
					header = in.readLine();
				}
				String[] parts = request != null ? request.split(" ") : new String[0];
				boolean found = parts.length > 1 && parts[1].equals("/7.html");
				byte[] body = (found ? "<html><body>" + line + "</body></html>" : "Not found").getBytes(StandardCharsets.UTF_8);
				OutputStream out = socket.getOutputStream();
				out.write(((found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Type: text/html\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				// Closed, or a client that went away.
			}
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
