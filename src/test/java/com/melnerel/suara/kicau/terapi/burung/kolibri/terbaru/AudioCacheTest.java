/*
 * Robolectric tests that drive AudioCacheService with start intents and check its broadcasts,
 * cache items and files on disk, using a local HTTP server as the download source. setUp starts
 * the server on a free port and registers one receiver that records every AudioCache broadcast.
 * The helpers build intents from the action, broadcast and extra prefixes and read back the
 * recorded list. Each test starts an action and then asserts on host.until with a condition on the
 * service or on the broadcasts.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	static final String P = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.";
	/**
	 * Actions are A plus a name, broadcasts B plus a name and extras E plus a key; events() strips
	 * B to show only the bare name.
	 */
	static final String A = P + "AudioCache.action.", B = P + "AudioCache.broadcast.", E = P + "extra.";
	/**
	 * Served as both a.mp3 and page.mp3; the download test compares the stored file byte for byte
	 * against it.
	 */
	static final byte[] BODY = "ID3 fake audio bytes".getBytes();

	ServiceHost host;
	AudioCacheService svc;
	HttpServer server;
	/**
	 * Cached threads let slow.mp3 keep streaming on one thread while other requests are served on
	 * others.
	 */
	ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Filled by the receiver; sent() copies it, so the assertions read a snapshot.
	 */
	final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The current playlist is static state, so it is cleared to keep one test from affecting
		// the next.
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		// Every data source reports a 3000 ms duration to the shadow player, so no real audio has
		// to be decoded.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Port 0 lets the system pick a free port, and url() reads the actual port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(pool);
		server.start();
		host = new ServiceHost();
		svc = host.service(AudioCacheService.class);
		// Recorded on delivery, on the main thread: the downloader's thread adds to Robolectric's own list meanwhile.
		IntentFilter filter = new IntentFilter();
		// STATUS_CHANGE is listed along with the other broadcasts, so events() shows status
		// changes in the same order as the other broadcasts.
		for (String name : asList("ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"))
			filter.addAction(B + name);
		// Broadcasts that carry the DEFAULT category match only if the filter lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// shutdownNow interrupts a slow.mp3 handler that is still sleeping, and that handler then
		// ends in the catch.
		pool.shutdownNow();
	}

	// a.mp3: audio at once; page.mp3: an HTML page; slow.mp3: audio, a chunk every 100 ms for 5 s at most.
	void serve(HttpExchange x) {
		String path = x.getRequestURI().getPath();
		try (OutputStream out = x.getResponseBody()) {
			// page.mp3 keeps its .mp3 name but is served as text/html, which the error test
			// expects to find in the error message.
			x.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
			if (path.equals("/slow.mp3")) {
				// A length of 0 means a chunked body with no length given. Fifty 1024-byte chunks
				// sent 100 ms apart last about 5 s, which is long enough to cancel mid-download.
				x.sendResponseHeaders(200, 0);
				for (int i = 0; i < 50; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(100);
				}
			}
			else {
				x.sendResponseHeaders(200, BODY.length);
				out.write(BODY);
			}
		} catch (Exception e) {
			// The client went away.
		}
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	Intent cache(String action, String key, String value) {
		return new Intent(A + action, null, host.app, AudioCacheService.class).putExtra(E + key, value);
	}

	void start(Intent intent) {
		host.app.startService(intent);
	}

	List<Intent> sent() {
		return new ArrayList<>(received);
	}

	// AudioCache broadcasts in order, a STATUS_CHANGE as "=" and its status.
	List<String> events() {
		// Example: a first download gives "=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED",
		// "DOWNLOADED".
		return sent().stream().map(i -> i.getAction().endsWith("STATUS_CHANGE") ? "=" + i.getStringExtra(E + "STATUS") : i.getAction().substring(B.length())).collect(Collectors.toList());
	}

	/**
	 * Returns the latest broadcast with that name, or null if none has arrived yet, which is why
	 * the waits test for non-null.
	 */
	Intent last(String name) {
		Intent found = null;
		for (Intent i : sent())
			if (i.getAction().equals(B + name))
				found = i;
		return found;
	}

	boolean until(String uri, Status status) {
		return host.until(() -> svc.getStatus(uri) == status);
	}

	/**
	 * Downloads a.mp3 and waits for DOWNLOADED, so a test that calls this starts with a cached
	 * file and gets its URI back.
	 */
	String download() {
		String uri = url("/a.mp3");
		start(cache("DOWNLOAD", "FROM_URI", uri));
		assertTrue(host.until(() -> last("DOWNLOADED") != null));
		return uri;
	}

	@Test
	public void downloadStoresFileAtGeneratedPathThenAnswersAlreadyInCache() throws Exception {
		String uri = download();
		String path = svc.getPath(uri);
		assertEquals(svc.generateFileName(uri), path);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertTrue(svc.isCached(uri));
		assertEquals(path, last("DOWNLOADING").getStringExtra(E + "TO_PATH"));
		assertEquals(path, last("DOWNLOADED").getStringExtra(E + "TO_PATH"));

		start(cache("DOWNLOAD", "FROM_URI", uri));
		assertTrue(host.until(() -> last("ALREADY_IN_CACHE") != null));
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
		// Only one download is made: the repeated request adds only =READY and then
		// ALREADY_IN_CACHE, with no second DOWNLOADING.
		assertEquals(asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED", "=READY", "ALREADY_IN_CACHE"), events());
	}

	@Test
	public void downloadOfUnacceptableTypeEndsInErrorWithoutFile() {
		String uri = url("/page.mp3");
		start(cache("DOWNLOAD", "FROM_URI", uri));
		assertTrue(until(uri, Status.ERROR));
		assertTrue(host.until(() -> last("ERROR") != null));
		assertEquals(uri, last("ERROR").getStringExtra(E + "FILE"));
		assertTrue(last("ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(svc.isCached(uri));
		assertFalse(new File(svc.getPath(uri)).exists());
		// Neither the final file nor the in-progress .part file may be left behind after the
		// error.
		assertFalse(new File(svc.getPath(uri) + ".part").exists());
	}

	@Test
	public void cancelDuringSlowDownloadEndsInCancelled() {
		String uri = url("/slow.mp3");
		start(cache("DOWNLOAD", "FROM_URI", uri));
		assertTrue(until(uri, Status.DOWNLOADING));
		// The cancel goes to FileDownloader itself rather than to AudioCacheService, keyed by the
		// same FROM_URI extra.
		start(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(E + "FROM_URI", uri));
		assertTrue(until(uri, Status.CANCELLED));
		assertFalse(svc.isCached(uri));
		assertFalse(new File(svc.getPath(uri)).exists());
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeletedEvenOffline() {
		String uri = download();
		String path = svc.getPath(uri);
		// With no active network, the DELETE must still run, since deleting needs no connection.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(cache("DELETE", "FROM_URI", uri));
		assertTrue(host.until(() -> last("DELETED") != null));
		assertFalse(new File(path).exists());
		assertFalse(svc.isCached(uri));
		// After deletion the item goes back to READY, not to a separate deleted status.
		assertEquals(Status.READY, svc.getStatus(uri));
		assertEquals(uri, last("DELETED").getStringExtra(E + "FROM_URI"));
		assertEquals(path, last("DELETED").getStringExtra(E + "TO_PATH"));
	}

	@Test
	public void savedCacheLoadsIntoNewInstance() {
		// These URIs are never fetched: a gets every field set, while b gets only an ERROR status.
		String a = "http://h/a.mp3", b = "http://h/b.mp3";
		svc.setPath(a, "/x/a.mp3");
		svc.setDownloaded(a, true);
		svc.setStatus(a, Status.DOWNLOADED);
		svc.setPosition(a, 1234);
		svc.setStatus(b, Status.ERROR);
		start(cache("SAVE_CACHE", "FILENAME", "c.dat"));
		assertTrue(host.until(() -> last("SAVED") != null));

		// A separate instance, so any item it holds after the load came from the saved file.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		// Called directly so the load intent reaches this instance rather than svc.
		other.onStartCommand(cache("LOAD_CACHE", "FILENAME", "c.dat"), 0, 1);
		assertTrue(host.until(() -> "c.dat".equals(other.loadedFilename)));
		for (String uri : asList(a, b)) {
			CacheItem want = svc.getItem(uri), got = other.getItem(uri);
			assertTrue(other.hasItem(uri));
			// The four fields are compared as lists, so one assertion shows every mismatch at
			// once.
			assertEquals(asList(want.path, want.status, want.downloaded, want.position), asList(got.path, got.status, got.downloaded, got.position));
		}
		assertEquals("c.dat", last("LOADED").getStringExtra(E + "FILENAME"));
	}

	@Test
	public void loadAskedWhileSavingStartsOnlyAfterTheSave() {
		svc.onStartCommand(cache("SAVE_CACHE", "FILENAME", "w.dat"), 0, 1);
		// The load is sent right after the save, while the save is still running. No
		// AudioCacheLoader has been started yet, and the events show SAVED before LOADED.
		svc.onStartCommand(cache("LOAD_CACHE", "FILENAME", "w.dat"), 0, 2);
		assertFalse(shadowOf(host.app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().endsWith("AudioCacheLoader")));
		assertTrue(host.until(() -> "w.dat".equals(svc.loadedFilename)));
		assertEquals(asList("SAVED", "LOADED"), events());
	}

	@Test
	public void loadOfMissingFileEndsInErrorAndKeepsCache() {
		// This position, set before the failed load, must still be there after it.
		svc.setPosition("k", 5);
		start(cache("LOAD_CACHE", "FILENAME", "none.dat"));
		assertTrue(host.until(() -> last("ERROR") != null));
		assertEquals("", svc.loadedFilename);
		assertEquals(5, svc.getItem("k").position);
		// The failed load no longer blocks a load of that name.
		start(cache("SAVE_CACHE", "FILENAME", "none.dat"));
		assertTrue(host.until(() -> last("SAVED") != null));
		start(cache("LOAD_CACHE", "FILENAME", "none.dat"));
		assertTrue(host.until(() -> "none.dat".equals(svc.loadedFilename)));
	}

	@Test
	public void statusChangesAreBroadcastAndReachListenerAfterLoad() {
		// Saves and loads first, so the listener is set on a service that has finished loading.
		start(cache("SAVE_CACHE", "FILENAME", "s.dat"));
		assertTrue(host.until(() -> last("SAVED") != null));
		start(cache("LOAD_CACHE", "FILENAME", "s.dat"));
		assertTrue(host.until(() -> "s.dat".equals(svc.loadedFilename)));
		List<String> heard = new ArrayList<>();
		svc.setListener((id, status) -> heard.add(id + " " + status));
		String uri = download();
		// The listener hears the download's three statuses in the same order as the STATUS_CHANGE
		// broadcasts; =READY does not occur, since there is only one request.
		assertEquals(asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED"), heard);
		assertEquals(heard, sent().stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE")).map(i -> i.getStringExtra(E + "FILE") + " " + i.getStringExtra(E + "STATUS")).collect(Collectors.toList()));
	}

	/**
	 * Simulates choosing a context-menu entry: group selects the action and row is the item id
	 * that picks the playlist row. onContextItemSelected must report the item as handled.
	 */
	void menu(Audio272802 activity, int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(activity.onContextItemSelected(item));
	}

	@Test
	public void screenLoadsCacheAndRowMenuDownloadsResetsDeletesAndCancels() throws Exception {
		String fast = url("/a.mp3"), slow = url("/slow.mp3");
		// A separate instance writes the cache file under the name the screen loads, so the 700
		// seen later in svc can only come from that load.
		AudioCacheService saver = Robolectric.buildService(AudioCacheService.class).create().get();
		saver.setPosition(fast, 700);
		saver.onStartCommand(cache("SAVE_CACHE", "FILENAME", "Audio272802_cache.dat"), 0, 1);
		assertTrue(host.until(() -> last("SAVED") != null));
		Playlist.Builder builder = new Playlist.Builder(host.app);
		// The playlist id and file name are the ones the screen reads, so the activity lists fast
		// and slow as rows 0 and 1.
		builder.id = "Audio272802/playlist_751713_671848_272802";
		builder.setTracks(new String[] {fast, slow}, new String[] {"A", "S"}, null, null);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio272802_playlist.json", 0))) {
			new Playlist.PlaylistFile(builder.build()).write(out);
		}

		Audio272802 activity = host.open().get();
		assertEquals(slow, ((PlaylistAdapter) activity.recycler.getAdapter()).playlist.getItem(1).uri);
		assertTrue(host.until(() -> "Audio272802_cache.dat".equals(svc.loadedFilename)));
		assertEquals(700, svc.getItem(fast).position);

		// As the waits show, group 12 downloads row 0, 18 resets its position to 0 and 19 deletes
		// its file.
		menu(activity, 12, 0);
		assertTrue(host.until(() -> svc.isCached(fast)));
		String path = svc.getPath(fast);
		assertTrue(new File(path).exists());
		menu(activity, 18, 0);
		assertEquals(0, svc.getItem(fast).position);
		menu(activity, 19, 0);
		assertTrue(host.until(() -> !svc.isCached(fast) && last("DELETED") != null));
		assertFalse(new File(path).exists());

		// Group 12 on row 1 starts the slow download, and group 13 cancels it while it is still
		// running.
		menu(activity, 12, 1);
		assertTrue(until(slow, Status.DOWNLOADING));
		menu(activity, 13, 1);
		assertTrue(until(slow, Status.CANCELLED));
		assertFalse(new File(svc.getPath(slow)).exists());
	}
}
