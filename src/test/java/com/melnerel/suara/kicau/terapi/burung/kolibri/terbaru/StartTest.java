/*
 * Screen-level tests. The first launches the app through Start.launch and checks the printed title
 * and rows, then samples the screenshot for the toolbar color and checks that the player buttons
 * are drawn. The second checks the overflow menu's items and its default checked states. The third
 * measures an AspectRatioImageView with a 200x100 drawable under several resize modes, width
 * ratios and ancestor ids.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartTest
{
	@Test
	public void startShowsTitleRowsAndControlsInItsScreenshot() throws Exception
	{
		ServiceHost host = new ServiceHost();
		File screenshot = new File("target/start-test.png");
		List<String> lines = Start.launch(host, screenshot);

		Resources r = host.app.getResources();
		String[] titles = r.getStringArray(R.array.Audio272802_track_titles);
		assertEquals(r.getString(R.string.Audio272802_activity_title), lines.get(0));
		// One line for the title, plus one line for each track in the resource array.
		assertEquals(titles.length + 1, lines.size());
		for (int i = 0; i < titles.length; i++)
		{
			assertTrue(lines.get(i + 1), lines.get(i + 1).contains(titles[i]));
		}

		BufferedImage shot = ImageIO.read(screenshot);
		// A second activity, built with the same screen qualifiers, supplies the toolbar size used
		// to find the sampled pixel in the screenshot.
		Activity activity = Robolectric.buildActivity(Audio272802.class).setup().get();
		View toolbar = activity.findViewById(R.id.toolbar);
		int primary = r.getColor(R.color.primary);
		// Samples the pixel two pixels above the toolbar's bottom edge at its horizontal center,
		// and compares it as ARGB with the primary color.
		assertEquals(primary, shot.getRGB(toolbar.getWidth() / 2, toolbar.getHeight() - 2));
		for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
		{
			ImageButton button = activity.findViewById(id);
			// Each button must be shown, have a drawable, and have been laid out with a non-zero
			// width.
			assertTrue(button.isShown() && (button.getDrawable() != null) && (button.getWidth() > 0));
		}
	}

	@Test
	public void optionsMenuOpensWithItsItems()
	{
		Activity activity = new ServiceHost().open().get();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// Opens the overflow so that its items are inflated and their visibility can be read.
		assertTrue(toolbar.showOverflowMenu());
		Menu menu = toolbar.getMenu();
		for (int id : new int[]{R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode, R.id.share, R.id.stop, R.id.refresh})
		{
			assertTrue(menu.findItem(id).isVisible());
		}
		// With no saved choice, shuffle off and repeat off start out checked.
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertNotNull(menu.findItem(R.id.share).getIcon());
	}

	@Test
	public void aspectRatioImageViewSizesItselfFromItsDrawable()
	{
		// A 200x100 drawable: height from a width of 300, width from a height of 150, and both
		// modes fit it inside 300x300.
		assertEquals("300x150", measure("heightFromWidth", 300, 300, null, R.id.recycler));
		assertEquals("300x150", measure("widthFromHeight", 600, 150, null, R.id.recycler));
		assertEquals("300x150", measure("heightFromWidth|widthFromHeight", 300, 300, null, R.id.recycler));
		// An ancestor 400 wide, at a width ratio of 0.5, limits the width to 200.
		assertEquals("300x100", measure("heightFromWidth", 300, 300, "0.5", R.id.recycler));
		assertEquals("200x100", measure("heightFromWidth|widthFromHeight", 300, 300, "0.5", R.id.recycler));
		// With no ancestor of that id up to the window's root, the spec limits stand.
		assertEquals("300x150", measure("heightFromWidth|widthFromHeight", 300, 300, "0.5", R.id.toolbar));
	}

	private static String measure(String mode, int width, int height, String widthRatio, int ancestorId)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.resizeMode, mode);
		if (widthRatio != null)
		{
			// The ancestor and the ratio are added together, so the ancestor lookup only happens
			// when a ratio is given.
			attrs.addAttribute(R.attr.ancestorId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
		}
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(ancestorId);
		// This frame is the content view, so searching upward from the view reaches it before the
		// window's root.
		activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		ancestor.addView(view);
		// Both specs are EXACTLY, and the view's resize modes then replace one or both of the
		// resulting sizes.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}
}
