/*
 * Tests the playlist manager service by starting intents at it through ServiceHost, which delivers
 * the intents and runs the loopers. A receiver registered in setUp writes each status broadcast
 * into got as "ACTION STATUS", and await polls until an entry with the given prefix shows up. Two
 * pieces of state carry between steps: the manager's static current playlist, which each test
 * resets, and the playlist JSON file in the app's files directory, which tests read, age and
 * corrupt directly. The tests cover first-start expansion from resource arrays, loading under the
 * age rule, cancellation, save failures and a full file round trip.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final Class<Audio272802_PlaylistManager> M = Audio272802_PlaylistManager.class;
	private static final long DAY = 24L * 60 * 60 * 1000;
	private ServiceHost host;
	private File file;
	private final List<String> got = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Every data source gets a duration of 3000 ms and no preparation delay, so the player can
		// prepare tracks that have no real media behind them.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The current playlist is static, so without this reset a playlist from an earlier test
		// would still be in place when the next one starts.
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		host = new ServiceHost();
		// This is the file the screen loads and saves through the manager; the tests read and
		// rewrite it directly.
		file = new File(host.app.getFilesDir(), "Audio272802_playlist.json");
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
		{
			// Builds the sibling action names by swapping the SAVED part of the saved action, so
			// PLAYLIST_SAVED also yields PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and
			// PLAYLIST_EXPANDED.
			filter.addAction(Audio272802_PlaylistManager.ACTION_PLAYLIST_SAVED.replace("SAVED", a));
		}
		filter.addAction(Audio272802_PlaylistManager.ACTION_ERROR);
		// A filter matches a broadcast only if every category the intent carries is listed in the
		// filter, so the default category is added here as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i)
			{
				String s = i.getStringExtra(Audio272802_PlaylistManager.EXTRA_STATUS);
				// Keeps only the text after the last dot of the action and adds the status extra,
				// or the stored STATUS preference when the extra is absent; for example
				// "PLAYLIST_NOT_LOADED NOT_FOUND".
				got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " " + (s != null ? s : status()));
			}
		}, filter);
	}

	private String status()
	{
		// Reads the STATUS value the manager keeps in its private preferences, which lets tests
		// check it even when a broadcast carries no status.
		return host.app.getSharedPreferences("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager", 0).getString("STATUS", null);
	}

	private void await(String entry)
	{
		// A prefix match, so "PLAYLIST_SAVED" accepts any status and "PLAYLIST_SAVED SAVED"
		// accepts only that one.
		boolean ok = host.until(() -> got.stream().anyMatch(g -> g.startsWith(entry)));
		assertTrue(entry + " " + got, ok);
	}

	private Intent work(String action)
	{
		// Builds an explicit intent to the manager carrying the file name. The save-error test
		// leaves this extra out on purpose to get a failure.
		return new Intent(action, null, host.app, M).putExtra(Audio272802_PlaylistManager.EXTRA_FILENAME, file.getName());
	}

	private void send(Intent... intents)
	{
		// Clearing first means an await can only be satisfied by broadcasts that answer these
		// intents.
		got.clear();
		for (Intent i : intents)
		{
			host.app.startService(i);
		}
	}

	private JSONObject json() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	private void shift(long ms) throws Exception
	{
		JSONObject j = json();
		// Moves savedAt by ms and leaves the rest of the file as it was; a shift of -DAY/2 makes
		// the file look twelve hours old.
		Files.write(file.toPath(), j.put("savedAt", j.getLong("savedAt") + ms).toString().getBytes("UTF-8"));
	}

	private static Playlist shown(ActivityController<Audio272802> c)
	{
		// Returns the playlist held by the adapter, which is the one the screen actually shows.
		return ((PlaylistAdapter)((RecyclerView)c.get().findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private List<String> titles(Playlist p)
	{
		List<String> t = new ArrayList<>();
		p.items.forEach(i -> t.add(i.title));
		return t;
	}

	private List<String> arrayTitles()
	{
		// These are the titles the manager expands from when no usable file exists.
		return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio272802_track_titles));
	}

	/** Leaves the screen (which saves), shifts the file's save time, and opens it again as a new process would. */
	private ActivityController<Audio272802> restart(ActivityController<Audio272802> c, long ms) throws Exception
	{
		got.clear();
		c.pause().stop().destroy();
		// Destroying the screen triggers a save. Waiting for it before shifting keeps that save
		// from overwriting the shifted time.
		await("PLAYLIST_SAVED SAVED");
		shift(ms);
		// With no playlist in memory, the reopened screen has to go through a load from the file.
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		// Cleared again so that got.get(0) is the first broadcast produced by the reopened screen.
		got.clear();
		return host.open();
	}

	private Playlist build()
	{
		Playlist.Builder b = new Playlist.Builder(host.app);
		b.id = "Audio272802/playlist_751713_671848_272802";
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		b.source = Playlist.Builder.Source.RESOURCES;
		b.setTracks(new String[] {"a.wav", "http://h/b", "c.wav"}, new String[] {"A", "B", "C"}, new String[] {"x", "y"}, new String[] {"FILE", "LIVE_STREAM"});
		return b.build();
	}

	private void save(Playlist p)
	{
		Audio272802_PlaylistManager.setCurrentPlaylist(p);
		send(work(Audio272802_PlaylistManager.ACTION_SAVE));
		await("PLAYLIST_SAVED SAVED");
		// Cleared after saving so that a following load has to read the file and cannot reuse the
		// object in memory.
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void firstStartExpandsFromArraysAndWritesFile() throws Exception
	{
		Playlist p = shown(host.open());
		await("PLAYLIST_SAVED");
		// Expects this exact order on first start: no file is found, the manager expands from the
		// arrays, and then it writes the file.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), got);
		assertEquals(arrayTitles(), titles(p));
		assertEquals(3, json().getJSONArray("items").length());
	}

	@Test
	public void nextStartLoadsFileInSavedShuffledOrder() throws Exception
	{
		ActivityController<Audio272802> c = host.open();
		await("PLAYLIST_SAVED");
		// Keeps reshuffling until the order differs from 0,1,2, so a matching order after restart
		// can only have come from the file.
		do
		{
			shadowOf(c.get()).clickMenuItem(R.id.shuffle_mode_on);
		}
		while (shown(c).shuffledItems.equals(Arrays.asList(0, 1, 2)));
		List<Integer> order = new ArrayList<>(shown(c).shuffledItems);
		// A file half a day old still counts as fresh, so it loads without an expand.
		c = restart(c, -DAY / 2);
		assertEquals("PLAYLIST_LOADED FRESH", got.get(0));
		assertFalse(got.toString(), got.toString().contains("EXPANDED"));
		assertEquals(arrayTitles(), titles(shown(c)));
		assertEquals(order, shown(c).shuffledItems);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(c).shuffleMode);
	}

	@Test
	public void fileOlderThanADayIsExpandedAnew() throws Exception
	{
		ActivityController<Audio272802> c = host.open();
		await("PLAYLIST_SAVED");
		// A day and a minute old is past the default age, so the load is refused as STALE and the
		// screen expands again. The fresh savedAt then shows that the file was rewritten.
		c = restart(c, -DAY - 60000);
		assertEquals("PLAYLIST_NOT_LOADED STALE", got.get(0));
		await("PLAYLIST_SAVED");
		assertTrue(got.contains("PLAYLIST_EXPANDED SAVED"));
		assertTrue(json().getLong("savedAt") > System.currentTimeMillis() - 60000);
	}

	@Test
	public void refreshShowsProgressUntilExpandedOrExpandError()
	{
		Audio272802 a = host.open().get();
		await("PLAYLIST_SAVED");
		MenuItem refresh = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNull(MenuItemCompat.getActionView(refresh));
		got.clear();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// While the refresh is running, the menu item shows a progress bar as its action view; it
		// returns to null once EXPANDED or an error comes in.
		assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
		await("PLAYLIST_EXPANDED");
		assertNull(MenuItemCompat.getActionView(refresh));

		got.clear();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// The playlist is cleared before the host delivers the refresh work, so the expand finds
		// no playlist and ends in ERROR_EXPANDING.
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
		await("ERROR ERROR_EXPANDING");
		assertNull(MenuItemCompat.getActionView(refresh));
	}

	@Test
	public void stopSavesAndSaveWithoutPlaylistOrFileNameFails() throws Exception
	{
		ActivityController<Audio272802> c = host.open();
		await("PLAYLIST_SAVED");
		// With the file deleted, a file found after stop proves that stopping saved it again.
		file.delete();
		got.clear();
		c.pause().stop();
		await("PLAYLIST_SAVED SAVED");
		assertEquals(3, json().getJSONArray("items").length());

		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		// A save with no current playlist fails.
		send(work(Audio272802_PlaylistManager.ACTION_SAVE));
		await("ERROR ERROR_SAVING");
		Audio272802_PlaylistManager.setCurrentPlaylist(shown(c));
		// This intent has no file name extra, so the save fails even though a playlist is set.
		send(new Intent(Audio272802_PlaylistManager.ACTION_SAVE, null, host.app, M));
		await("ERROR ERROR_SAVING");
	}

	private void cancel(Intent work, String status)
	{
		// The work and the cancel are queued together, so the host delivers the cancel in the same
		// round, before the work can finish.
		send(work, new Intent(Audio272802_PlaylistManager.ACTION_CANCEL, null, host.app, M));
		await("ERROR");
		// Runs once more after the ERROR so that any late broadcast would show up and break the
		// exact match below.
		host.run();
		assertEquals(Arrays.asList("ERROR " + status), got);
		assertEquals(status, status());
	}

	@Test
	public void cancelEndsLoad()
	{
		save(build());
		cancel(work(Audio272802_PlaylistManager.ACTION_LOAD), "CANCELLED_LOADING");
		// A cancelled load leaves no playlist behind.
		assertNull(Audio272802_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelEndsExpand()
	{
		Playlist p = build();
		Audio272802_PlaylistManager.setCurrentPlaylist(p);
		cancel(work(Audio272802_PlaylistManager.ACTION_EXPAND)
			.putExtra(Audio272802_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio272802_track_files)
			.putExtra(Audio272802_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio272802_track_titles)
			.putExtra(Audio272802_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio272802_track_descriptions)
			.putExtra(Audio272802_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio272802_track_types)
			.putExtra(Audio272802_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true), "CANCELLED_EXPANDING");
		// The cancelled expand keeps the very same playlist object, and the missing file shows
		// that the save-after-expanding step never ran.
		assertSame(p, Audio272802_PlaylistManager.getCurrentPlaylist());
		assertFalse(file.exists());
	}

	@Test
	public void fileThatIsNoPlaylistEndsInErrorLoadingThenScreenExpands() throws Exception
	{
		// Here items is a number and not an array, so the load fails with ERROR_LOADING and the
		// screen falls back to expanding from the arrays.
		Files.write(file.toPath(), "{\"savedAt\":1,\"items\":7}".getBytes("UTF-8"));
		assertEquals(arrayTitles(), titles(shown(host.open())));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", got.get(0));
		await("PLAYLIST_SAVED");
		assertEquals(3, json().getJSONArray("items").length());
	}

	@Test
	public void ageRuleZeroMaxAgeIsOffAndFutureSaveIsStale() throws Exception
	{
		save(build());
		shift(-2 * DAY);
		// A maximum age of 0 turns the age check off, so a file two days old still loads as FRESH.
		send(work(Audio272802_PlaylistManager.ACTION_LOAD).putExtra(Audio272802_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L));
		await("PLAYLIST_LOADED FRESH");
		// Taken together with the earlier shift, savedAt ends up one hour ahead of the save time.
		// A save time in the future counts as stale under the default age.
		shift(2 * DAY + 3600000);
		send(work(Audio272802_PlaylistManager.ACTION_LOAD));
		await("PLAYLIST_NOT_LOADED STALE");
	}

	@Test
	public void fileRoundTripKeepsPlaylistAndRejectsBadOrder() throws Exception
	{
		Playlist p = build();
		p.name = "N";
		p.version = "2";
		p.language = "id";
		p.folder = "f";
		p.type = Playlist.Type.AUTOMATIC;
		p.items.get(1).album = "Al";
		p.setCurrentIndex(2);
		save(p);
		send(work(Audio272802_PlaylistManager.ACTION_LOAD));
		await("PLAYLIST_LOADED FRESH");
		Playlist q = Audio272802_PlaylistManager.getCurrentPlaylist();
		// After the load, category and owner class name are expected to be null, the other fields
		// are expected to equal what was saved, and the current index is expected to be 2.
		assertEquals(Arrays.asList(p.id, p.name, p.version, null, p.language, null, p.folder, p.source, p.type, p.shuffleMode, p.repeatMode, p.items, p.shuffledItems, 2),
			Arrays.asList(q.id, q.name, q.version, q.category, q.language, q.ownerClassName, q.folder, q.source, q.type, q.shuffleMode, q.repeatMode, q.items, q.shuffledItems, q.getCurrentIndex()));
		assertEquals(AudioItem.Type.LIVE_STREAM, q.items.get(1).type);

		// The order [0,0,1] repeats 0 and leaves out 2, so it is not a permutation of the three
		// items and the load must fail.
		Files.write(file.toPath(), json().put("shuffledItems", new JSONArray("[0,0,1]")).toString().getBytes("UTF-8"));
		send(work(Audio272802_PlaylistManager.ACTION_LOAD));
		await("PLAYLIST_NOT_LOADED ERROR_LOADING");
	}
}
