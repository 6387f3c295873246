/*
 * Shows an audio playlist, plays its tracks through a bound playback service, and keeps each
 * track's download status in step through a second bound cache service. onCreate either builds the
 * playlist from four resource string arrays or asks a playlist manager service to load or expand a
 * saved one. onStart binds both services and registers three broadcast receivers, and onStop
 * undoes all of these. The `playlist` field is shared by the UI, the service connection callbacks,
 * a background sync task and the receivers, and onServiceConnected may swap it for the service's
 * own instance. Setting a ringtone runs a two-step permission flow whose request is held in
 * `pendingType` and `pendingPosition` until a result comes back.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registered as the click listener of every music control button and as the adapter's item-click
 * and context-menu listener, so taps on rows, long presses on rows and control taps all land in
 * methods of this class.
 */
public class Audio272802 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeInfo only while it is still -1. The
	 * theme name is used as the share text when nothing better is found.
	 */
	int themeId = -1;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the playlist index waiting
	 * for a permission. They are kept while a dialog or the settings screen is open, and -1 in
	 * both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Replaced in every onStart with the value read from PodcastPreferences.
	 */
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors at the end of onCreate and whenever a toolbar swatch
	 * arrives; used to tint the control icons and text.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding is set just before
	 * bindService, so a second onStart does not bind again while a connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll view.
	 */
	private View trackInfoView;

	/** Flag to indicate whether the ringtone option should be shown in the context menu. */
	private boolean showRingtoneOption = true;

	/** Flag to indicate whether the notification sound option should be shown in the
	 * context menu. */
	private boolean showNotificationOption = true;

	/** Flag to indicate whether the alarm sound option should be shown in the context
	 * menu. */
	private boolean showAlarmOption = true;

	/** Flag to indicate whether a share option should be shown in the
	 * context menu. */
	private boolean showShareOption = true;

	/** Flag to indicate whether a share button should be shown as an action in the
	 * options menu. */
	private boolean showShareButton = true;

	/**
	 * Set only by onServiceConnected and cleared in onDestroy. It survives onStop, so code running
	 * before the next connection may still see the previous instance, and every use checks for
	 * null.
	 */
	private AudioService audioService;
	/**
	 * Flipped on each blink tick to alternate the current-time text between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Built as the activity is constructed, so it posts to the main thread. Dialog changes
	 * requested by metadata callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one navigation helper; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentNavigation navigation = new AndromoActivity.ParentNavigation();

	/**
	 * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar so that they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The list shown in the recycler. It can be replaced by the service's own instance when they
	 * match, or by whatever the playlist manager loads or expands.
	 */
	private Playlist playlist;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshItem puts a spinner
	 * into it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a spinner was requested before the menu existed; it is saved in the instance
	 * state so the request survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist comes
	 * from the playlist manager.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Last text written to the track label by setTrackTitle, saved and restored so the label comes
	 * back after recreation.
	 */
	private String statusText;

	private AudioCacheService audioCacheService;
	private AudioCacheStore cacheStore;
	/**
	 * True from onServiceConnected of the cache connection until onStop unbinds or the service
	 * disconnects.
	 */
	private boolean cacheBound;
	/**
	 * A fresh task is started on each cache connection, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * When true, the next playlist refresh or playback connection starts track 0 and then clears
	 * it. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	private int toolbarColor;

	/**
	 * Content of the track-info dialog (id 2). It is kept in fields so onSaveInstanceState can
	 * store it and onCreate can restore it across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while the progress dialog (id 3) is up; it is cleared
	 * once results are shown or the fetch is abandoned.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared against by isNewHtml and saved and restored with the instance state; volatile so
	 * writes from any thread are visible to readers.
	 */
	volatile String lastBad7Html;

	/**
	 * Links the activity to the playback service and reconciles the two playlists once the
	 * connection is made.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is this app's ServiceBinder; the service instance is taken from its
			// reference.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// Resuming into a paused player makes the current-time text blink, as the Paused
			// broadcast would.
			if (audioService.getState() == AudioService.State.Paused)
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();

				// A non-empty service playlist that matches ours is adopted as our own instance,
				// so the highlighted row and shuffle order are those the service plays. The resume
				// position is reset and auto-start turned off, so playback does not start on its
				// own.
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					if (playlist.matches(serviceList))
					{
						playlist = serviceList;

						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}

				else
				{
					// If the service has no playlist or an empty one, it receives ours, again
					// without auto-start.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}

				// A play request deferred until the service was bound starts track 0 exactly once.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Initialise the shuffle and repeat button icons.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Links the activity to the download cache service, makes it use this activity's cache file,
	 * then syncs the statuses.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			AudioCacheService s = audioCacheService;

			String filename = "Audio272802_cache.dat";

			if (filename.length() > 0)
			{
				// A different file already loaded is saved first, and our name is queued as
				// pendingFilename. If our file is already loaded, the pending name is cleared. If
				// nothing is loaded, our file is loaded directly.
				if ((s.loadedFilename != null) && (s.loadedFilename.length() != 0))
				{
					if (!filename.equals(s.loadedFilename))
					{
						s.pendingFilename = filename;
						s.saveCache(s.loadedFilename);
					}

					else
					{
						s.pendingFilename = "";
					}
				}

				else
				{
					s.loadCache(filename);
				}
			}

			// The task needs both the cache service and the playlist, so it is only started once
			// this connection exists.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio272802.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * The runnable toggles the current-time view once per call; startBlinking posts it after the
	 * Blinker's interval and records that it is running.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Before setCurrentTime has looked up the view, a tick changes nothing, not even
			// blinkOn.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}

				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position, and reposts itself after 1000
	 * ms only while the service is playing, so the updates stop once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int ms = audioService.getCurrentPosition();

					// A position of -1 is shown as 0:00 rather than formatted.
					if (ms != -1)
					{
						seekBar.setProgress(ms);
						setCurrentTime(TimeFormat.format(ms));
					}

					else
					{
						seekBar.setProgress(ms);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Handles the toolbar menu. Shuffle items fall through to the base class after being applied;
	 * repeat items return true only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item always shows a toast and never scrolls to the current row.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}

				break;
			}


			case R.id.share:
			{
				String text = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0))
					{
						// The no_track placeholder is never shared as a title.
						if (!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.hasWebUrl())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				}

				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeItem(currentItem);
				}

				// If neither source gave any text, the activity's theme name is shared instead.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeInfo.getName(this, themeId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				return true;
			}


			case R.id.stop:
			{
				if (audioService != null)
				{
					// Commands go to the service as intents that carry its own action string and
					// class, so the service handles them on its own start path.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;
			}


			case R.id.refresh:
			{
				// The scroll position is stored before the playlist manager rebuilds the list;
				// expandPlaylist also shows the refresh spinner.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Concatenates the lower-cased type with a suffix, so the result is "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before each display, ticks the shuffle and repeat submenu entries that match the modes
	 * stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();

			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeItem;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
				}

				else
				{
					modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);

		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem modeItem;
				int id;

				switch (mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						// Any repeat mode other than the three handled ones ticks the off entry.
						id = R.id.repeat_mode_off;
						break;
				}

				modeItem = repeatMenu.findItem(id);

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Synchronises the cache status of the playlist items with the
	 * playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio272802 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean canCache = false;

				// Cached files count as usable when external storage is mounted, whether
				// read-write or read-only.
				String externalStorageState = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
				{
					canCache = true;
				}

				boolean autoDownload = NetworkUtils.isAutoDownloadAllowed();

				if (activity.audioService != null)
				{
					// The current item is only taken from the service when it plays a playlist
					// matching ours; otherwise AudioItem.empty() is compared.
					boolean matchingPlaylists = (activity.playlist.matches(activity.audioService.getPlaylist()));
					AudioItem nowPlaying = (matchingPlaylists? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String filename = item.uri;
							boolean matching = false;

							// An item is the playing one when both URIs normalize to the same
							// string, ignoring case.
							if ((nowPlaying != null) && (item.uri != null) && (nowPlaying.uri != null))
							{
								String s1 = AudioItem.normalizeUri(item.uri);
								String s2 = AudioItem.normalizeUri(nowPlaying.uri);
								matching = s1.equalsIgnoreCase(s2);
							}

							if (activity.audioCacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);

								// A downloaded flag is cleared when storage is unusable or the
								// cached file no longer exists. Example: with the card unmounted
								// canCache is false, so every downloaded entry is reset.
								if (cacheItem.downloaded && !(canCache && activity.isCachedFile(filename)))
								{
									activity.audioCacheService.setDownloaded(filename, false);
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;

								// Queued items start downloading when auto-download is allowed,
								// unless they are not downloadable or are live streams. Starting a
								// download does not set changed.
								if (autoDownload && (status == CacheItem.Status.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}

								else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
								{
									// An entry still marked playing or streaming that is not the
									// service's current track is set to stopped.
									if (!matchingPlaylists || !matching)
									{
										activity.audioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The matching item takes its status from the service: streaming or
							// playing while it plays, paused while it is paused. A stopped player
							// leaves the status as it was.
							if (matchingPlaylists && matching)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(filename, CacheItem.Status.STREAMING);
										changed = true;
									}

									else
									{
										activity.audioCacheService.setStatus(filename, CacheItem.Status.PLAYING);
										changed = true;
									}
								}

								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(filename, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}

				else
				{
					// Without a playback service only the downloaded flags are checked.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String filename = item.uri;

							if (activity.audioCacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);

								if (cacheItem.downloaded && !(canCache && activity.isCachedFile(filename)))
								{
									activity.audioCacheService.setDownloaded(filename, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			// AsyncTask is used here as a raw type, so the flag is returned boxed as an Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// A cancelled task, such as one cut off by onStop, never touches the adapter.
			if (!isCancelled() && changed && (activity.recycler != null))
			{
				RecyclerView.Adapter a = activity.recycler.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * All restoring is done in onCreate from the same Bundle; this adds nothing to the base class.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Called when an item in the playlist is clicked.
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative indices, such as RecyclerView's no-position value, are ignored.
		if (index >= 0)
		{
			playTrack(index);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Called when the context menu is created for a particular item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}

				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneOption && hasTelephony())
				{
					contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (showNotificationOption)
				{
					contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmOption)
				{
					contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareOption)
				{
					contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// An item id of -1 carries no playlist index, so the base class handles it.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Groups 1 to 3 need WRITE_SETTINGS first and then storage permission. The group
			// number is reused as the type and as the permission request code.
			case 1:
			{
				if (showRingtoneOption)
				{
					if (canWriteSettings())
					{
						requestWriteStorage(1, itemId);
					}

					else
					{
						requestWriteSettings(1, itemId);
					}
				}
				break;
			}

			case 2:
			{
				if (showNotificationOption)
				{
					if (canWriteSettings())
					{
						requestWriteStorage(2, itemId);
					}

					else
					{
						requestWriteSettings(2, itemId);
					}
				}
				break;
			}

			case 3:
			{
				if (showAlarmOption)
				{
					if (canWriteSettings())
					{
						requestWriteStorage(3, itemId);
					}

					else
					{
						requestWriteSettings(3, itemId);
					}
				}
				break;
			}

			case 4:
			{
				if (showShareOption)
				{
					Intent sendIntent = null;

					// Shares the selected row's description, or the theme line when the
					// description is empty.
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);

						if (selected != null)
						{
							String text = describeItem(selected);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ThemeInfo.getName(this, themeId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}

						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}

					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}

			case 6:
			{
				// The item is stored, and the progress dialog (id 3) is shown; onPrepareDialog for
				// that dialog starts the metadata fetch.
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);

					if (selected != null)
					{
						selected.type.isLiveStream();
						trackInfoItem = selected;
						showDialog(3);
					}
				}
				break;
			}

			// 11 downloads and autoplays, and 12 only downloads. A bound cache service is called
			// directly; otherwise the same request goes out as a DOWNLOAD intent. Live streams and
			// non-downloadable items are skipped.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);

					if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(selected.uri, false, true);
						}

						else
						{
							Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", selected.uri);
							intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY", true);
							startService(intent);
						}

						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);

					if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(selected.uri, false, false);
						}

						else
						{
							Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", selected.uri);
							intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Asks the downloader to cancel, but only for an item whose cache status is
				// DOWNLOADING.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem selected = playlist.getItem(itemId);

					if (selected != null)
					{
						AudioCacheService service = audioCacheService;
						String uri = selected.uri;

						if ((service.cache != null) && (uri != null) && (uri.length() > 0))
						{
							CacheItem.Status status = service.cache.getStatus(uri);

							// Only a download in progress can be cancelled
							if ((status != CacheItem.Status.QUEUED) && (status == CacheItem.Status.DOWNLOADING))
							{
								Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", uri);
								service.startService(intent);
							}
						}
					}
				}
				break;
			}

			// 14 and 15 both start the selected track.
			case 14:
			{
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 15:
			{
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 18:
			{
				// Restart seeks the service to 0 when the row is the current track and resets the
				// cached resume position to 0. With no cache service and a different track,
				// nothing changes.
				if ((audioService != null) && (playlist != null))
				{
					boolean changed;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(itemId), 0);
						}

						changed = true;
					}

					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUri(itemId), 0);
						changed = true;
					}

					else
					{
						changed = false;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);

					if (selected != null)
					{
						// Deletes the cached copy, calling the bound service directly or sending
						// it a DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(selected.uri);
						}

						else
						{
							Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports the selection as consumed, even when its action did nothing.
		return true;
	}

	/**
	 * Callback for the result from requesting permissions.
	 *
	 * @param requestCode  The request code passed in requestPermissions().
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Request code 3 stands for the alarm entry, but setAsRingtone takes TYPE_ALARM.
					// ringtoneTypeName accepts only the three RingtoneManager types.
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Requests to write to external storage in order to set a ringtone.
	 *
	 * @param type     The ringtone type (ringtone, notification sound or alarm sound).
	 * @param position The position of the selected item in the Playlist.
	 */
	private void requestWriteStorage(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// By the time the user taps OK the method has returned, so the
								// request code comes from the field rather than the parameter.
								ActivityCompat.requestPermissions(Audio272802.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}

							default:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}

			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}

		else
		{
			// The permission is already held, so the type is mapped straight away, 3 to TYPE_ALARM,
			// as in onRequestPermissionsResult.
			switch (type)
			{
				case 1:
				{
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Before API 23 write access to system settings is assumed; from API 23 it is checked with
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Explains the need, then opens the system screen that lets this package modify system
	 * settings, using request code 50. onActivityResult continues the flow when the user comes
	 * back.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
					{
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Shows a confirmation dialog with the specified message.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The outcome rests on canWriteSettings, not on resultCode. If the grant succeeded the
		// flow moves on to the storage step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingPosition != -1))
				{
					requestWriteStorage(pendingType, pendingPosition);
				}
			}

			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gets a user-friendly text description of an item in the Playlist.
	 *
	 * @param item The AudioItem to get the description of.
	 *
	 * @return The user-friendly description.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";

					if (hasAlbum)
					{
						text += album;

						if (hasArtist)
						{
							text += ", " + artist;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}

					else if (hasArtist)
					{
						text += artist;

						if (hasYear)
						{
							text += ", " + year;
						}
					}

					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				else
				{
					text = title;
				}

				if (item.hasWebUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}

			else
			{
				String url = item.uri;

				if ((url != null) && (url.length() > 0))
				{
					text = item.uri;
				}

				else
				{
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets the selected item as a ringtone, notification or alarm sound.
	 *
	 * @param position The position of the selected item in the Playlist.
	 * @param type     The ringtone type (ringtone, notification sound or alarm sound).
	 */
	private void setAsRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}

					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Determines whether the device has telephony capabilities.  This can be used to
	 * prevent a ringtone from being set on a device that has no radio connection.
	 *
	 * @return True if the device supports functions that require a radio connection,
	 * false if it does not.
	 */
	private boolean hasTelephony()
	{
		// A missing TelephonyManager is treated as having telephony; only an explicit
		// PHONE_TYPE_NONE returns false.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
		{
			int phoneType = manager.getPhoneType();

			if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
			{
				return true;
			}

			else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2: each optional row shows its heading, divider and text only when the field is
		// non-empty and is GONE otherwise. An empty title shows the track_has_no_title string.
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView;
				View labelView;
				View lineView;

				textView = trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}

					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the newly set text has been
							// laid out; restoring it at once would find the content too short to
							// scroll.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}

				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}

		else if (id == 3)
		{
			// Dialog 3 starts a metadata fetch each time it is prepared. Live streams use
			// ShoutcastMetadataTask when isNewHtml accepts their URI and otherwise show the dialog
			// with empty info at once. Local assets and remote files use their own tasks.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;

						MetadataTask.Listener listener = new MetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(StationInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						ShoutcastMetadataTask t = new ShoutcastMetadataTask(listener);
						trackInfoTask = t;
						t.execute(new String[]{item.uri});
					}

					else
					{
						showTrackInfo(item, StationInfo.empty());
					}
				}

				else
				{
					trackInfoItem = item;

					MetadataTask.Listener listener = new MetadataTask.Listener()
					{
						@Override
						public void onMetadataLoaded(StationInfo info)
						{
							showTrackInfo(item, info);
						}
					};

					if (item.isAsset())
					{
						AssetMetadataTask t = new AssetMetadataTask(listener);
						trackInfoTask = t;

						try
						{
							String url = item.uri;
							String baseFolder = playlist.folder;
							String fileName;

							// Asset paths are resolved against the playlist folder. Example:
							// folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; an empty folder
							// uses the URI unchanged.
							if ((baseFolder == null) || "".equals(baseFolder))
							{
								fileName = url;
							}

							else
							{
								fileName = baseFolder + "/" + url;
							}

							t.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}

						catch (IOException e)
						{
							// If the asset can't be opened, the dialog is still shown with empty
							// station info, posted to run after this preparation finishes.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, StationInfo.empty());
									}
								});
							}
						}
					}

					else
					{
						RemoteMetadataTask t = new RemoteMetadataTask(listener);
						trackInfoTask = t;
						t.execute(new String[]{item.uri});
					}
				}
			}

			else
			{
				// With no item to fetch, the progress dialog is removed on a later turn of the
				// main loop instead of being left open.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	private boolean isNewHtml(String uri)
	{
		// Null is never new. Any other URI is new unless it equals lastBad7Html.
		if (uri != null)
		{
			if (!uri.equals(lastBad7Html))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Shows the track information dialog for the specified item.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only a StationInfo that is not the exact empty() instance adds the station's song title and
	 * a five-line status block: online state, current and unique listeners, peak, maximum,
	 * bitrate. Artist, album and year are always cleared, so their rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, StationInfo info)
	{
		StringBuilder sb = new StringBuilder();

		if (info != null)
		{
			if (info != StationInfo.empty())
			{
				String crlf = System.getProperty("line.separator");

				if (info.getSongTitle().length() > 0)
				{
					// Example: item title "Radio A" with song "Tune" becomes "Radio A", two line
					// separators, then "Tune".
					trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
				}

				else
				{
					trackInfoTitle = item.title;
				}

				sb.append(info.serverStatus != 0 ?
				getString(R.string.metadata_status_online)
				:
				getString(R.string.metadata_status_offline));

				sb.append(crlf);
				sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
				sb.append(crlf);
				sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
				sb.append(crlf);
				sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
				sb.append(crlf);
				sb.append(getString(R.string.metadata_bitrate, info.bitrate));

				trackInfoShoutcast = sb.toString();
			}

			else
			{
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
			}
		}

		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Dialog 2 holds the inflated track-info layout; OK or cancel clears showingTrackInfo so it is
	 * not restored later. Dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						// Cancelling stops the fetch and removes the managed dialog, so the next
						// showDialog(3) builds it again and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Gets a user-friendly name for the specified ringtone type.
	 *
	 * @param type The Android ringtone type (ringtone, notification sound
	 *             or alarm sound).
	 *
	 * @return The user-friendly name.
	 */
	private String ringtoneTypeName(int type)
	{
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				// Any other type throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return  typeName;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio272802_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static navigation helper with the "material" key.
		return navigation.isReachable(this, "material");
	}

	/**
	 * Binds the playback service with a START intent for player type 0 and binds the cache
	 * service, then registers the receivers. Each receiver field is nulled in onStop, so a
	 * non-null field means it is already registered.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before any new connection arrives, so it may use the service reference kept from
		// before onStop, or disable the bar when there is none.
		updateSeekBar();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position is stored on every pause; refreshPlaylistView reads it back as
		// "listIndex".
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads resume on restart only for a playlist managed by the playlist manager.
		if (playlistExpandable)
		{
			AdManager.resume();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with retained state; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track information state so that it can be restored later.
	 *
	 * @param outState Holds the values to be restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Builds the controls and the list, restores saved state, then gets the playlist. A static
	 * playlist is built from resource arrays; otherwise the playlist manager loads a saved one,
	 * unless it is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272802_activity_title);

		// Inflate the music controls layout at runtime.
		ViewStub controlsViewStub = findViewById(R.id.music_controls);
		if (controlsViewStub != null)
		{
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of letting the stub assign one.
			controlsViewStub.setInflatedId(View.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if (controlsView == null)
			{
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recycler = findViewById(R.id.recycler);
		// Every row's click reaches this activity through the listener arguments given to
		// PlaylistAdapter in refreshPlaylistView.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ThemeInfo.getThemeId(this);
		}

		boolean pendingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog marks the track info as pending, which
			// affects the maximum age sent to the playlist manager below.
			pendingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When no load is already running, one of two paths is taken. An expandable playlist is
		// requested from the playlist manager, and the list fills in when PLAYLIST_LOADED arrives.
		// A static one is built here at once.
		if (!Audio272802_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0L;
				// The one-day limit is only sent when no track-info dialog is showing or pending;
				// otherwise zero is sent.
				if (!showingTrackInfo && !pendingTrackInfo)
				{
					// playlist expires after one day (24 x 60 x 60 x 1000)
					maxAge = 24L * 60L * 60L * 1000L;
				}
				Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.action.LOAD", null, this, Audio272802_PlaylistManager.class);
				intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.FILENAME", "Audio272802_playlist.json");
				intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}

			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio272802/playlist_751713_671848_272802";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources r = getResources();
				// The four arrays are read in parallel, one entry per track: file, title,
				// description and type.
				builder.setTracks(
					r.getStringArray(R.array.Audio272802_track_files),
					r.getStringArray(R.array.Audio272802_track_titles),
					r.getStringArray(R.array.Audio272802_track_descriptions),
					r.getStringArray(R.array.Audio272802_track_types)
				);
				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}

		else
		{
			// A load is already running, so its broadcast will deliver the playlist. A fresh start
			// works out the flags, and a running expansion shows the spinner at once.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio272802_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, contentLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the control colours from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Shows the refresh ActionProgressItem.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressWhenReady = false;
		}

		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Hides the refresh ActionProgressItem.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}

		progressWhenReady = false;
	}

	/**
	 * The share item becomes an always-visible action or is removed. The refresh item is kept only
	 * for managed playlists, and gets a deferred spinner if one was requested. The base class's
	 * three-argument overload finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareButton)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshItem();
			}
		}

		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Creates the adapter once and later only swaps its playlist. Scrolls back to the saved row,
	 * then serves a deferred play request: track 0 starts if the player is stopped, or paused on
	 * another playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recycler != null)
		{
			if (recycler.getAdapter() == null)
			{
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			}

			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				int index = settings.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshPending && (playlist != null) && (audioService != null))
			{
				boolean matchingPlaylists = (playlist.matches(audioService.getPlaylist()));

				if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists))
				{
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Sets the specified shuffle mode.
	 *
	 * @param mode    The new shuffle mode.
	 * @param message Optional confirmation message. If this is null or has
	 *                zero length, no message is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean initialiseWithPreviousItems = false;

				if (playlist != null)
				{
					// Reuse the shuffled order of the loaded playlist if it fits the player's playlist.
					if (playlist.shuffledItems != null)
					{
						if (currentPlaylist.items == null || currentPlaylist.items.size() == 0 || playlist.shuffledItems.size() == currentPlaylist.items.size())
						{
							currentPlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
							initialiseWithPreviousItems = true;
						}
					}
				}

				if (!initialiseWithPreviousItems)
				{
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getSharedPreferences("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode called straight afterwards reads
				// the new value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Displays the specified Toast message.
	 *
	 * @param message The message to show.  If this is null or has zero
	 *                length, no message is shown.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Updates the play/pause button icons according to the player state.
	 *
	 * @param playing True if the player is playing, false if it is not.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean playingViaPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingViaPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}

			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingViaPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}

			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the total time text.
	 *
	 * @param time The text to show.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Starts playing the track at the specified index in the Playlist.
	 *
	 * @param index The track index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// Set the playlist index so the correct track can be highlighted in the UI
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = ((adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(index) : null) : null);

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached label makes updateSeekBar take a fresh now-playing title from
			// the service.
			trackTitleView = null;

			// When not yet bound, the same intent is used to bind, and onServiceConnected
			// refreshes the seek bar.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}

			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Called when any of the music control buttons are clicked.
	 *
	 * @param eventSource The button that was clicked.
	 */
	@Override
	public void onClick(View eventSource)
	{
		if (eventSource != null)
		{
			int id = eventSource.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}

			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}

				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}

				else if (playlist != null)
				{
					playlist.next(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}

				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Updates the repeat icon to reflect the specified repeat mode.
	 *
	 * @param mode The new repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the specified repeat mode.
	 *
	 * @param mode    The new repeat mode.
	 * @param message Optional confirmation message. If this is null or has
	 *                zero length, no message is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getSharedPreferences("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Gets the current repeat mode.
	 *
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioActivity", MODE_PRIVATE);

		if (settings != null)
		{
			String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}

			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}

			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Gets the current shuffle mode.
	 *
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioActivity", MODE_PRIVATE);

		if (settings != null)
		{
			String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}

			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}

			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Updates the shuffle icon to reflect the specified shuffle mode.
	 *
	 * @param mode The new shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Saves the current Playlist to the PlaylistManager service.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.action.SAVE", null, this, Audio272802_PlaylistManager.class);
		intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.FILENAME", "Audio272802_playlist.json");
		Audio272802_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the position of the topmost visible item in the playlist.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the PlaylistManager service to expand the current playlist.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272802_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio272802/playlist_751713_671848_272802";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio272802_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272802_track_files);
		intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272802_track_titles);
		intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272802_track_descriptions);
		intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272802_track_types);

		intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.FILENAME", "Audio272802_playlist.json");
		intent.putExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * Returns whether the player service is using the currently loaded Playlist.
	 *
	 * @return True if the currently loaded Playlist is in use by the player, false if it is not.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Hands the specified Playlist to the player service, keeping the
	 * current track selected where the service's playlist changed.
	 *
	 * @param newPlaylist The Playlist to use.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist current = audioService.getPlaylist();

			if (current != null)
			{
				Playlist.prepare();
				Playlist loaded = playlist;
				boolean same;

				// Identity, then a field-by-field comparison. instanceof is false for a null
				// field, so a missing playlist counts as different.
				if (loaded == current)
				{
					same = true;
				}

				else if (loaded instanceof Playlist)
				{
					same = EqualsUtil.equal(current.type, loaded.type) && EqualsUtil.equal(current.id, loaded.id)
							&& EqualsUtil.equal(current.ownerClassName, loaded.ownerClassName) && EqualsUtil.equal(current.folder, loaded.folder)
							&& EqualsUtil.equal(current.shuffleMode, loaded.shuffleMode) && EqualsUtil.equal(current.source, loaded.source)
							&& EqualsUtil.equal(current.repeatMode, loaded.repeatMode) && EqualsUtil.equal(current.version, loaded.version)
							&& EqualsUtil.equal(current.items, loaded.items) && EqualsUtil.equal(current.shuffledItems, loaded.shuffledItems);
				}

				else
				{
					same = false;
				}

				if (!same)
				{
					if (!current.matches(newPlaylist))
					{
						return;
					}

					int index = current.getCurrentIndex();

					// The old index is kept when its item is what the service plays. Otherwise the
					// new list is searched by equals, then by URI ignoring case. Example: the
					// service plays "b.mp3", which is item 1 of the new list, so the index becomes
					// 1.
					if ((index == -1) || !AudioItem.same(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						index = -1;

						if (nowPlaying != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++)
								{
									if (nowPlaying.equals(newPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}

							if (index == -1)
							{
								String uri = nowPlaying.uri;
								if ((newPlaylist.items != null) && (uri != null))
								{
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list also takes the service's playback state, whether or not its index
				// changed.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Sets the track label text.
	 *
	 * @param text The text to show.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the current time text.
	 *
	 * @param text The text to show.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Resets the seek bar and the current time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar position.
	 */
	void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is only taken from the service when the label has not been looked
					// up yet, as after playTrack or onStop dropped it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int ms = audioService.getCurrentPosition();

					if (ms != -1)
					{
						seekBar.setProgress(ms);
						setCurrentTime(TimeFormat.format(ms));
					}

					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}

					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// While playing, update the seek bar position every second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}

				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only while the service plays our
						// playlist; the label follows the thumb in either case.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayButtons(playing);
			}

			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Starts the current time text blinking.
	 */
	private void startBlinking()
	{
		if (blinkHelper != null)
		{
			Blinker blinker = blinkHelper;

			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Stops the current time text blinking and leaves it visible.
	 */
	private void stopBlinking()
	{
		if ((blinkHelper != null) && (currentTimeView != null))
		{
			Blinker blinker = blinkHelper;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves a managed playlist unless a save is already running, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and drops cached views, then hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio272802_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}


		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * The playback service reference is dropped here, not in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * A swatch of -1 leaves the controls' background as it was; the text colour is passed on,
	 * where -1 means it comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Applies custom colours to the music controls.
	 *
	 * @param color The custom text color to use, or -1 to take it from the theme.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int resourceId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
			if (resourceId != 0)
			{
				themeColor = ThemeUtils.getContrastingTextColor(ThemeUtils.getBackgroundColor(this, resourceId));
			}
		}

		else
		{
			themeColor = color;
		}

		accentColor = themeColor;

		int themeResourceId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
		if (themeResourceId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, themeResourceId), themeColor);
		}

		ImageView imageView;

		imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Checks whether the cached copy of the specified item exists.
	 */
	private boolean isCachedFile(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Receiver that listens for status changes in the playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean playingPlaylist = isPlayingPlaylist();

			if (playingPlaylist)
			{
				if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.STATE_CHANGED".equals(action))
				{
					String newState = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.STATE");
					int playerType = intent.getIntExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.PLAYER_TYPE", 0);

					// Enum.valueOf throws for a state name that is not a State constant, and for a
					// missing extra.
					switch (AudioService.State.valueOf(newState))
					{
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the position to zero.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);

							stopBlinking();

							// Reset seek bar as on load
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							// Show track position as on load
							setCurrentTime("0:00");

							break;
						}

						case Stopped:
						{
							// Stopped resets the position, shows play and clears the title unless
							// it already reads no_track.
							resetSeekBar();

							// Show play button as off
							updatePlayButtons(false);

							stopBlinking();

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}

						case Playing:
						{
							// Playing goes through updateSeekBar, which also restarts the
							// per-second position updates.
							updateSeekBar();
							// Show play button as on
							updatePlayButtons(true);

							stopBlinking();

							break;
						}

						case Paused:
						{
							// Show play button as off
							updatePlayButtons(false);

							startBlinking();

							break;
						}
					}

					// Rows are redrawn after every state change so the current row's state icon
					// follows the player.
					RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int mseconds = intent.getIntExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.SEEK_POSITION", 0);
						seekBar.setProgress(mseconds);
						setCurrentTime(TimeFormat.format(mseconds));
					}
				}

				else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty now-playing text shows no_track. After playback stops, a non-empty
					// text clears the label unless it already reads no_track.
					String text = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.NOW_PLAYING_TEXT");
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}

					else
					{
						if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped))
						{
							// Clear the track label once playback has stopped.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}

					setTrackTitle(text);
				}

				else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.TRACK_CHANGED".equals(action))
				{

				}

				else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.broadcast.ERROR".equals(action))
				{
					// Playback errors replace the track label with the service's message.
					String message = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receiver for status changes in the AudioCacheService service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver that listens for status changes when setting a ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}

			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Receiver that listens for status changes in the PlaylistManager
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				/* Is the player using the Playlist that was shown before loading? */

				boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				// samePlaylist is worked out before the field is replaced: true when the bound
				// service has no playlist or plays the one shown until now. The loaded list takes
				// the stored modes and is then given to the service, and the file is saved again.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio272802_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();

					// A player that was using the previous list switches to the loaded one even if
					// applyPlaylist handed nothing over.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService.getState() == AudioService.State.Paused)
							{
								startBlinking();
							}
						}
					}
				}
			}

			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that can't be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			}

			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that no save is requested here, since the expand
				// intent already asked for it; the spinner is hidden even if no playlist came
				// back.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio272802_PlaylistManager.getCurrentPlaylist();

				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				hideRefreshItem();
			}

			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorId = intent.getStringExtra("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.STATUS");

				if (errorId != null)
				{
					// The status extra is parsed with valueOf; only ERROR_EXPANDING is handled,
					// and it hides the spinner.
					PlaylistStatus e = PlaylistStatus.valueOf(errorId);

					switch (e)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}
					}
				}
			}
		}
	}

}
