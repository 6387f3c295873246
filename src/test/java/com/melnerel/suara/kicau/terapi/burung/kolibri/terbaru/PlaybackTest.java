/*
 * Robolectric tests of the Audio272802 screen working against the AudioService taken from host.
 * They open the activity, click rows, buttons and menu items, and then wait through host.until for
 * the service and the views to agree. Time passes only when idle advances the main looper, so
 * checks on position, blinking and track ends depend on those steps. Most tests use the playlist
 * the screen loads by default; two of them write a playlist file first.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private ServiceHost host;
	private AudioService s;
	private ActivityController<Audio272802> c;
	private Audio272802 a;

	@Before
	public void setUp()
	{
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		// With a 3000 ms duration, time_total reads 0:03 and idle(3100) runs past the end of the
		// track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		host = new ServiceHost();
		s = host.service(AudioService.class);
	}

	private void open()
	{
		c = host.open();
		a = c.get();
	}

	private void reopen()
	{
		// The old activity goes through its full teardown before a new one opens, so any setting
		// still in effect afterwards was kept outside that instance.
		c.pause().stop().destroy();
		open();
	}

	private Playlist list()
	{
		return ((PlaylistAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private View row(int i)
	{
		RecyclerView r = a.findViewById(R.id.recycler);
		// A row has no view holder until it is laid out, so the wait comes before the lookup.
		host.until(() -> r.findViewHolderForAdapterPosition(i) != null);
		return r.findViewHolderForAdapterPosition(i).itemView;
	}

	private boolean current(int i)
	{
		// Runs 20 ms of posted UI updates, then compares the row's ColorDrawable with the
		// current_track colour.
		idle(20);
		return ((ColorDrawable)row(i).getBackground()).getColor() == a.getColor(R.color.current_track);
	}

	private void tap(int i)
	{
		row(i).performClick();
		// Waits until the service plays the very item object at row i, compared by identity.
		assertTrue(host.until(() -> s.isPlaying() && (s.getCurrentItem() == list().getItem(i))));
	}

	private void click(int id)
	{
		a.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id)
	{
		shadowOf(a).clickMenuItem(id);
		host.run();
	}

	private String text(int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private int shown(int id)
	{
		return a.findViewById(id).getVisibility();
	}

	private static void idle(int ms)
	{
		// Advances the main looper's clock by ms and runs whatever falls due, which is how
		// playback time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private boolean playing(int index, String title)
	{
		return s.isPlaying() && (s.getPlaylist().getCurrentIndex() == index) && title.equals(text(R.id.track_title));
	}

	@Test
	public void tapOnRowPlaysIt()
	{
		open();
		tap(1);
		assertEquals(View.VISIBLE, shown(R.id.pause));
		assertEquals(View.GONE, shown(R.id.play));
		assertEquals("Morning Song", text(R.id.track_title));
		assertEquals(3000, ((SeekBar)a.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(current(1));
		// After 1000 ms the position reaches one second, so the display moves from 0:00 to 0:01.
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pausePlayAndStopFromMenu()
	{
		open();
		tap(0);
		// Pausing after 1200 ms makes sure the paused position is not zero.
		idle(1200);
		click(R.id.pause);
		assertTrue(host.until(() -> s.isPaused() && (shown(R.id.play) == View.VISIBLE)));
		assertEquals(View.GONE, shown(R.id.pause));
		int at = s.getCurrentPosition();
		idle(500);
		// While paused the current time blinks: it is hidden after 500 ms and shown again after
		// 1000 ms.
		assertEquals(View.INVISIBLE, shown(R.id.time_current));
		idle(500);
		assertEquals(View.VISIBLE, shown(R.id.time_current));
		click(R.id.play);
		assertTrue(host.until(() -> s.isPlaying() && (shown(R.id.pause) == View.VISIBLE)));
		// The check is >= because play resumes from the paused position.
		assertTrue(s.getCurrentPosition() >= at);
		menu(R.id.stop);
		assertTrue(host.until(() -> s.isStopped() && (shown(R.id.play) == View.VISIBLE)));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void prevAndNextChangeTheTrackPlayed()
	{
		open();
		tap(1);
		click(R.id.next);
		assertTrue(host.until(() -> playing(2, "Evening Call")));
		assertTrue(current(2));
		click(R.id.prev);
		// Two presses move back from index 2 to index 0.
		click(R.id.prev);
		assertTrue(host.until(() -> playing(0, "Hummingbird Chirp")));
		assertTrue(current(0));
	}

	@Test
	public void prevAndNextMoveTheRowWhileAnotherListPlays()
	{
		Playlist.Builder b = new Playlist.Builder(host.app);
		b.id = "other";
		b.setTracks(new String[] { "bird_song_3.wav" }, null, null, null);
		Playlist other = b.build();
		// The service plays another list while the screen shows its own. next and prev then only
		// move the highlighted row, and the service keeps that other list and stays stopped.
		s.setPlaylist(other);
		open();
		click(R.id.next);
		click(R.id.next);
		assertTrue(current(1));
		assertFalse(current(0));
		click(R.id.prev);
		assertTrue(current(0));
		assertFalse(current(1));
		assertSame(other, s.getPlaylist());
		assertTrue(s.isStopped());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		open();
		tap(0);
		SeekBar bar = a.findViewById(R.id.seekbar);
		float y = bar.getHeight() / 2f;
		// Presses at the left padding and drags to half the width; with a maximum of 3000, that
		// gives well over 1000 ms.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
		host.run();
		assertTrue(bar.getProgress() > 1000);
		// The service's position must equal the bar's progress exactly, and time_current must show
		// the same value formatted.
		assertEquals(bar.getProgress(), s.getCurrentPosition());
		assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
	}

	private static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void modeButtonsToastLastAndDecideTheNextTrack()
	{
		open();
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The modes set by the buttons must still hold after reopening.
		reopen();
		Playlist p = list();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
		// shuffledItems gives the play order as row indexes, so next from the first shuffled row
		// must play the second.
		int first = p.shuffledItems.get(0);
		int second = p.shuffledItems.get(1);
		tap(first);
		click(R.id.next);
		assertTrue(host.until(() -> playing(second, p.getItem(second).title)));
		// With one-track repeat, passing the 3000 ms end restarts the same track, so the position
		// is back under 1000.
		idle(3100);
		assertTrue(host.until(() -> playing(second, p.getItem(second).title)));
		assertTrue(s.getCurrentPosition() < 1000);
	}

	@Test
	public void modeMenuItemsLastAndDecideTheNextTrack()
	{
		open();
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		reopen();
		Playlist p = list();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
		int first = p.shuffledItems.get(0);
		// Next from the third shuffled entry is expected to give the first shuffled entry under
		// ALL_TRACKS.
		tap(p.shuffledItems.get(2));
		click(R.id.next);
		assertTrue(host.until(() -> playing(first, p.getItem(first).title)));
	}

	@Test
	public void shareAndGoToCurrentTrack()
	{
		open();
		tap(1);
		menu(R.id.share);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is "Listening to " followed by the track title.
		assertEquals("Listening to Morning Song", sent.getStringExtra(Intent.EXTRA_TEXT));
		row(2).performLongClick();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The option is found by its label, so the test does not depend on where share sits in the
		// long-press dialog.
		for (int i = 0; i < d.getAdapter().getCount(); i++)
		{
			if (d.getAdapter().getItem(i).toString().equals(a.getString(R.string.audio_context_menu_share)))
			{
				d.clickOnItem(i);
			}
		}
		assertEquals("Listening to Evening Call", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackThatCannotPlayShowsTheError() throws Exception
	{
		Playlist.Builder b = new Playlist.Builder(host.app);
		b.id = "Audio272802/playlist_751713_671848_272802";
		// The second entry is a track that the service fails to play.
		b.setTracks(new String[] { "bird_song_1.wav", "bird_song_0.wav" }, new String[] { "Hummingbird Chirp", "Lost Song" }, null, null);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio272802_playlist.json", 0)))
		{
			new Playlist.PlaylistFile(b.build()).write(out);
		}
		open();
		row(1).performClick();
		// The failure shows in the title as "Unable to play " plus the track title, and the
		// service ends up stopped.
		assertTrue(host.until(() -> "Unable to play Lost Song".equals(text(R.id.track_title))));
		assertTrue(s.isStopped());
	}
}
