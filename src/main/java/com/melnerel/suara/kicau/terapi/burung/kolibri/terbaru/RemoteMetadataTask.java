/*
 * Runs a MediaMetadataRetriever on the first URL in the background and passes it to toStationInfo,
 * which releases it; a source that cannot be opened gives StationInfo.empty().
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded metadata of a track at a URL.
 */
public class RemoteMetadataTask extends MetadataTask<String>
{
	public RemoteMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StationInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The empty map sends no extra request headers; only the first URL is used.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		}

		catch (RuntimeException e)
		{
			// Released here because toStationInfo, which would release it, is not reached; each
			// path releases the retriever once.
			release(retriever);
			return StationInfo.empty();
		}

		return toStationInfo(retriever);
	}
}
