package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
	private static final String PREFIX = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);

		try
		{
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			File file = copy(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, type));
			result.setAction(PREFIX + "RINGTONE_SET");
		}

		catch (Exception e)
		{
			result.setAction(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}

		sendBroadcast(result);
	}

	/**
	 * Copies the track into the public folder for the ringtone type.
	 *
	 * @return The copy.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		String uri = item.uri;
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');

		// The title names the copy; the extension of the source is kept.
		if ((item.title != null) && !item.title.trim().isEmpty())
		{
			name = item.title.trim().replaceAll("[\\\\/:*?\"<>|]", "_") + ((dot > 0) ? name.substring(dot) : "");
		}

		File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
		: (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES));

		// A folder that cannot be made fails the copy below.
		dir.mkdirs();
		File file = new File(dir, name);
		InputStream in;

		if (item.isAsset())
		{
			in = getAssets().open(((folder == null) || folder.isEmpty()) ? uri : folder + "/" + uri);
		}

		else if (uri.startsWith("/"))
		{
			in = new FileInputStream(uri);
		}

		else if (item.hasWebUrl())
		{
			in = new URL(uri).openStream();
		}

		else
		{
			in = getContentResolver().openInputStream(Uri.parse(uri));
		}

		try (InputStream input = in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;

			while ((count = input.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
		}

		return file;
	}

	/**
	 * Adds the file to the MediaStore as a sound of the ringtone type, replacing an earlier entry
	 * for the same path.
	 *
	 * @return The content URI of the new entry.
	 */
	private Uri addToMediaStore(File file, String title, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		String name = file.getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, ((title != null) && !title.isEmpty()) ? title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = getContentResolver().insert(contentUri, values);

		if (uri == null)
		{
			throw new IOException("Cannot add " + path + " to the MediaStore");
		}

		return uri;
	}
}
