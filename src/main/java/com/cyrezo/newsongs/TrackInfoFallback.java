/*
 * Runnable that shows track info for one item without looked-up metadata. It removes the progress
 * dialog and drops the outer screen's info task and pending item. It takes only the title and
 * description from the item, leaves the other fields blank, and opens the track info dialog at
 * scroll position zero.
 */
package com.cyrezo.newsongs;

final class TrackInfoFallback implements Runnable
{
	final Audio539683 outer;
	final AudioItem item;
	
	TrackInfoFallback(final Audio539683 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio539683.DIALOG_GETTING_TRACK_INFO);
		outer.infoTask = null;
		outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio539683.DIALOG_TRACK_INFO);
	}
}
