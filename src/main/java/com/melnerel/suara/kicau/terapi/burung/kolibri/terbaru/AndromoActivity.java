/*
 * Gives every screen the same start-up: onCreate asks the subclass to set its layout, then, when
 * the toolbar is enabled, makes the layout's toolbar the action bar and shows Up only if
 * isParentReachable says so. onPostCreate then reports the theme's primary colour through
 * onToolbarSwatchReady, after the subclass's own onCreate has built its views. Subclasses answer
 * the abstract questions, and ParentNavigation is a helper they can use to answer
 * isParentReachable. The Up item finishes the screen rather than starting a parent.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, makes the layout's Toolbar the action bar and
 * hands its colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen has a parent that Up can go back to.
	 */
	public static class ParentNavigation
	{
		/**
		 * Returns true if the material navigation style is used and one of the activity's parent
		 * classes exists in the app.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// Any other style, null included, gives false without looking at any class.
			if ("material".equals(style))
			{
				for (String className : activity.getParentClassNamesArray())
				{
					try
					{
						// The first name that loads is enough and the rest are not tried; an empty
						// array gives false.
						Class.forName(className);
						return true;
					}

					catch (ClassNotFoundException e)
					{
						// Not part of this app, so it can't be reached.
					}
				}
			}

			return false;
		}
	}

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Gets the class names of the screens that lead to this one.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/**
	 * Called once the toolbar's background and text colours are known. A colour of -1 means that
	 * the theme's own colour applies.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before findViewById below, because the toolbar lives in the layout that this
		// call sets.
		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// Up shows only when the subclass's isParentReachable returns true, for example
			// through ParentNavigation.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Called after the screen's own onCreate, once all of its views exist.
		if (isToolbarEnabled())
		{
			// The text colour is passed as -1, so the receiver falls back to the theme's text
			// colour.
			onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), -1);
		}
	}

	/**
	 * Sets the title shown in the toolbar.
	 */
	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();

		// Without an action bar, for instance with the toolbar disabled, the window title is set
		// instead.
		if (actionBar != null)
		{
			actionBar.setTitle(resId);
		}

		else
		{
			setTitle(resId);
		}
	}

	/**
	 * Finishes creating a menu that the screen has inflated, optionally tinting its icons with the
	 * toolbar's text colour.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
	{
		// A result of 0 stands for no toolbar theme, so with tintIcons false or an unresolved
		// attribute the icons keep their own colours.
		int resourceId = tintIcons ? ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme) : 0;

		if (resourceId != 0)
		{
			// The colour is picked to contrast with the toolbar theme's background, so the icons
			// match the title text.
			int toolbarTextColor = ThemeUtils.getContrastingTextColor(ThemeUtils.getBackgroundColor(this, resourceId));

			for (int i = 0; i < menu.size(); i++)
			{
				Drawable icon = menu.getItem(i).getIcon();

				if (icon != null)
				{
					// mutate gives this icon its own state, so the filter does not tint other uses
					// of the same drawable.
					icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}

		// The inflater is not used here; the caller must have inflated the menu already.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up closes this screen, going back to whatever lies below it in the back stack.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
