/*
 * Starts the activity under Robolectric and checks that the recycler, laid out at 1080 by 1920,
 * lists the three bundled tracks, with Low Tone first and High Tone last.
 */
package com.cyrezo.newsongs;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void startListsTheBundledTracks() {
		Host host = new Host();
		Audio539683 activity = Robolectric.buildActivity(Audio539683.class).setup().get();
		host.settle();
		// The recycler creates its row views only once it is measured and laid out, so it gets an
		// exact size first.
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		assertEquals(3, recycler.getChildCount());
		assertEquals("Low Tone", ((TextView) recycler.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("High Tone", ((TextView) recycler.getChildAt(2).findViewById(R.id.track_row_title)).getText().toString());
	}
}
