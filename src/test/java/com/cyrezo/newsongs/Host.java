/*
 * Tests create one Host for each run of the screen. Its constructor resets local broadcasts, fixes
 * every media source at 3000 ms and registers binders for the AudioService and AudioCacheService
 * intents. settle and deliver then stand in for the system's dispatch of started intents. settle
 * also runs intent-service workers and retires services that stop themselves.
 */
package com.cyrezo.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Android system's part under Robolectric, where startService and bindService only
 * record their intents: it creates each service the app starts or binds, hands started services
 * their intents and binding clients their binders, and runs the main looper and the intent
 * services' worker loopers until all is quiet. It also tells the MediaPlayer shadow that every
 * source plays for three seconds, the length of the bundled tones. It holds no app logic.
 */
final class Host {
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one instance per service class. An intent service that stops itself is removed, so its
	 * next start creates a new one.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Shared by all services, so each onStartCommand gets a new, rising start id.
	 */
	private int startId;
	// Robolectric records a bound intent as started too: those are not handed to onStartCommand.
	private final List<Intent> bindOnly = new ArrayList<>();
	/**
	 * Intents already handed over, compared by identity so that two equal starts are each
	 * delivered once.
	 */
	private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

	Host() {
		// A new process: the app's local broadcasts start with no receivers from an earlier test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// A duration of 3000 ms and no preparation delay, so prepare finishes at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		bindOnly.add(bindable(new Intent("com.cyrezo.newsongs.audio.action.START", null, app, AudioService.class)));
		// PLAY is bindable but not bind-only, so a started PLAY still reaches onStartCommand.
		bindable(new Intent("com.cyrezo.newsongs.audio.action.PLAY", null, app, AudioService.class));
		bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Lets clients bind with intents equal to this one. */
	Intent bindable(Intent intent) {
		Service service = service(serviceClass(intent));
		// onBind is called once here, so every bind with an equal intent gets this same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return intent;
	}

	/** Delivers every started service's intent and runs the loopers until nothing is left to do. */
	void settle() {
		// Each round idles the main looper, then hands over at most one intent; the 1000-round
		// limit stops services that keep starting each other.
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (!isStart(intent)) {
				continue;
			}
			Service service = service(serviceClass(intent));
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				// Idling the worker looper runs onHandleIntent on this thread, so the work is done
				// before settle goes on.
				shadowOf(workerLooper((IntentService) service)).idle();
				if (shadowOf(service).isStoppedBySelf()) {
					service.onDestroy();
					services.remove(service.getClass());
				}
			}
		}
		// Reached only when work is still being started after 1000 rounds.
		throw new IllegalStateException("the app's services do not settle");
	}

	/** Runs the clock on by millis, then settles. */
	void advance(long millis) {
		// Moves the main looper's clock and runs what falls due; for example, 1000 ms moves
		// playback on by one second.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	/**
	 * Hands started services their intents without waiting for intent services' workers, which go
	 * on on their own threads as on a device; a later intent to the same service is then delivered
	 * while its worker is busy.
	 */
	void deliver() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (isStart(intent)) {
				service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
			}
		}
	}

	/** Whether a recorded intent is a start not yet handed over, rather than a bind. */
	private boolean isStart(Intent intent) {
		// add returns false for an intent already handed over, which short-circuits the test; a
		// bind-only match is found by filterEquals.
		return delivered.add(intent) && bindOnly.stream().noneMatch(intent::filterEquals);
	}

	private Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(intent.toString(), e);
		}
	}

	private static Looper workerLooper(IntentService service) {
		// mServiceLooper is IntentService's private worker looper, read by reflection.
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}
}
