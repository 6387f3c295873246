/*
 * Runs in the background through MetadataTask: it points a MediaMetadataRetriever at the asset's
 * byte range and turns what it reads into a StationInfo with toStationInfo.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of a bundled asset. The descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StationInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// Offset and length select the asset's slice of the packaged file that the descriptor
			// refers to.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return toStationInfo(retriever);
		}

		catch (RuntimeException e)
		{
			// A read failure gives an empty StationInfo rather than an error, and the finally
			// block still closes the descriptor.
			release(retriever);
			return StationInfo.empty();
		}

		finally
		{
			try
			{
				afd.close();
			}

			catch (IOException e)
			{
				// Already closed.
			}
		}
	}
}
