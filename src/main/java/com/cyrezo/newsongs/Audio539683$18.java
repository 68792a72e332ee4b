package com.cyrezo.newsongs;

final class Audio539683$18 implements Runnable
{
	final Audio539683 outer;
	final AudioItem item;
	
	Audio539683$18(final Audio539683 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio539683.access$5300(outer);
		Audio539683.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio539683.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
