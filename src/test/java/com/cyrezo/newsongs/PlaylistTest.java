/*
 * Checks Playlist's navigation and identity rules on small in-memory lists: skipNext and
 * skipPrevious under each repeat mode and under shuffle, matches, isValidIndex bounds, and how
 * AudioItem survives a parcel and compares by URL. Each navigation test builds a fresh three-track
 * list with three() and drives it by hand, so no service or activity is involved.
 */
package com.cyrezo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The rules that skipping, comparing and handing on tracks rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * END and USER name the two advance types, so each call shows whether the step comes from a
	 * track ending or from the listener; under ONE_TRACK the two give different results.
	 */
	private static final Playlist.AdvanceType END = Playlist.AdvanceType.AUTOMATIC;
	private static final Playlist.AdvanceType USER = Playlist.AdvanceType.MANUAL;

	/**
	 * Builds three items whose URL and title are a.wav, b.wav and c.wav, then sets the repeat mode
	 * and the current index; -1 means no track is selected yet.
	 */
	private static Playlist three(Playlist.RepeatMode repeatMode, int current) {
		Playlist playlist = new Playlist();
		for (String url : new String[] {"a.wav", "b.wav", "c.wav"}) {
			playlist.items.add(new AudioItem(url, url, "", ""));
		}
		playlist.repeatMode = repeatMode;
		playlist.setCurrentIndex(current);
		return playlist;
	}

	@Test
	public void skippingFollowsTheRepeatMode() {
		Playlist off = three(Playlist.RepeatMode.OFF, -1);
		// From no selection (-1) a manual skip lands on index 0, and previous from 0 fails; with
		// repeat off the list does not wrap, so at index 2 an automatic skip returns false and the
		// index stays 2.
		assertTrue(off.skipNext(USER));
		assertEquals(0, off.getCurrentIndex());
		assertFalse(off.skipPrevious());
		off.setCurrentIndex(2);
		assertFalse(off.skipNext(END));
		assertEquals(2, off.getCurrentIndex());

		Playlist one = three(Playlist.RepeatMode.ONE_TRACK, 2);
		// ONE_TRACK replays the current track when it ends, so the index stays 2, but a manual
		// skip from the last track is refused.
		assertTrue(one.skipNext(END));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.skipNext(USER));

		Playlist all = three(Playlist.RepeatMode.ALL_TRACKS, 2);
		// ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous; an
		// empty list never skips.
		assertTrue(all.skipNext(END));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.skipPrevious());
		assertEquals(2, all.getCurrentIndex());
		assertFalse(new Playlist().skipNext(USER));
	}

	@Test
	public void shuffledSkippingFollowsTheShuffleOrder() {
		Playlist playlist = three(Playlist.RepeatMode.OFF, 2);
		playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
		// With shuffle on, shuffleOrder sets the sequence: index 2 is first in [2, 0, 1], so next
		// gives 0 and then 1, and at the end of the order repeat off stops; ALL_TRACKS then wraps
		// to 2, and previous steps back to 1.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertTrue(playlist.skipNext(END));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.skipNext(USER));
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.skipNext(END));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.skipNext(END));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.skipPrevious());
		assertEquals(1, playlist.getCurrentIndex());

		// After a fourth item is added behind the order's back, the next skip leaves shuffleOrder
		// covering all four indices.
		playlist.items.add(new AudioItem("d.wav", "d", "", ""));
		assertTrue(playlist.skipNext(USER));
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist.shuffleOrder));
	}

	@Test
	public void matchesAndValidIndex() {
		Playlist a = three(Playlist.RepeatMode.OFF, 0);
		Playlist b = new Playlist();
		// Only the ids decide: b has no items yet still matches while the ids agree, and null
		// never matches.
		a.id = b.id = "list";
		assertTrue(a.matches(b));
		b.id = "other";
		assertFalse(a.matches(b));
		assertFalse(a.matches(null));
		// Valid indices run from 0 to size - 1, here 0 to 2.
		assertTrue(a.isValidIndex(0) && a.isValidIndex(2));
		assertFalse(a.isValidIndex(-1) || a.isValidIndex(3));
	}

	@Test
	public void audioItemsTravelInParcelsAndCompareByUrl() {
		AudioItem item = new AudioItem("http://host/live", "Radio", "On air", "LIVE");
		item.artist = "Band";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so that createFromParcel reads from the start what writeToParcel
		// wrote.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(item, copy);
		assertEquals("Band", copy.artist);
		assertTrue(copy.liveInfo.isLive());

		// normalizeUrl trims spaces and drops the fragment and a trailing slash; sameTrack ignores
		// upper-case scheme and host and a trailing slash, and is false against null.
		assertEquals("http://host/a.mp3", AudioItem.normalizeUrl(" http://host/a.mp3/#t=1 "));
		assertTrue(AudioItem.sameTrack(item, new AudioItem("HTTP://HOST/live/", "", "", "")));
		assertFalse(AudioItem.sameTrack(item, new AudioItem("http://host/other", "", "", "")));
		assertFalse(AudioItem.sameTrack(item, null));
	}
}
