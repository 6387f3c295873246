/*
 * Cannot be instantiated and offers only static hooks, which never add views to a layout or start
 * any work.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads.
 */
final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Leaves the ad layout empty and hidden.
	 */
	static void showContentAd(Activity activity, LinearLayout layout)
	{
		if (layout != null)
		{
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing: there are no ads to resume.
	 */
	static void resume()
	{
	}
}
