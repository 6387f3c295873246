/*
 * Lets a client in the same process reach the running service object through the Binder returned
 * from onBind, holding it only weakly.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A Binder that hands a bound client a reference to the service instance itself.
 */
public class ServiceBinder<T> extends Binder
{
	/** Weak, so that a client holding the binder does not keep a destroyed service alive. */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		// get() returns null once the service has been garbage collected, so clients must check
		// it.
		serviceReference = new WeakReference<T>(service);
	}
}
