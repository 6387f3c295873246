/*
 * Wraps a task in a Runnable that runs it and then, while running is true, posts itself again on a
 * Handler every 500 ms. The task therefore repeats on the thread whose Looper backs the Handler,
 * which is the thread that constructed the Blinker.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.os.Handler;

/**
 * Runs a task repeatedly, once every interval, for as long as it is running.
 */
final class Blinker
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	Blinker(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public final void run()
			{
				task.run();

				// Posts the next tick until the owner clears running and removes the callback.
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
