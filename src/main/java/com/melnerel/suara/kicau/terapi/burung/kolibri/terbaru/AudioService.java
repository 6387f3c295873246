/*
 * A started and bound service that owns one MediaPlayer and moves it between Stopped, Preparing,
 * Playing and Paused. Commands arrive as action intents in onStartCommand or as direct calls from
 * bound clients. play and playIndex pick an item from the Playlist, load it by asset descriptor or
 * by URI, and prepare it asynchronously, after which onPrepared starts it. Every state is written
 * to the Playlist's playerState and each change is broadcast; completion asks the playlist for the
 * next index, and errors stop playback and broadcast an ERROR message.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Clients bind it to call it directly, start it
 * with the action intents, and follow it through the broadcasts it sends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts while prepareAsync runs; Paused comes only from the PAUSE action.
	 */
	public enum State { Preparing, Stopped, Playing, Paused }

	private static final String PREFIX = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru";
	private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	/**
	 * An int the caller supplies; the service only stores it and sends it back with STATE_CHANGED.
	 */
	private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";

	/** Position in milliseconds at which the next prepared track starts. Reset to 0 once used. */
	public int resumePosition;

	/**
	 * Starts as Stopped with no player; setState is the only place that changes it.
	 */
	private State state = State.Stopped;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private int playerType = 0;
	/**
	 * On by default, so handing over a playlist that was saved while playing resumes it.
	 */
	private boolean autoStart = true;

	@Override
	public IBinder onBind(Intent intent)
	{
		readPlayerType(intent);
		// Binding hands out a ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		readPlayerType(intent);
		String action = intent.getAction();

		if (ACTION_PLAY.equals(action))
		{
			// -1 when no index is given, which play treats as resume or start.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		}

		else if (ACTION_PAUSE.equals(action))
		{
			// PAUSE while preparing, stopped or already paused does nothing.
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}

		else if (ACTION_STOP.equals(action))
		{
			stop();
		}

		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				// MANUAL lets the playlist tell a skip from a track ending; an index of -1 stops
				// the player.
				playIndex(playlist.next(Playlist.Trigger.MANUAL));
			}
		}

		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playIndex(playlist.previous());
			}
		}

		// START only brings the service up.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Frees the MediaPlayer even if no STOP ever came.
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// resumePosition is used once: it is cleared whether or not a seek happened, so the
		// following track starts at 0.
		if (resumePosition > 0)
		{
			mp.seekTo(resumePosition);
		}

		resumePosition = 0;
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist's repeat and shuffle modes decide what follows, -1 ends playback.
		playIndex((playlist != null) ? playlist.next(Playlist.Trigger.COMPLETION) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// after it.
		return true;
	}

	/** @return The current State. */
	public State getState()
	{
		return state;
	}

	/** @return The Playlist the player uses, or null when none was handed over. */
	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the player a playlist. A track already playing goes on playing. With auto start on, a
	 * playlist that carries the Playing state resumes its current track when the player is idle.
	 *
	 * @param playlist The Playlist to use.
	 */
	public void setPlaylist(Playlist playlist)
	{
		// Stored before the checks so that playIndex below can use it.
		this.playlist = playlist;

		if (playlist != null)
		{
			// Without a valid current index, playIndex leaves the player stopped.
			if (autoStart && (playlist.playerState == State.Playing) && !hasTrack())
			{
				playIndex(playlist.getCurrentIndex());
			}

			else
			{
				// Otherwise the playlist takes on the service's state, so a stale Playing flag
				// does not remain.
				playlist.playerState = state;
			}
		}
	}

	/**
	 * Sets whether setPlaylist resumes a playlist that was playing.
	 *
	 * @param autoStart True to resume, false to wait for a play action.
	 */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	/** @return True when a track is loaded into the player. */
	public boolean hasTrack()
	{
		// currentItem is set by playIndex and cleared whenever the player is released, so a track
		// counts as loaded from setup through Preparing.
		return (currentItem != null);
	}

	/** @return The item loaded into the player, or null when there is none. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** @return The title of the current track, or the no-track text. */
	public String getNowPlayingText()
	{
		return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
	}

	public String getPlayAction()
	{
		// These getters let bound clients build intents for onStartCommand without knowing the
		// action strings.
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	/**
	 * Moves the playing or paused track to a position and broadcasts it.
	 *
	 * @param ms The position in milliseconds.
	 */
	public void seekTo(int ms)
	{
		// While Preparing or Stopped the call is ignored and nothing is broadcast.
		if (isPrepared())
		{
			player.seekTo(ms);
			Intent broadcast = newBroadcast("POSITION_CHANGED");
			broadcast.putExtra(PREFIX + ".extra.SEEK_POSITION", ms);
			sendBroadcast(broadcast);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Defaults are returned when there is no playlist, and setRepeatMode then does nothing.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public boolean isPlaying()
	{
		return (state == State.Playing);
	}

	public boolean isPaused()
	{
		return (state == State.Paused);
	}

	public boolean isStopped()
	{
		return (state == State.Stopped);
	}

	/** @return True while playing an item with a web URL. */
	public boolean isStreaming()
	{
		return isPlaying() && currentItem.hasWebUrl();
	}

	/** @return The position in milliseconds, or -1 without a prepared track. */
	public int getCurrentPosition()
	{
		// Example: with no player, or while Preparing, this gives -1, which callers must treat as
		// unknown.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** @return The track length in milliseconds, or -1 without a prepared track. */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * Plays an item of the playlist. The loaded track, when it is that item or no index is given,
	 * resumes if paused and otherwise goes on. With no index and no track, the current item plays,
	 * or the first one when none is current.
	 */
	private void play(int index)
	{
		// item is null without a playlist or when the index has no item.
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

		// Example: index -1 with a track loaded, or the loaded track's own index, resumes a paused
		// track and leaves a playing one alone instead of restarting it.
		if (hasTrack() && ((index == -1) || AudioItem.same(item, currentItem)))
		{
			if (item != null)
			{
				// A different index that holds the same URI also counts, and it becomes the
				// current index without a reload.
				playlist.setCurrentIndex(index);
			}

			if (state == State.Paused)
			{
				player.start();
				setState(State.Playing);
			}
		}

		else if (item != null)
		{
			playIndex(index);
		}

		else if ((index == -1) && (playlist != null))
		{
			// Reached only for index -1; a given index that has no item, with no track loaded,
			// changes nothing at all.
			index = playlist.getCurrentIndex();
			// Without a current index, playlist.next with MANUAL chooses the track.
			playIndex((index != -1) ? index : playlist.next(Playlist.Trigger.MANUAL));
		}
	}

	/** Loads the item at index and prepares it, or stops when there is no such item. */
	private void playIndex(int index)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

		if (item == null)
		{
			// stop also releases any player and clears currentItem.
			stop();
			return;
		}

		// The index is stored before loading, so it stays current even if loading fails.
		playlist.setCurrentIndex(index);
		// The old player is released before a new one is made, so the service holds one
		// MediaPlayer at most.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try
		{
			if (item.isAsset())
			{
				// Bundled tracks live in the APK assets, under the playlist's folder if it has one.
				String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
				// openFd works only for assets stored uncompressed in the APK; for others it
				// throws an IOException, handled below as a failure.
				AssetFileDescriptor fd = getAssets().openFd(path);
				try
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}

				finally
				{
					// Closed right after setDataSource returns, whether or not that call
					// succeeded.
					fd.close();
				}
			}

			else
			{
				// Any other URI, such as http, content or a file path, goes to MediaPlayer with
				// the service as Context.
				player.setDataSource(this, Uri.parse(item.uri));
			}
		}

		catch (IOException | IllegalArgumentException e)
		{
			// fail stops playback, clears currentItem and broadcasts ERROR; TRACK_CHANGED is not
			// sent.
			fail();
			return;
		}

		sendBroadcast(newBroadcast("TRACK_CHANGED"));
		Intent broadcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", item.title);
		sendBroadcast(broadcast);
		setState(State.Preparing);
		// onPrepared or onError follows; until then the state is Preparing and position queries
		// return -1.
		player.prepareAsync();
	}

	/** Stops and releases the player. */
	private void stop()
	{
		releasePlayer();
		setState(State.Stopped);
	}

	/** Stops after a track could not be played and broadcasts the error. */
	private void fail()
	{
		// When called from playIndex, this is the title of the item that failed, because
		// currentItem is set before loading.
		String title = (currentItem != null) ? currentItem.title : "";
		stop();
		Intent broadcast = newBroadcast("ERROR");
		broadcast.putExtra(PREFIX + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		sendBroadcast(broadcast);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}

		currentItem = null;
	}

	/** @return True when the player holds a prepared track. */
	private boolean isPrepared()
	{
		// A player that is still Preparing does not count, so seek, position and duration wait for
		// onPrepared.
		return (player != null) && ((state == State.Playing) || (state == State.Paused));
	}

	/** Records a new state on the service and its playlist, and broadcasts it. */
	private void setState(State newState)
	{
		if (playlist != null)
		{
			// The playlist gets every state, even an unchanged one, but the broadcast goes out
			// only on a change.
			playlist.playerState = newState;
		}

		if (state != newState)
		{
			state = newState;
			Intent broadcast = newBroadcast("STATE_CHANGED");
			// STATE carries the enum name, for example Playing.
			broadcast.putExtra(PREFIX + ".extra.STATE", newState.name());
			broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
			sendBroadcast(broadcast);
		}
	}

	private Intent newBroadcast(String name)
	{
		// Example: TRACK_CHANGED becomes PREFIX followed by .broadcast.TRACK_CHANGED.
		Intent broadcast = new Intent(PREFIX + ".broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private void readPlayerType(Intent intent)
	{
		// Without the extra the previous playerType stays, and it starts at 0.
		if ((intent != null) && intent.hasExtra(EXTRA_PLAYER_TYPE))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		}
	}
}
