/*
 * Runnable that ends a failed track info lookup on the Audio539683 screen: it removes the
 * getting-track-info dialog, then shows a long toast with the unable-to-get-track-info message.
 */
package com.cyrezo.newsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio539683 outer;
	
	TrackInfoErrorToast(final Audio539683 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio539683.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
