/*
 * Background service task that streams one HTTP response into a .part file beside the target and
 * then renames it into place. Cancel requests are recorded in onStartCommand and checked between
 * reads by checkCancel, which turns a cancel into an IOException. onHandleIntent then uses
 * isCancelled to tell a cancel apart from a real failure. Progress broadcasts are throttled to
 * PROGRESS_STEP bytes.
 */
package com.cyrezo.newsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. The file is written beside the
 * path and moved there when complete; an existing file is kept unless OVERWRITE is set. Reports
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 if unknown), then DOWNLOADED, CANCELLED
 * or ERROR (with ERROR_MESSAGE); each carries the request's extras. The CANCEL action cancels the
 * downloads of FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends ServiceTask {
	private static final int PROGRESS_STEP = 64 * 1024;

	// The time of the latest cancel for each URL.
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	// CANCEL is handled here because the worker runs one request at a time and would only see it
	// after the current download. That download stops at its next read.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("com.example.newsongs.extra.FROM_URI");
		if ("com.example.newsongs.FileDownloader.action.CANCEL".equals(intent.getAction()) && url != null) {
			// Without TIMESTAMP the cancel time is now, which covers every earlier request for the
			// URL; the map is concurrent because the worker reads it while this method writes to
			// it.
			cancels.put(url, intent.getLongExtra("com.example.newsongs.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// The CANCEL intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.example.newsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		File file = new File(intent.getStringExtra("com.example.newsongs.extra.TO_PATH"));
		File part = new File(file.getPath() + ".part");
		Intent result = new Intent().putExtras(intent);
		try {
			// An existing file without OVERWRITE skips the download but is still reported
			// DOWNLOADED.
			if (!file.exists() || intent.getBooleanExtra("com.example.newsongs.extra.OVERWRITE", false)) {
				download(intent, part, result);
				if (!part.renameTo(file)) {
					throw new IOException("Unable to move " + part + " to " + file);
				}
			}
			send("com.example.newsongs.FileDownloader.broadcast.DOWNLOADED", result);
		} catch (IOException e) {
			// The partial file is removed on every failure, including a failed rename.
			part.delete();
			// Any failure of a cancelled request is reported as CANCELLED, whatever its cause.
			if (isCancelled(intent)) {
				send("com.example.newsongs.FileDownloader.broadcast.CANCELLED", result);
			} else {
				send("com.example.newsongs.FileDownloader.broadcast.ERROR", result
					.putExtra("com.example.newsongs.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		}
	}

	private void download(Intent intent, File part, Intent result) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(intent.getStringExtra("com.example.newsongs.extra.FROM_URI")).openConnection();
		try {
			// Checked before getResponseCode, which opens the connection, so a request cancelled
			// while queued never connects.
			checkCancel(intent);
			String accept = intent.getStringExtra("com.example.newsongs.extra.ACCEPT_HEADER");
			if (accept != null) {
				http.setRequestProperty("Accept", accept);
			}
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
			}
			String type = http.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.example.newsongs.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters and case are dropped before comparing, so "Audio/MPEG; charset=x" is
			// checked as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// -1 when the server sends no length.
			long total = http.getContentLength();
			send("com.example.newsongs.FileDownloader.broadcast.DOWNLOADING", result);
			try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				long shown = 0;
				for (int count; (count = in.read(buffer)) >= 0; ) {
					checkCancel(intent);
					out.write(buffer, 0, count);
					done += count;
					// Example: with total 100000 and full 8192-byte reads, progress is reported at
					// 65536 and at 100000; with total -1, only whole 64 KiB steps are reported.
					if (done - shown >= PROGRESS_STEP || done == total) {
						shown = done;
						// A copy, so the progress extras never reach result or the final
						// broadcast.
						send("com.example.newsongs.FileDownloader.broadcast.PROGRESS", new Intent(result)
							.putExtra("com.example.newsongs.extra.PROGRESS_BYTES", done)
							.putExtra("com.example.newsongs.extra.TOTAL_BYTES", total));
					}
				}
			}
			// Catches a cancel that arrived after the last read.
			checkCancel(intent);
		} finally {
			http.disconnect();
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelled = cancels.get(request.getStringExtra("com.example.newsongs.extra.FROM_URI"));
		// A request without TIMESTAMP counts as 0, so any cancel for its URL covers it; a cancel
		// at 100 covers a request stamped 90 but not one stamped 120.
		return cancelled != null && request.getLongExtra("com.example.newsongs.extra.TIMESTAMP", 0) <= cancelled;
	}

	private void checkCancel(Intent request) throws IOException {
		if (isCancelled(request)) {
			throw new IOException("Cancelled");
		}
	}
}
