/*
 * Test host for services. It keeps one service instance per class, delivers the intents that
 * startService queues to onStartCommand with increasing start ids, and idles every looper. After
 * each round it destroys services that stopped themselves for their latest start. The constructor
 * wires up the screen's bind intents ahead of time, and until() repeats run() until a condition
 * holds or ten seconds pass.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the system's part that Robolectric leaves to the app's host: one real instance per service,
 * each started intent delivered to it, and its binder handed to bindService.
 */
final class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * An entry is removed when its service is destroyed, so the next start creates a fresh
	 * instance.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Intents that are only bound. Their recorded starts are skipped by run().
	 */
	private final List<Intent> bindOnly = new ArrayList<>();
	/**
	 * The last start id delivered to each service, which destroyStopped compares with the id
	 * passed to stopSelf.
	 */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	/**
	 * A single counter shared by all services; the first id delivered is 1.
	 */
	private int startId;

	ServiceHost()
	{
		// The screen binds the player with its START or PLAY intent, and the cache with a plain one.
		// Robolectric records binds as starts too: the START and plain ones are only ever bound.
		AudioService player = service(AudioService.class);
		bindOnly.add(bind(new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.audio.action.START", null, app, AudioService.class), player));
		// The PLAY intent is bound but not added to bindOnly, so any start of it still reaches
		// onStartCommand.
		bind(new Intent(player.getPlayAction(), null, app, AudioService.class), player);
		bindOnly.add(bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class)));
	}

	private Intent bind(Intent intent, Service service)
	{
		// Calls onBind once, at registration, and hands the returned binder to every later
		// bindService for this intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return intent;
	}

	/** The one instance of a service, created on first use. */
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/** Opens the screen and waits until its playlist is shown. */
	ActivityController<Audio272802> open()
	{
		// setup() takes the activity through create, start, resume and visible before the wait
		// begins.
		ActivityController<Audio272802> controller = Robolectric.buildActivity(Audio272802.class).setup();
		RecyclerView recycler = (RecyclerView)controller.get().findViewById(R.id.recycler);
		// Waits until the adapter has rows, because the playlist arrives asynchronously from the
		// manager.
		if (!until(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() > 0)))
		{
			throw new AssertionError("The playlist was not shown");
		}
		return controller;
	}

	/** Delivers started intents and runs every looper until the condition holds or ten seconds pass. */
	boolean until(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			run();
			if (condition.getAsBoolean() || System.currentTimeMillis() > end)
			{
				// Checks the condition again, so a timeout returns false unless the last run made
				// it true.
				return condition.getAsBoolean();
			}
			// Gives background threads time to post work for the next round.
			sleep(20);
		}
	}

	/** Delivers started intents and runs every looper's due work, a few rounds. */
	void run()
	{
		// Five rounds, because delivered work can start more services or post more messages that
		// need their own round.
		for (int round = 0; round < 5; round++)
		{
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				final Intent started = intent;
				// filterEquals compares action, data, type, component and categories but not
				// extras, so a bind-only intent matches whatever extras it has.
				if (bindOnly.stream().anyMatch(bound -> bound.filterEquals(started)))
				{
					continue;
				}
				try
				{
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					Service service = service(type);
					// The id is stored before onStartCommand, so a stopSelf made during the call
					// can be compared with it.
					lastStartIds.put(service, ++startId);
					service.onStartCommand(intent, 0, startId);
				}
				catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				// Background loopers are idled first and the main looper last, so results they
				// post to the main thread are handled in the same round. Loopers whose threads are
				// dead are skipped.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
				{
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			destroyStopped();
		}
	}

	/** Destroys the started services that stopped themselves after their last start, as the system does. */
	private void destroyStopped()
	{
		for (Service service : new ArrayList<>(lastStartIds.keySet()))
		{
			int id = shadowOf(service).getStopSelfId();
			// An id of 0 counts as a stop with no id. Otherwise the stop counts only if it names
			// the latest start, so a service that stops for an older start while a newer one is
			// pending stays alive.
			if (shadowOf(service).isStoppedBySelf() && ((id == 0) || (id == lastStartIds.get(service))))
			{
				lastStartIds.remove(service);
				// The service is dropped from the map before onDestroy, so any later start gets a
				// new instance.
				services.remove(service.getClass());
				service.onDestroy();
			}
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
