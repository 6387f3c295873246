/*
 * Handles each request on the IntentService worker thread. It opens the track from wherever its
 * uri points, copies it into the public folder for the requested sound type while registering it
 * in the MediaStore, then makes that entry the default for the type. On Android 10 and later the
 * MediaStore entry is created first and written through the resolver; on earlier versions the file
 * is written directly and then registered by its path. Any exception along the way becomes an
 * ERROR broadcast instead of RINGTONE_SET.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to external storage, adds it to the MediaStore and makes it the default
 * ringtone, notification sound or alarm sound. Broadcasts RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of the request extras and of both result action names.
	 */
	private static final String PREFIX = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The result has only an action and the default category, so it reaches any receiver
		// registered for that action.
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);

		try
		{
			// A missing item makes open throw NullPointerException, which is reported as ERROR
			// like any other failure.
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// Values are RingtoneManager types; any type other than alarm or notification is
			// stored in the ringtones folder.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			try (InputStream in = open(item, folder))
			{
				// copy runs in full before the call, so the default is set only after the whole
				// track is written.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(in, item, type));
			}

			result.setAction(PREFIX + "RINGTONE_SET");
		}

		catch (Exception e)
		{
			result.setAction(PREFIX + "ERROR");
			// toString includes the exception class, so messages are useful even when getMessage
			// is null.
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}

		sendBroadcast(result);
	}

	/**
	 * Opens the track: a bundled asset under the folder, a file path, a web URL or a content URI.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		String uri = item.uri;

		// Order matters: assets are checked first, then absolute paths, then web URLs, and
		// everything else is treated as a content URI.
		if (item.isAsset())
		{
			// With folder "sounds" and uri "a.mp3" the asset opened is "sounds/a.mp3"; a null or
			// empty folder means the assets root.
			return getAssets().open(((folder == null) || folder.isEmpty()) ? uri : folder + "/" + uri);
		}

		else if (uri.startsWith("/"))
		{
			// A uri starting with "/" is read as an absolute file path.
			return new FileInputStream(uri);
		}

		else if (item.hasWebUrl())
		{
			return new URL(uri).openStream();
		}

		// Any other uri, such as a content: URI, is opened through the content resolver; a null
		// stream makes the copy fail.
		return getContentResolver().openInputStream(Uri.parse(uri));
	}

	/**
	 * Copies the track into the public folder of external storage for the ringtone type and adds
	 * the copy to the MediaStore as that kind of sound.
	 *
	 * @return The content URI of the copy.
	 */
	private Uri copy(InputStream in, AudioItem item, int type) throws IOException
	{
		String uri = item.uri;
		// Keeps the text after the last "/", so "music/song.mp3" gives "song.mp3" and a uri
		// without "/" is used whole.
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		// A dot at position 0, as in ".mp3", does not count as an extension.
		int dot = name.lastIndexOf('.');

		// The title names the copy; the extension of the source is kept.
		if ((item.title != null) && !item.title.trim().isEmpty())
		{
			// Characters not allowed in file names become "_"; title "A/B?" with source "song.mp3"
			// gives "A_B_.mp3".
			name = item.title.trim().replaceAll("[\\\\/:*?\"<>|]", "_") + ((dot > 0) ? name.substring(dot) : "");
		}

		// Alarm and notification types get their own folders; every other type goes to Ringtones.
		String dir = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
		: ((type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));

		ContentValues values = new ContentValues();
		// The MediaStore title is the untrimmed title, or the file name when the title is null or
		// empty.
		values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && !item.title.isEmpty()) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		// At most one of the three flags is true, and for a type such as TYPE_ALL none is set.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		Uri contentUri;
		OutputStream out;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// From Android 10 on, the MediaStore writes the copy into the folder itself.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
			// insert returns null when the MediaStore refuses the entry, which is turned into an
			// IOException below.
			contentUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = (contentUri != null) ? resolver.openOutputStream(contentUri) : null;
		}

		else
		{
			// Before Android 10 the file is written straight into the public directory.
			File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
			String path = file.getAbsolutePath();
			// Creates the public folder when it does not exist yet; any existing file of the same
			// name is overwritten.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, path);
			// An earlier entry for the same path is replaced.
			resolver.delete(MediaStore.Audio.Media.getContentUriForPath(path), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			contentUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		}

		// Fails before any data is copied, so no default is set for a missing entry.
		if ((contentUri == null) || (out == null))
		{
			throw new IOException("Cannot add " + name + " to the MediaStore");
		}

		try (OutputStream output = out)
		{
			byte[] buffer = new byte[8192];
			int count;

			// Copies until read reports end of stream; the input stream is closed by
			// onHandleIntent, the output here.
			while ((count = in.read(buffer)) > 0)
			{
				output.write(buffer, 0, count);
			}
		}

		// This content URI is what becomes the default sound for the type.
		return contentUri;
	}
}
