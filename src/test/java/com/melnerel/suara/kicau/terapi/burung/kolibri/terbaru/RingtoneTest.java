/*
 * Tests the row context menu that makes a track the default ringtone, notification sound or alarm
 * through SetRingtoneService. setUp writes a four-track playlist file before opening the screen:
 * two assets, a live stream, and a file with no asset. It also grants the write-settings app op
 * and storage permission, which the tests take away to walk through the request dialogs. A
 * receiver collects the service's RINGTONE_SET and ERROR broadcasts in done, and assertSet checks
 * the resulting media row and default URI.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RingtoneTest
{
	/**
	 * Prefix shared by the service's actions and extras.
	 */
	static final String S = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.SetRingtoneService.";
	static final int RING = R.string.audio_context_menu_ringtone, NOTE = R.string.audio_context_menu_notification_sound, ALARM = R.string.audio_context_menu_alarm_sound;
	ServiceHost host;
	Audio272802 a;
	final List<Intent> done = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		Audio272802_PlaylistManager.setCurrentPlaylist(null);
		host = new ServiceHost();
		Playlist.Builder b = new Playlist.Builder(host.app);
		b.id = "Audio272802/playlist_751713_671848_272802";
		b.ownerClassName = Audio272802.class.getName();
		// Row 0 plays bird_song_1.wav and row 1 plays bird_song_3.wav, so row order differs from
		// asset numbering. Row 2 is a live stream and row 3 has no asset.
		b.setTracks(new String[]{"bird_song_1.wav", "bird_song_3.wav", "bird_song_2.wav", "missing.wav"}, new String[]{"Chirp", "Call", "Live", "Gone"}, null, new String[]{"FILE", "FILE", "LIVE_STREAM", "FILE"});
		// The file is written before the screen opens, so the screen shows these four tracks and
		// not the resource arrays.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio272802_playlist.json", 0)))
		{
			new Playlist.PlaylistFile(b.build()).write(out);
		}
		IntentFilter f = new IntentFilter(S + "RINGTONE_SET");
		f.addAction(S + "ERROR");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i)
			{
				done.add(i);
			}
		}, f);
		a = host.open().get();
		assertEquals("Chirp", ((PlaylistAdapter)list().getAdapter()).playlist.getItem(0).title);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings(true);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
	}

	RecyclerView list()
	{
		return (RecyclerView)a.findViewById(R.id.recycler);
	}

	void settings(boolean allowed)
	{
		// MODE_ERRORED takes the write-settings grant away, so the app has to send the user to the
		// settings screen.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	List<String> menu(int row)
	{
		list().getChildAt(row).performLongClick();
		// The row menu comes up as a platform AlertDialog, not the support-library one.
		ListView lv = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			titles.add(String.valueOf(lv.getAdapter().getItem(i)));
		}
		return titles;
	}

	void pick(int row, int title)
	{
		int i = menu(row).indexOf(a.getString(title));
		assertTrue(i >= 0);
		ListView lv = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		lv.performItemClick(null, i, 0);
		// Runs the service start queued by the menu choice, along with any loopers it posts work
		// to.
		host.run();
	}

	void click(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		host.run();
	}

	AlertDialog confirm(int message)
	{
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(message), ((TextView)d.findViewById(android.R.id.message)).getText().toString());
		return d;
	}

	void answer(int code, int result)
	{
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(code, r.requestCode);
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
		if (result == PERMISSION_GRANTED)
		{
			shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		}
		// Through the system's path: a direct onRequestPermissionsResult leaves the request open, and the next one is cancelled.
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
		// Delivers the permission result as an activity result to the request the shadow recorded,
		// so the activity handles it the way it would handle a real system response.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		host.run();
	}

	/** Waits for the service's answer and checks the default of the type is a copy of the asset in the type's folder. */
	void assertSet(int type, String dir, String title, String asset) throws Exception
	{
		// Waits for the service to broadcast, then requires that the first broadcast is
		// RINGTONE_SET.
		assertTrue(host.until(() -> !done.isEmpty()));
		assertEquals(S + "RINGTONE_SET", done.remove(0).getAction());
		// Types 1, 2 and 4 are the RingtoneManager constants for ringtone, notification and alarm.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		try (InputStream in = host.app.getAssets().open(asset); InputStream copy = host.app.getContentResolver().openInputStream(uri);
			Cursor c = host.app.getContentResolver().query(uri, null, null, null, null))
		{
			assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
			assertTrue(c.moveToFirst());
			assertEquals(title, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(title + ".wav", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
			// The copy must sit under the type's standard folder, for example Ringtones.
			assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dir));
			// Only the flag that matches the type is set to 1, and the other two stay 0.
			assertEquals(type == 1 ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
			assertEquals(type == 2 ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
			assertEquals(type == 4 ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
		}
	}

	void assertNothingSet()
	{
		// Runs pending work first, so a late broadcast or a late default would still be caught.
		host.run();
		assertTrue(done.isEmpty());
		for (int type : new int[]{1, 2, 4})
		{
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
		}
	}

	@Test
	public void eachMenuItemSetsTheChosenTrackAsItsDefault() throws Exception
	{
		pick(1, RING);
		assertSet(1, Environment.DIRECTORY_RINGTONES, "Call", "bird_song_3.wav");
		pick(0, NOTE);
		assertSet(2, Environment.DIRECTORY_NOTIFICATIONS, "Chirp", "bird_song_1.wav");
		pick(1, ALARM);
		assertSet(4, Environment.DIRECTORY_ALARMS, "Call", "bird_song_3.wav");
	}

	@Test
	public void settingsGrantedOnReturnCarriesOnThroughStorage() throws Exception
	{
		// Both grants are missing, so an alarm choice first asks about write settings (request 50)
		// and then about storage (request 3).
		settings(false);
		shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		pick(1, ALARM);
		click(confirm(R.string.write_settings_permission_request), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult s = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(50, s.requestCode);
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", s.intent.getAction());
		assertEquals("package:" + a.getPackageName(), s.intent.getDataString());
		settings(true);
		// The settings screen answers RESULT_CANCELED, but the flow still goes on because the
		// grant is now allowed.
		shadowOf(a).receiveResult(s.intent, Activity.RESULT_CANCELED, null);
		answer(3, PERMISSION_GRANTED);
		assertSet(4, Environment.DIRECTORY_ALARMS, "Call", "bird_song_3.wav");
	}

	@Test
	public void settingsRefusedOrDialogCancelledSetsNothing()
	{
		settings(false);
		pick(0, NOTE);
		click(confirm(R.string.write_settings_permission_request), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult s = shadowOf(a).getNextStartedActivityForResult();
		// The result comes back while the grant is still denied, so nothing is set.
		shadowOf(a).receiveResult(s.intent, Activity.RESULT_OK, null);
		assertNothingSet();
		pick(0, NOTE);
		click(confirm(R.string.write_settings_permission_request), AlertDialog.BUTTON_NEGATIVE);
		pick(0, ALARM);
		confirm(R.string.write_settings_permission_request).cancel();
		host.run();
		// Pressing the negative button or cancelling the dialog opens no settings screen.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		settings(true);
		// A result arriving later, with the grant now allowed, still sets nothing.
		shadowOf(a).receiveResult(s.intent, Activity.RESULT_OK, null);
		assertNothingSet();
	}

	@Test
	public void storageRefusedSetsNothingAndRationaleAsksAgain() throws Exception
	{
		shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		pick(0, NOTE);
		// The storage request for a notification sound uses code 2; refusing it sets nothing.
		answer(2, PERMISSION_DENIED);
		assertNothingSet();
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		pick(0, RING);
		// With a rationale due, a confirmation dialog comes first, and the ringtone request then
		// uses code 1.
		click(confirm(R.string.file_save_permission_request), AlertDialog.BUTTON_POSITIVE);
		answer(1, PERMISSION_GRANTED);
		assertSet(1, Environment.DIRECTORY_RINGTONES, "Chirp", "bird_song_1.wav");
	}

	@Test
	public void liveStreamNoTelephonyAndUnmountedStorageAreRefused()
	{
		pick(2, ALARM);
		// A live stream row cannot become a default, and the toast names the sound type that was
		// chosen.
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone, the ringtone entry is left out of the menu.
		assertFalse(menu(0).contains(a.getString(RING)));
		// Selecting the item directly, without the menu, still refuses it with the Wi-Fi message.
		a.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {{ setGroupId(1); }});
		assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// With storage mounted read-only, the choice is refused and the toast names the sound
		// type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		pick(0, NOTE);
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void uncopyableTrackEndsInErrorAndNoDefault()
	{
		pick(3, RING);
		assertTrue(host.until(() -> !done.isEmpty()));
		assertEquals(S + "ERROR", done.get(0).getAction());
		// The asset for missing.wav cannot be copied, so the service sends ERROR with a message
		// and no default is set.
		assertNotNull(done.remove(0).getStringExtra(S + "ERROR_MESSAGE"));
		assertNothingSet();
	}
}
