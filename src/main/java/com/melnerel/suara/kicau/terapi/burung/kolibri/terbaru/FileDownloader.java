/*
 * Starts one thread per requested download and keeps the URIs in flight in running, which
 * onStartCommand on the main thread and the download threads share under the service's lock.
 * onStartCommand either marks a running URI as cancelled or starts a thread for a new one. Each
 * thread checks the cancelled set between reads, sends its result broadcast, then removes its URI
 * from both sets. Whichever side finds running empty calls stopSelf, so the service stops once no
 * download is left.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one thread per download, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The action CANCEL with FROM_URI stops a running download.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.";
	/**
	 * Result actions are this prefix plus the result name, for example BROADCAST + "DOWNLOADED";
	 * receivers match on the full action.
	 */
	private static final String BROADCAST = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.";

	// URIs being downloaded, and those of them asked to stop. Guarded by this.
	private final Set<String> running = new HashSet<>();
	private final Set<String> cancelled = new HashSet<>();
	/**
	 * stopSelf(int) stops the service only if this is the newest start id, so a thread finishing
	 * while a newer request is being handled does not end the service under it.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		synchronized (this) {
			lastStartId = startId;
			if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// A CANCEL for a URI that is not running is dropped, so it cannot cancel a
				// download started afterwards.
				if (running.contains(fromUri))
					cancelled.add(fromUri);
			}
			else if (fromUri != null && running.add(fromUri)) {
				// A URI already being downloaded is not started twice.
				new Thread(() -> download(intent)).start();
			}
			// Stops at once when nothing was started, for example after a CANCEL with no running
			// download or a request with no FROM_URI.
			if (running.isEmpty())
				stopSelf(startId);
		}
		// Not restarted after the process is killed, so interrupted downloads are not resumed.
		return START_NOT_STICKY;
	}

	/**
	 * Synchronized because onStartCommand adds to cancelled on the main thread while download
	 * threads read it.
	 */
	private synchronized boolean isCancelled(String fromUri) {
		return cancelled.contains(fromUri);
	}

	/**
	 * Runs one download on the calling thread. The data goes to a temporary file that is renamed
	 * to TO_PATH when complete, so no partial file is left.
	 */
	private void download(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(toPath);
		// Data for "song.mp3" goes first into "song.mp3.part".
		File temp = new File(toPath + ".part");
		boolean stopped = false;
		String error = null;
		// Without OVERWRITE an existing file counts as downloaded.
		if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
			Intent broadcast = broadcast("DOWNLOADING", fromUri);
			broadcast.putExtra(EXTRA + "TO_PATH", toPath);
			sendBroadcast(broadcast);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				// Any status outside 2xx, such as 404, becomes an ERROR broadcast with a message
				// like "HTTP 404" followed by the URI.
				int code = connection.getResponseCode();
				if (code < 200 || code > 299)
					throw new IOException("HTTP " + code + " " + fromUri);
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && refused != null) {
					// Drops parameters before comparing, so "audio/MPEG; charset=x" becomes
					// "audio/MPEG" and matches a refused "audio/mpeg", since the comparison
					// ignores case.
					type = type.split(";")[0].trim();
					for (String t : refused) {
						if (t.equalsIgnoreCase(type))
							throw new IOException("Unacceptable content type " + type + " " + fromUri);
					}
				}
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel flag is read before every read of up to 8 KB. stopped stays true
					// only when the loop ends on that check; at end of stream it holds the last
					// false result.
					while (!(stopped = isCancelled(fromUri)) && (count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
				}
				// A stopped download skips the rename, so TO_PATH keeps whatever it held before.
				if (!stopped && !temp.renameTo(target))
					throw new IOException("Unable to write " + toPath);
			} catch (Exception e) {
				// Exceptions without a message, such as some network failures, are reported by
				// their toString, which names the exception class.
				error = (e.getMessage() != null) ? e.getMessage() : e.toString();
			} finally {
				if (connection != null)
					connection.disconnect();
				// After a successful rename no .part file is left, so this only removes partial
				// data from failures and cancels.
				temp.delete();
			}
		}
		Intent broadcast;
		// Stopped is checked first, so a cancelled download reports CANCELLED even if it also
		// failed.
		if (stopped) {
			broadcast = broadcast("CANCELLED", fromUri);
		}
		else if (error != null) {
			broadcast = broadcast("ERROR", fromUri);
			broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
		}
		else {
			// DOWNLOADED is also sent when the target already existed and nothing was fetched.
			broadcast = broadcast("DOWNLOADED", fromUri);
			broadcast.putExtra(EXTRA + "TO_PATH", toPath);
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		}
		sendBroadcast(broadcast);
		// Until the URI is removed here, a new request for it is refused because running.add
		// returns false.
		synchronized (this) {
			running.remove(fromUri);
			// Clears a cancel that arrived after the loop ended, so it cannot stop a later
			// download of the same URI.
			cancelled.remove(fromUri);
			if (running.isEmpty())
				stopSelf(lastStartId);
		}
	}

	private Intent broadcast(String name, String fromUri) {
		Intent broadcast = new Intent(BROADCAST + name);
		// The default category lets receivers whose intent filters list only the action still
		// match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
		return broadcast;
	}
}
