/*
 * Launches Audio539683 as a test and lays the whole window out at 1080 by 1920. It then prints the
 * toolbar title, each track row, the visible playback controls and the now-playing line, and draws
 * the window into a PNG. It asserts nothing: its output is the console text and the image, and
 * NATIVE graphics mode lets the draw produce real pixels.
 */
package com.cyrezo.newsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, its host here: launches Audio539683, prints what the screen
 * shows and writes a screenshot to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		Host host = new Host();
		Audio539683 activity = Robolectric.buildActivity(Audio539683.class).setup().get();
		host.settle();
		// The decor view is measured rather than only the recycler, so that the toolbar and the
		// player controls are laid out too.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Title: " + toolbar.getTitle());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			System.out.println("Track " + (i + 1) + ": " + text(row, R.id.track_row_title) + " - " + text(row, R.id.track_row_description));
		}
		StringBuilder controls = new StringBuilder("Controls:");
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat }) {
			View control = root.findViewById(id);
			// Hidden controls are left out, and each visible one is listed by its content
			// description.
			if (control.getVisibility() == View.VISIBLE) {
				controls.append(' ').append(control.getContentDescription());
			}
		}
		System.out.println(controls);
		System.out.println("Now playing: " + text(root, R.id.track_title) + "  " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));

		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the stream throws and the run fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
