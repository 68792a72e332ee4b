/*
 * Connects a PlaylistResolver's callbacks for one item to the outer screen: a resolution becomes a
 * showTrackInfo call carrying the item and the result's stream info, and an error may leave the
 * failing URL in lastBadUrl.
 */
package com.cyrezo.newsongs;

/**
 * Playlist callback bound to one item. A resolved result is handed to the outer object together
 * with that item.
 */
final class TrackInfoPlaylistCallback implements PlaylistResolver.PlaylistCallback
{
	final Audio539683 outer;
	final AudioItem item;
	
	TrackInfoPlaylistCallback(final Audio539683 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(final PlaylistResult result) {
		// A null result still shows the item's track info, with null stream info.
		outer.showTrackInfo(item, result != null ? result.streamInfo : null);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
    	switch(errorCode)
    	{
    	// Only codes -3 and -1 record the URL. Every other error code is ignored.
    	case -3:
    	case -1:
    		outer.lastBadUrl = url;
    		break;
    	}
	}
}
