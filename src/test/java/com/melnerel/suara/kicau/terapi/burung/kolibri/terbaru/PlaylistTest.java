/*
 * Unit tests for Playlist navigation: next(trigger) and previous() move the current index and
 * return it, or return -1 when playback should stop. The list helper builds a three-track playlist
 * and, in shuffle mode, replaces the shuffled order with [2,0,1] so every step is predictable. A
 * current index of -1 means no track has been chosen yet.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Playlist.RepeatMode;
import com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Playlist.Trigger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist list(Playlist.ShuffleMode shuffle, RepeatMode repeat, int current)
	{
		Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
		b.shuffleMode = shuffle;
		b.repeatMode = repeat;
		// Only file names are given here; titles, descriptions and types are all left null.
		b.setTracks(new String[] { "a", "b", "c" }, null, null, null);
		Playlist p = b.build();
		if (shuffle == Playlist.ShuffleMode.SHUFFLE)
		{
			// Set after build so the test controls the shuffled order instead of relying on a
			// random one.
			p.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
		}
		p.setCurrentIndex(current);
		return p;
	}

	private static Playlist seq(RepeatMode repeat, int current)
	{
		return list(Playlist.ShuffleMode.SEQUENTIAL, repeat, current);
	}

	@Test
	public void nextAtTheEndFollowsTheRepeatMode()
	{
		assertEquals(0, seq(RepeatMode.OFF, -1).next(Trigger.MANUAL));
		Playlist off = seq(RepeatMode.OFF, 2);
		// With repeat off, a completion at the last track returns -1 and leaves the current index
		// at 2.
		assertEquals(-1, off.next(Trigger.COMPLETION));
		assertEquals(2, off.getCurrentIndex());
		// Repeat-one replays the track only on completion. A manual next at the end still returns
		// -1, and from index 1 it moves on to 2.
		assertEquals(2, seq(RepeatMode.ONE_TRACK, 2).next(Trigger.COMPLETION));
		assertEquals(-1, seq(RepeatMode.ONE_TRACK, 2).next(Trigger.MANUAL));
		assertEquals(2, seq(RepeatMode.ONE_TRACK, 1).next(Trigger.MANUAL));
		assertEquals(0, seq(RepeatMode.ALL_TRACKS, 2).next(Trigger.COMPLETION));
	}

	@Test
	public void previousAtTheStartWrapsOnlyWithRepeatAll()
	{
		assertEquals(0, seq(RepeatMode.OFF, 0).previous());
		assertEquals(0, seq(RepeatMode.ONE_TRACK, 0).previous());
		// Only repeat-all wraps from the first track to the last one, here index 2; the other
		// modes stay at 0.
		assertEquals(2, seq(RepeatMode.ALL_TRACKS, 0).previous());
		assertEquals(1, seq(RepeatMode.OFF, 2).previous());
	}

	@Test
	public void shuffleWalksTheShuffledOrder()
	{
		Playlist p = list(Playlist.ShuffleMode.SHUFFLE, RepeatMode.OFF, -1);
		// Steps follow the shuffled positions 2, 0, 1, and the completion after the last of them
		// returns -1.
		assertEquals(2, p.next(Trigger.MANUAL));
		assertEquals(0, p.next(Trigger.MANUAL));
		assertEquals(1, p.next(Trigger.MANUAL));
		assertEquals(-1, p.next(Trigger.COMPLETION));
		// previous moves back one place in the shuffled order, from track 1 to track 0.
		assertEquals(0, p.previous());
		Playlist all = list(Playlist.ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS, 1);
		// Track 1 is the last in the shuffled order, so repeat-all wraps around to 2, which is the
		// first in that order.
		assertEquals(2, all.next(Trigger.COMPLETION));
		// Going back from the first shuffled place wraps to the last one, track 1.
		assertEquals(1, all.previous());
		// Track 2 comes first in the shuffled order, so with repeat off previous stays on it.
		assertEquals(2, list(Playlist.ShuffleMode.SHUFFLE, RepeatMode.OFF, 2).previous());
	}

	@Test
	public void shuffleWithAStaleOrderPlaysEveryTrackOnce()
	{
		Playlist p = list(Playlist.ShuffleMode.SHUFFLE, RepeatMode.OFF, -1);
		// The fourth track is added after the order was set, so index 3 is missing from [2,0,1].
		// Each track must still play exactly once before -1.
		p.items.add(new AudioItem("d", "", "", null));
		Set<Integer> played = new HashSet<>();
		for (int i = p.next(Trigger.MANUAL); i != -1; i = p.next(Trigger.COMPLETION))
		{
			assertTrue(played.add(i));
		}
		assertEquals(4, played.size());
	}
}
