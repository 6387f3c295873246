/*
 * A Robolectric shadow of Activity whose showDialog and removeDialog forward to the framework's
 * own Activity code, instead of the ShadowActivity versions it extends.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Lets the system's own managed dialogs run (set in robolectric.properties): Robolectric's showDialog
 * prepares a dialog only once, keeps it out of the saved state, and its removeDialog leaves it showing.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(Real.class, realActivity).removeDialog(id);
	}

	/**
	 * direct = true makes the reflector call the real Activity method rather than the shadowed
	 * one, which would otherwise lead straight back into this shadow.
	 */
	@ForType(value = Activity.class, direct = true)
	interface Real
	{
		boolean showDialog(int id, Bundle args);

		void removeDialog(int id);
	}
}
