/*
 * Turns the server's status page into listener counts, bitrate and a title. It returns one shared
 * empty instance whenever the page does not parse.
 */
package com.cyrezo.newsongs;

/** A live stream's figures as its server's status page, 7.html, gives them. */
class StreamInfo {
	/**
	 * Shared by every failed parse and never changed by parse, so callers must not write its
	 * fields.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();
	int online;
	int currentListeners;
	int totalListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	/** The song title. */
	private String description = "";

	/** The figures of a stream whose page could not be read. */
	static StreamInfo empty() { return EMPTY; }

	String getDescription() { return description; }

	/**
	 * Reads the page's one line, markup left out: current listeners, status (1 online, 0 not),
	 * peak, max, unique listeners, bitrate and song title, comma-separated; the title may itself
	 * hold commas. A line with fewer fields, or a figure that is not a number, gives empty().
	 */
	static StreamInfo parse(String page) {
		// Tags are stripped first, then the text is split into at most seven parts so commas in
		// the title stay in it; e.g. "<body>12,1,40,100,35,128,Song, Live</body>" gives title
		// "Song, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.totalListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		info.description = fields[6];
		return info;
	}
}
