/*
 * Turns the metadata lookup's result for one item into the outer screen's track info fields,
 * clears the screen's info task and pending item, and opens the track info dialog.
 */
package com.cyrezo.newsongs;

final class TrackInfoResultCallback implements ResultCallback {
	
	final Audio539683 outer;
	final AudioItem item;

	TrackInfoResultCallback(final Audio539683 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * The title and description always come from the item. A null result blanks artist, album and
	 * year. The getting-info dialog is removed before the track info dialog is shown.
	 */
	@Override
	public final void onResult(final ResultData resultData) {
		outer.removeDialog(Audio539683.DIALOG_GETTING_TRACK_INFO);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		if (resultData != null)
		{
			// Result fields are copied as they are, so a null field in the result stays null here
			// rather than becoming blank.
			outer.trackInfoArtist = resultData.artist;
			outer.trackInfoAlbum = resultData.album;
			outer.trackInfoYear = resultData.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared here, whatever the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Newly shown info starts scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingInfoItem = null;
		outer.showDialog(Audio539683.DIALOG_TRACK_INFO);
	}
}
