/*
 * Gives track-metadata loaders a shared base: subclasses open a MediaMetadataRetriever in
 * doInBackground and call toStationInfo, which turns title and bitrate into a StationInfo and
 * always releases the retriever. AsyncTask then delivers the result to the listener on the UI
 * thread.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads the metadata of a track in the background and hands it to a listener on the UI thread.
 * A cancelled task does not call the listener.
 *
 * @param <P> The type of the track source.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StationInfo>
{
	/**
	 * Receives the loaded metadata.
	 */
	public interface Listener
	{
		void onMetadataLoaded(StationInfo info);
	}

	private final Listener listener;

	protected MetadataTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StationInfo info)
	{
		// Never null from toStationInfo, which falls back to StationInfo.empty().
		listener.onMetadataLoaded(info);
	}

	/**
	 * Converts the embedded metadata of a retriever whose data source is set, then releases it.
	 *
	 * @return StationInfo.empty() when there is no title, otherwise the title and bitrate (kbit/s).
	 */
	protected static StationInfo toStationInfo(MediaMetadataRetriever retriever)
	{
		try
		{
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

			// A blank title such as "  " counts as no metadata, and no bitrate is read.
			if ((title == null) || title.trim().isEmpty())
			{
				return StationInfo.empty();
			}

			StationInfo info = new StationInfo(title);
			info.serverStatus = 1;
			// The retriever reports bits per second, so "128000" gives 128. A missing bitrate
			// parses to 0 and stays 0.
			info.bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
			return info;
		}

		catch (RuntimeException e)
		{
			// Extraction failures from the retriever are reported as no metadata rather than
			// ending the task.
			return StationInfo.empty();
		}

		finally
		{
			// Runs on every return path, so the caller must not use or release the retriever
			// again.
			release(retriever);
		}
	}

	/**
	 * Releases a retriever.
	 */
	protected static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}

		catch (IOException e)
		{
			// Nothing is left to free.
		}
	}

	/**
	 * Parses a decimal number; 0 for null or non-numeric text.
	 */
	static int parseInt(String text)
	{
		if (text != null)
		{
			try
			{
				// Surrounding spaces are removed first, so " 96000 " parses to 96000, while "96k"
				// falls back to 0.
				return Integer.parseInt(text.trim());
			}

			catch (NumberFormatException e)
			{
				// Falls through to 0.
			}
		}

		return 0;
	}
}
