package com.cyrezo.newsongs;

import android.widget.Toast;

final class Audio539683$19 implements Runnable
{
	final Audio539683 outer;
	
	Audio539683$19(final Audio539683 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
