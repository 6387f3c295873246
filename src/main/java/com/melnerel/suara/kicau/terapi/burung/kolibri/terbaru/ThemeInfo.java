/*
 * Treats the app's label resource as the theme and looks up its text through a Context.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;

/**
 * Names the app's theme, the subject its content is about, which is the app's label.
 */
final class ThemeInfo
{
	private ThemeInfo()
	{
	}

	/**
	 * Gets the resource id of the theme's name.
	 */
	static int getThemeId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Gets the theme's name, or an empty string without one.
	 */
	static String getName(Context context, int themeId)
	{
		// labelRes is 0 when the label is not a string resource, and this check keeps getString
		// from being asked for id 0.
		return (themeId != 0) ? context.getString(themeId) : "";
	}
}
