/*
 * Fetches the status page of the Shoutcast server behind the stream URI passed to the task and
 * turns it into a StationInfo. The background step builds the page URL from the stream's protocol,
 * host and port, reads at most 8192 characters as UTF-8, and hands the text to parse. Any
 * exception along the way yields the shared empty StationInfo instead of a result, and the
 * connection is disconnected on every path.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the Shoutcast server of a live stream.
 */
public class ShoutcastMetadataTask extends MetadataTask<String>
{
	public ShoutcastMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StationInfo doInBackground(String... uris)
	{
		HttpURLConnection connection = null;

		try
		{
			URL stream = new URL(uris[0]);
			// The stream's own path and query are dropped, so only the server part is reused; a
			// URI without a port gives -1 here, which makes URL use the protocol's default port.
			connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Shoutcast serves the page to browsers only; other clients get the audio stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			// The page is short; the read stops at 8 KB should the server send audio after all.
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] buffer = new char[8192];
			int length = 0;
			int count;

			// Reads in chunks until the buffer is full or read reports end of stream, so a page
			// longer than 8192 characters is cut rather than failing.
			while ((length < buffer.length) && ((count = reader.read(buffer, length, buffer.length - length)) > 0))
			{
				length += count;
			}

			reader.close();
			return parse(new String(buffer, 0, length));
		}

		catch (Exception e)
		{
			// A bad URI, a timeout or a refused connection all end here, so callers get the shared
			// empty instance and never null.
			return StationInfo.empty();
		}

		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Parses the body of a status page: "current listeners, status, peak listeners, max listeners,
	 * unique listeners, bitrate, song title", inside HTML tags. The title is the rest of the line.
	 * Missing fields stay 0 or "", non-numeric numbers read as 0.
	 */
	static StationInfo parse(String body)
	{
		// Example: "<body>12,1,40,100,9,128,Artist - Song, Part 2</body>" loses its tags and keeps
		// only the text before the first line break.
		String line = body.replaceAll("<[^>]*>", "").trim().split("[\\r\\n]", 2)[0];
		// The limit of 7 keeps commas inside the title, so the example's fields[6] is "Artist -
		// Song, Part 2" while fields 0 to 5 give 12, 1, 40, 100, 9 and 128.
		String[] fields = line.split(",", 7);
		int[] numbers = new int[6];

		// The loop stops at the shorter of six and the field count, so a short line such as "5,1"
		// leaves peak, max, unique and bitrate at 0.
		for (int i = 0; (i < numbers.length) && (i < fields.length); i++)
		{
			numbers[i] = parseInt(fields[i]);
		}

		StationInfo info = new StationInfo(fields.length > 6 ? fields[6] : "");
		info.currentListeners = numbers[0];
		info.serverStatus = numbers[1];
		info.peakListeners = numbers[2];
		info.maxListeners = numbers[3];
		info.uniqueListeners = numbers[4];
		info.bitrate = numbers[5];
		return info;
	}
}
