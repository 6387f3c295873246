/*
 * Reads values from a Context's theme and computes derived colours from ARGB ints. The two
 * derived-colour methods need no Context, so a background read from a theme can be passed straight
 * to them.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes and derives readable colours from them.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * Resolves a colour attribute of the context's theme, or 0 when it is not set.
	 */
	static int resolveColorAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; an unset attribute
		// returns 0, which is the same value as fully transparent black.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * Resolves a reference attribute of the context's theme to its resource id, or 0 when it is not
	 * set.
	 */
	static int resolveResourceAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Gets the background colour that the given theme resource sets, white when it sets none.
	 */
	static int getBackgroundColor(Context context, int themeResId)
	{
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
		int color = a.getColor(0, Color.WHITE);
		// The colour is read before recycle hands the TypedArray back, since it must not be used
		// afterwards.
		a.recycle();
		return color;
	}

	/**
	 * Gets black or white, whichever reads better on the given background.
	 */
	static int getContrastingTextColor(int background)
	{
		// The channels are weighted and scaled to 0..1. Pure red (255,0,0) gives 0.299, so the
		// text is white; yellow (255,255,0) gives 0.886, so the text is black.
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
		return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Gets a dimmed text colour for inactive controls: the text colour half blended into the
	 * background.
	 */
	static int getAccentColor(int background, int textColor)
	{
		// Each channel is averaged with integer division: a white background with black text gives
		// (127,127,127). Color.rgb makes the result opaque whatever the inputs' alpha.
		return Color.rgb((Color.red(background) + Color.red(textColor)) / 2,
				(Color.green(background) + Color.green(textColor)) / 2,
				(Color.blue(background) + Color.blue(textColor)) / 2);
	}
}
