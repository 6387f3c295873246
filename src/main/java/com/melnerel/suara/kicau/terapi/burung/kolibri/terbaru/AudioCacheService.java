package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds an audio cache in memory, triggers caching operations, and broadcasts
 * cache events.<br/>
 * <br/>
 * <dl>
 * <dt><b>Actions</b></dt>
 * <dd><ul>
 * <li><b>AudioCache.action.START</b><br/>
 * Start the service.</li>
 * 
 * <li><b>AudioCache.action.DOWNLOAD</b><br/>
 * Download a file to the cache.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.OVERWRITE</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY</tt></li>
 * 
 * <li><b>AudioCache.action.DELETE</b><br/>
 * Delete a cached file.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI</tt></li>
 * 
 * <li><b>AudioCache.action.SAVE_CACHE</b><br/>
 * Save a binary copy of the cache to file storage.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME</tt></li>
 * 
 * <li><b>AudioCache.action.LOAD_CACHE</b><br/>
 * Load a binary copy of the cache from file storage.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME</tt></li>
 * 
 * <li><b>AudioCache.action.SET_ITEM</b><br/>
 * Accepted, but has no effect.</li>
 * </ul></dd>
 * 
 * <dt><b>Broadcasts</b></dt>
 * <dd><ul>
 * <li><b>AudioCache.broadcast.ALREADY_IN_CACHE</b><br/>
 * Cache item was already in the cache.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY</tt></li>
 * 
 * <li><b>AudioCache.broadcast.CANCELLED</b><br/>
 * Saving or loading the cache has been cancelled.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME</tt></li>
 * 
 * <li><b>AudioCache.broadcast.DELETED</b><br/>
 * Cached file was deleted.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH</tt></li>
 * 
 * <li><b>AudioCache.broadcast.DOWNLOADED</b><br/>
 * Cache item was downloaded to the destination path.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY</tt><br/>
 * </li>
 * 
 * <li><b>AudioCache.broadcast.DOWNLOADING</b><br/>
 * Attempt to download a file to the cache is in progress.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH</tt></li>
 * 
 * <li><b>AudioCache.broadcast.ERROR</b><br/>
 * Error during cache operation.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILE</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.ERROR_MESSAGE</tt></li>
 * 
 * <li><b>AudioCache.broadcast.LOADED</b><br/>
 * Cache was loaded from local storage.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME</tt>
 * </li>
 * 
 * <li><b>AudioCache.broadcast.SAVED</b><br/>
 * Cache was saved to local storage.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME</tt><br/>
 * </li>
 * 
 * <li><b>AudioCache.broadcast.STATUS_CHANGE</b><br/>
 * Cache status has changed.<br/>
 * Extras:<br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILE</tt><br/>
 * <tt>com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.STATUS</tt></li>
 * </ul></dd>
 * </dl>
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	// Indicates the filename of the last loaded cache.
	// Nothing is saved on destroy while this is empty.
	String loadedFilename = "";
	
	// Indicates the filename of a cache file to load once saving has finished.
	String pendingFilename = "";
	
	// Use AudioCacheMap as the AudioCacheStore implementation.
	AudioCacheStore cache = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	
	/**
	 * There is only one external listener. Each call to setListener replaces the previous one, and
	 * null removes it.
	 */
	private AudioCacheStore.CacheListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean saving;
	/**
	 * This is null until onCreate runs and empty while no save is in flight. Because equals(null)
	 * is false, the duplicate check in saveCache never blocks a save while the value is null.
	 */
	private String savingFilename;
	private boolean loading;
	/**
	 * Follows the same null-then-empty rule as savingFilename, but applied to loads.
	 */
	private String loadingFilename;
	
	/**
	 * Returns the CacheItem for a particular identifier.
	 * @param identifier The key of the cache item.
	 * @return CacheItem, or an empty item if there is no cache.
	 */
	@Override
	public final CacheItem getItem(String identifier) {
		// cache is null only after onDestroy. From then on, every getter in this class returns an
		// empty or default value instead of throwing.
		return (cache != null) ? cache.getItem(identifier) : CacheItem.empty();
	}
	
	/**
	 * Retrieves the current cache directory.
	 * @return Current cache directory.
	 */
	@Override
	public final String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}
	
	/**
	 * Sets the listener used to update external objects when cache events occur.
	 * @param listener The listener to assign.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the transfer progress of an item.
	 * @param identifier The key of the cache item.
	 * @param progress The transfer progress.
	 */
	@Override
	public final void setProgress(String identifier, int progress) {
		// Like the other setters below, this is silently ignored after onDestroy.
		if (cache != null)
			cache.setProgress(identifier, progress);
	}

	/**
	 * Sets the transfer progress of an item.
	 * @param identifier The key of the cache item.
	 * @param progress The transfer progress.
	 * @param status The status to assign.
	 */
	@Override
	public final void setProgressStatus(String identifier, int progress, Status status) {
		if (cache != null)
			cache.setProgressStatus(identifier, progress, status);
	}

	/**
	 * Classifies transfer or previous operation status.
	 * @param identifier The key of the cache item.
	 * @param status The status to assign.
	 */
	@Override
	public final void setStatus(String identifier, Status status) {
		if (cache != null)
			cache.setStatus(identifier, status);
	}

	/**
	 * Sets the local cache path for an item.
	 * @param identifier The key of the cache item.
	 * @param path The local cache path to assign.
	 */
	@Override
	public final void setPath(String identifier, String path) {
		if (cache != null)
			cache.setPath(identifier, path);
	}

	/**
	 * Sets whether the attached file was downloaded.
	 * @param identifier The key of the cache item.
	 * @param downloaded Whether the attached file was downloaded.
	 */
	@Override
	public final void setDownloaded(String identifier, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(identifier, downloaded);
	}

	/**
	 * Sets the saved playback position of an item.
	 * @param identifier The key of the cache item.
	 * @param position The playback position.
	 */
	@Override
	public final void setPosition(String identifier, int position) {
		if (cache != null)
			cache.setPosition(identifier, position);
	}
		
	/**
	 * Downloads an audio file.
	 *
	 * @param fromUri The URI of the file to download
	 * @param overwrite Whether to overwrite an existing file.
	 * @param playWhenReady Whether to play the file once the download is complete.
	 * @return true if the file is already cached or the download has begun, false otherwise.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean playWhenReady) {
		String path;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// If the item is already in the cache, don't re-download it,
			// unless overwrite is true.
			if (!overwrite && cache.isCached(fromUri)) {
				path = cache.getPath(fromUri);
				// A cached entry whose file no longer exists falls through and is downloaded again
				// under a freshly generated path.
				if (new File(path).exists()) {
					// Resets the status to READY, so an item left in ERROR or CANCELLED with its
					// file still present becomes playable again.
					cache.setStatus(fromUri, CacheItem.Status.READY);
					Intent broadcast = new Intent();
					broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH", path);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY", playWhenReady);
					sendBroadcast(broadcast);
					return true; // Cache already exists.
				}
			}
			
			// This is reached only when no usable cached file exists, so items that are already
			// cached are reported without a network. When offline, the status is left unchanged,
			// because QUEUED is set only after this check.
			if (!NetworkUtils.isNetworkAvailable()) {
				return false; // Could not download file.
			}
			
			// Set it to the QUEUED status.
			cache.setStatus(fromUri, CacheItem.Status.QUEUED);
			
			// Create the cache directory, if it's not already there
			File dir = new File(cache.getCacheDirPath());
			dir.mkdirs(); // Whether it was created or not, that's fine.
			
			// Set the path (if it's not already).
			path = cache.generateFileName(fromUri);
			// The path is regenerated and overwritten on every download that gets this far. The
			// same value is then passed to the downloader as TO_PATH.
			cache.setPath(fromUri, path);
			
			// Start the service through for download
			Intent service = new Intent(this, FileDownloader.class);
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", fromUri);
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH", cache.getPath(fromUri));
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.ACCEPT_HEADER", "audio/*");
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY", playWhenReady);
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.OVERWRITE", false);
			ArrayList<String> mimetypes = new ArrayList<String>(1);
			mimetypes.add("text/html");
			service.putStringArrayListExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
			startService(service);
			return true; // Successfully initiated file download.
		}
		
		// Reached only when cache is null or fromUri is null or empty.
		return false; // Could not download file.
	}
	
	/**
	 * Broadcasts an unknown error.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// An unknown error is reported with an empty FILE, so receivers cannot tie it to a
		// particular item.
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILE", "");
		sendBroadcast(broadcast);
	}
	
	/**
	 * Sends a broadcast for a status change of an item.
	 * @param identifier The key of the cache item.
	 * @param status The status to broadcast.
	 */
	final void broadcastStatus(String identifier, Status status) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, which receivers can turn back into a value with
		// Status.valueOf.
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.STATUS", status.name());
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILE", identifier);
		sendBroadcast(broadcast);
	}

	/////////////////////////////
	// Implementation of AudioCacheStore //
	/////////////////////////////
	
	/**
	 * Checks if an item exists in the cache.
	 * @param identifier The key of the cache item.
	 * @return true if the element is in the cache.
	 */
	@Override
	public final boolean hasItem(String identifier) {
		return (cache != null) ? cache.hasItem(identifier) : false;
	}

	/**
	 * Checks if an item is cached.
	 * @param identifier The key of the cache item.
	 * @return true if the element is cached.
	 */
	@Override
	public final boolean isCached(String identifier) {
		return (cache != null) ? cache.isCached(identifier) : false;
	}

	/**
	 * Retrieves the status of an item in the cache.
	 * @param identifier The key of the cache item.
	 * @return Status of cache item.
	 */
	@Override
	public final Status getStatus(String identifier) {
		return (cache != null) ? cache.getStatus(identifier) : Status.NONE;
	}

	/**
	 * Retrieves the path of an item in the cache.
	 * @param identifier The key of the cache item.
	 * @return Local cache path.
	 */
	@Override
	public final String getPath(String identifier) {
		return (cache != null) ? cache.getPath(identifier) : "";
	}
	

	/**
	 * Returns the local filename used to cache an item.
	 * @param identifier The key of the cache item.
	 * @return Local cache filename.
	 */
	@Override
	public final String getFileName(String identifier) {
		return (cache != null) ? cache.getFileName(identifier) : "";
	}
	
	/**
	 * Generates the filename used to cache an item.
	 * @param identifier The key of the cache item.
	 * @return Local cache filename.
	 */
	@Override
	public final String generateFileName(String identifier) {
		return (cache != null) ? cache.generateFileName(identifier) : "";
	}

	/////////////////////////////
	// Local broadcast receipt and file event handling            //
	/////////////////////////////
	
	/**
	 * Saves the current cache to local storage.
	 * @param filename The filename to use for the cache.
	 */
	final void saveCache(String filename) {
		// Repeating a save for the filename already being saved is ignored until its SAVED,
		// CANCELLED or ERROR broadcast clears savingFilename. A different filename starts a second
		// save at once.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent service = new Intent(this, AudioCacheSaver.class);
			// The cast requires cache to be an AudioCacheMap. Any other AudioCacheStore
			// implementation would throw a ClassCastException here.
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			startService(service);
		}
	}
	
	/**
	 * Loads the cache from local storage.
	 * @param filename The filename of the cache.
	 */
	final void loadCache(String filename) {
		// A duplicate load of the file already being loaded is ignored until its LOADED, CANCELLED
		// or ERROR broadcast clears loadingFilename.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
			// While a save runs, the load waits in pendingFilename until the save has ended.
			if (saving) {
				pendingFilename = filename;
				return;
			}
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(service);
			// Clear the pendingFilename if it matches the filename we're loading.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * Deletes a file from the cache.
	 *
	 * @param identifier The key of the cache item.
	 * @return true if the item was cached and its deletion has been handled, false otherwise.
	 */
	public final boolean deleteFile(final String identifier) {
		// A result of true means only that the item was cached and its deletion was handled or
		// started. It does not mean the file has already been removed.
		boolean result = false;
		String path;
		if (cache != null && identifier != null && identifier.length() > 0) {
			// Only cached items can be deleted.
			if (cache.isCached(identifier)) {
				// Delete the file in the background.
				path = cache.getPath(identifier);
				// An empty path changes nothing, yet the method still returns true.
				if (path != null && path.length() > 0) {
					boolean fileExists = new File(path).exists();
					// When the file is already gone, the item is reset at once with no
					// background task, and no DELETED broadcast is sent.
					if (fileExists) {
						// The callback runs after this method has returned true. A failed
						// delete is reported only through the ERROR broadcast, and in that
						// case the item keeps its downloaded flag and status.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									cache.setDownloaded(identifier, false);
									cache.setStatus(identifier, Status.READY);
									AudioCacheService.this.broadcastDeleted(identifier, path);
								} else {
									String msg = getString(R.string.unable_to_delete_file, path);
									broadcastError(identifier, msg);
								}
							}
						}).execute(path);
					} else {
						cache.setDownloaded(identifier, false);
						cache.setStatus(identifier, Status.READY);
					}
				}
				
				// Delete was started.
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Broadcasts an error encountered in downloading or deleting a file.
	 * @param identifier The identifier of the errored resource.
	 * @param msg The message from the error.
	 */
	final void broadcastError(String identifier, String msg) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.ERROR_MESSAGE", msg);
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILE", identifier);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts that saving or loading the cache was cancelled.
	 * @param filename The filename of the cache.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Indicates that a deleted operation complete.
	 * @param identifier The identifier of the deleted resource.
	 * @param path Path of the deleted cache resource.
	 */
	final void broadcastDeleted(String identifier, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", identifier);
		broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH", path);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Receives broadcasts and performs local cache actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String identifier = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI");
				// Broadcasts for identifiers that are not in the current map are ignored,
				// including items dropped when a loaded cache replaced the map.
				if (identifier != null && identifier.length() > 0 && cache.hasItem(identifier)) {
					String path = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH");
					cache.setStatus(identifier, Status.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", identifier);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH", path);
					sendBroadcast(broadcast);
				}
			}
			if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String identifier = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI");
				if (identifier != null && identifier.length() > 0 && cache.hasItem(identifier)) {
					String path = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH");
					// Update download status
					cache.setDownloaded(identifier, true);
					// The downloaded flag is set before the status, so the status-change broadcast
					// is sent while the item already reports as downloaded.
					cache.setStatus(identifier, Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", identifier);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TO_PATH", path);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, Status.CANCELLED);
				}
			}
			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					// The item is marked ERROR whether or not the downloader supplied a message.
					cache.setStatus(fromUri, Status.ERROR);
					String msg = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						broadcastError(fromUri, msg);
					}
					else
						broadcastError();
				}
			}
		}
	}
	
	/**
	 * Receives broadcasts from the file cache saver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
				// Only a result for the file currently being saved is handled. Results for any
				// other filename are ignored and leave the saving state untouched.
				if (filename != null && filename.equals(savingFilename)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					saving = false;
					savingFilename = "";
					// Check if we have anything to load.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// A load requested for pendingFilename is started only once the save has
						// finished, whether it succeeded, was cancelled or failed, so the load
						// never runs alongside a save.
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					// Check if we have anything to load.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
					// Check if we have anything to load.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives broadcasts from the file cache loader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					// Set cache filename
					loadedFilename = filename;
					
					// Update the cache
					cache = (AudioCacheMap) intent.getParcelableExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUDIO_CACHE");
					
					// Clear the pendingFilename if it matches the filename we just loaded.
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
						
					// Set up monitor and broadcast
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String identifier, Status status) {
							// Each status change is both broadcast and forwarded to the external
							// listener, when one is set.
							broadcastStatus(identifier, status);
							if (listener != null)
								listener.onStatusChanged(identifier, status);
						}
					});
					
					// All done!
					Intent broadcast = new Intent();
					broadcast.setAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}
	
	/////////////////////////////
	// Service overrides                //
	/////////////////////////////
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Create a new AudioCacheMap if needed
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		// Set up monitor and broadcast
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String identifier, Status status) {
				broadcastStatus(identifier, status);
				if (listener != null)
					listener.onStatusChanged(identifier, status);
			}
		});
		
		// Create file downloader receiver, if it has not been created yet.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}
		// Create audio cache saver receiver, if it has not been created yet.
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// The saving state is reset only when a new receiver is registered, so in-flight
				// tracking starts clean for each registration.
				saving = false;
				savingFilename = "";
			}
		}
		// Create audio cache loader receiver, if it has not been created yet.
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				// The loading state is reset on the same condition as the saving state.
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * Registers a receiver for broadcasts sent from within this application.
	 * @param receiver The receiver to register.
	 * @param filter The filter describing the broadcasts to receive.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later, the receiver is registered as not exported, so it receives only
		// broadcasts from within this application.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.START")) {
			// Nothing to do besides starting the service.
		}
		else if (action.equals("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE share this default name, so a save and a load made without
			// a FILENAME extra refer to the same file.
			if (filename == null || filename.length() == 0)
				filename = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.SET_ITEM")) {
			// Setting items through an intent is not handled.
		}
		else if (action.equals("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.DOWNLOAD")) {
			// Get transfer description
			String fromUri = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.OVERWRITE", false);
			boolean playWhenReady = intent.getBooleanExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY", false);
			download(fromUri, overwrite, playWhenReady);
		}
		else if (action.equals("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.DELETE")) {
			// Delete file
			String fromUri = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI");
			deleteFile(fromUri);
		}

		// The service is not restarted after being killed, so an in-memory cache that was not
		// saved is lost.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Clean up the receivers
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// Save whatever we have.
		saveCache(loadedFilename);
		
		// Clean up cache object and listener.
		if (cache != null)
			cache.setListener(null);
		// Must stay after saveCache, which does nothing while cache is null. Afterwards every
		// AudioCacheStore wrapper in this class returns its default value and every setter is
		// ignored.
		cache = null;
	}
}
