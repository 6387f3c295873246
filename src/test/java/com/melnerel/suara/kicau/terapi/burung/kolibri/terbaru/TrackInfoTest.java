/*
 * Exercises the Track info action of Audio272802's playlist rows under Robolectric. Each test
 * writes a playlist file, opens the activity through host, long-presses a row and reads the
 * resulting dialog's text views. A local HTTP server answers the station status request, and the
 * hold latch with the holding and asked flags lets a test stall that answer so the progress dialog
 * can be cancelled while the task waits. The final test calls ShoutcastMetadataTask.parse
 * directly.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final ServiceHost host = new ServiceHost();
	private final CountDownLatch hold = new CountDownLatch(1);
	/**
	 * Volatile because the server's handler thread writes asked and reads holding while the test
	 * thread does the reverse.
	 */
	private volatile boolean holding, asked;
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		// Clears the static current playlist so a playlist loaded by one test does not carry into
		// the next.
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		// Every data source reports a 3000 ms duration and no preparation delay, so
		// ShadowMediaPlayer can prepare any URI, including files that do not exist.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Port 0 binds a free port, which tests read back with server.getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			asked = true;
			try
			{
				// Blocks only while holding is set, until the test or tearDown counts the latch
				// down.
				if (holding) hold.await();
			}
			catch (InterruptedException e)
			{
				// Answers at once.
			}
			// The fields are read as current listeners 5, status 1, peak 9, max 100, unique 4,
			// bitrate 128 and song title, which the live stream test checks.
			byte[] b = "<html><body>5,1,9,100,4,128,Song A</body></html>".getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		// Releases any handler still waiting on the latch before the server stops.
		hold.countDown();
		server.stop(0);
	}

	/**
	 * Each URI becomes track Ti with the shared description, LIVE_STREAM for http URIs and FILE
	 * otherwise. The file overwrites Audio272802_playlist.json in private storage before the
	 * activity is opened.
	 */
	private void save(String description, String... uris) throws Exception
	{
		String[] titles = new String[uris.length], descriptions = titles.clone(), types = titles.clone();
		for (int i = 0; i < uris.length; i++)
		{
			titles[i] = "T" + i;
			descriptions[i] = description;
			types[i] = (uris[i].startsWith("http") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE).name();
		}
		Playlist.Builder b = new Playlist.Builder(host.app);
		b.id = "Audio272802/playlist_751713_671848_272802";
		b.source = Playlist.Builder.Source.FILE;
		b.type = Playlist.Type.AUTOMATIC;
		b.ownerClassName = Audio272802.class.getName();
		b.setTracks(uris, titles, descriptions, types);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio272802_playlist.json", 0)))
		{
			new Playlist.PlaylistFile(b.build()).write(out);
		}
	}

	private String live(int port)
	{
		return "http://127.0.0.1:" + port + "/stream";
	}

	/** Long-presses a row and picks "Track info" from its context menu. */
	private void pick(Audio272802 a, int row)
	{
		RecyclerView recycler = a.findViewById(R.id.recycler);
		// getChildAt counts attached rows only, so the row must already be laid out.
		recycler.getChildAt(row).performLongClick();
		ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
		{
			// Group 6 marks the Track info entry, and every entry with that group is clicked.
			if (((MenuItem)list.getItemAtPosition(i)).getGroupId() == 6)
			{
				list.performItemClick(null, i, 0);
			}
		}
	}

	private Dialog info(Audio272802 a, int row)
	{
		pick(a, row);
		// Waiting for title_text skips the progress dialog until the info dialog has replaced it.
		assertTrue(host.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d.isShowing() && d.findViewById(R.id.title_text) != null;
		}));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id)
	{
		TextView v = d.findViewById(id);
		// A hidden view gives null, so tests can assert that a section was left out.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	@Test
	public void bundledTrackShowsTitleAndDescription()
	{
		// Nothing is saved here, so the activity shows its bundled first track.
		Dialog d = info(host.open().get(), 0);
		assertEquals("Hummingbird Chirp", text(d, R.id.title_text));
		assertEquals("A short, low chirp", text(d, R.id.description_text));
	}

	@Test
	public void liveStreamShowsSongAndStationLines() throws Exception
	{
		save("About", live(server.getAddress().getPort()));
		Audio272802 a = host.open().get();
		Dialog d = info(a, 0);
		String nl = System.lineSeparator();
		// The title view holds the track title, a blank line and then the song title from the
		// status page.
		assertEquals("T0" + nl + nl + "Song A", text(d, R.id.title_text));
		assertEquals(String.join(nl, a.getString(R.string.metadata_status_online), a.getString(R.string.metadata_current_listeners, 5, 4),
			a.getString(R.string.metadata_peak_listeners, 9), a.getString(R.string.metadata_max_listeners, 100),
			a.getString(R.string.metadata_bitrate, 128)), text(d, R.id.shoutcast_text));
		assertEquals("About", text(d, R.id.description_text));
	}

	@Test
	public void unreadableStatusPageOrAssetStillShowsTitleAndDescription() throws Exception
	{
		int closed;
		// The port is bound and then released, so connecting to it fails.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		save("About", live(closed), "missing.wav");
		Audio272802 a = host.open().get();
		for (int row = 0; row < 2; row++)
		{
			Dialog d = info(a, row);
			assertEquals("T" + row, text(d, R.id.title_text));
			assertEquals("About", text(d, R.id.description_text));
			assertNull(text(d, R.id.shoutcast_text));
			// Cancelling and draining the looper clears the dialog before the next row is tried.
			d.cancel();
			host.run();
		}
	}

	@Test
	public void cancellingProgressStopsTaskAndShowsNoInfo() throws Exception
	{
		holding = true;
		save("About", live(server.getAddress().getPort()));
		Audio272802 a = host.open().get();
		pick(a, 0);
		// The task has now reached the server and is blocked there.
		assertTrue(host.until(() -> asked));
		Dialog progress = ShadowDialog.getLatestDialog();
		MetadataTask task = a.trackInfoTask;
		progress.cancel();
		host.run();
		// Released only after the cancel, so the task can finish and report as cancelled.
		hold.countDown();
		assertTrue(host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		host.run();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		// No info dialog was opened after the cancel.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void infoDialogAndScrollComeBackAfterRecreate() throws Exception
	{
		// Three hundred "line" rows make the text tall enough to scroll 500 pixels.
		save(new String(new char[300]).replace("\0", "line\n"), "missing.wav");
		ActivityController<Audio272802> c = host.open();
		ScrollView scroll = (ScrollView)info(c.get(), 0).findViewById(R.id.scrollview);
		scroll.scrollTo(0, 500);
		assertEquals(500, scroll.getScrollY());
		c.recreate();
		host.run();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("T0", text(d, R.id.title_text));
		assertTrue(text(d, R.id.description_text).startsWith("line"));
		ScrollView again = d.findViewById(R.id.scrollview);
		assertNotSame(scroll, again);
		// Polled because the restored scroll position may be applied after the new view is laid
		// out.
		assertTrue(host.until(() -> again.getScrollY() == 500));
	}

	@Test
	public void statusPageWithMissingOrExtraFields()
	{
		// "x" and the missing fields read as 0, and a missing title reads as "".
		StationInfo s = ShoutcastMetadataTask.parse("<html><body>7,1,x</body></html>");
		assertEquals(7, s.currentListeners);
		assertEquals(1, s.serverStatus);
		assertEquals(0, s.peakListeners);
		assertEquals(0, s.bitrate);
		assertEquals("", s.getSongTitle());
		// Only the body text is parsed, and the title keeps every comma after the sixth field.
		s = ShoutcastMetadataTask.parse("<body>2,1,3,4,5,64,Song, with, commas</body>\n<p>9,9</p>");
		assertEquals(64, s.bitrate);
		assertEquals(5, s.uniqueListeners);
		assertEquals("Song, with, commas", s.getSongTitle());
	}
}
