package com.cyrezo.newsongs;

final class Audio539683$17 implements ResultCallback {
	
	final Audio539683 outer;
	final AudioItem item;

	Audio539683$17(final Audio539683 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * The title and description always come from the item. A null result blanks artist, album and
	 * year. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onResult(final ResultData resultData) {
		outer.removeDialog(3);
		Audio539683.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (resultData != null)
		{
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
		Audio539683.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio539683.access$5500(outer);
		outer.showDialog(2);
	}
}
