/*
 * Runs the app's launcher activity under Robolectric with a ServiceHost. It waits for playlist
 * rows, collects the toolbar title plus one numbered line per track, and renders the window into a
 * PNG. start() prints these lines, and StartTest reuses launch() to check both the lines and the
 * image.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: launches the launcher intent, prints the toolbar
 * title and the playlist rows, and writes a screenshot to target/screenshot.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		for (String line : launch(new ServiceHost(), new File("target/screenshot.png")))
		{
			System.out.println(line);
		}
	}

	/** Launches the app, returns the title and row lines it shows, and writes the screenshot. */
	static List<String> launch(ServiceHost host, File screenshot) throws Exception
	{
		// The activity is taken from the manifest's launcher intent, not named directly.
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		AppCompatActivity activity = (AppCompatActivity)Robolectric.buildActivity(type, intent).setup().get();
		RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
		// The result is not checked, so after ten seconds the lines are collected even if no rows
		// appeared.
		host.until(() -> (recycler.getAdapter() != null) && (recycler.getChildCount() > 0));

		List<String> lines = new ArrayList<>();
		lines.add(String.valueOf(activity.getSupportActionBar().getTitle()));
		Playlist playlist = ((PlaylistAdapter)recycler.getAdapter()).playlist;
		for (int i = 0; i < playlist.size(); i++)
		{
			// Lines are numbered from 1, for example "1. title - description".
			lines.add((i + 1) + ". " + playlist.getItem(i).title + " - " + playlist.getItem(i).description);
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and drawing into it needs the native
		// graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates the output folder if it does not exist yet.
		screenshot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(screenshot))
		{
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return lines;
	}
}
