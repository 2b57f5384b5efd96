package com.zenmetro.lagubuatmaingame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out when it runs the app: it creates the real services and hands their
 * binders to bindService, delivers the intents given to startService to the real services, and gives the
 * MediaPlayer stand-in a duration for every data source.
 */
public final class Host {
	/**
	 * Duration that the MediaPlayer stand-in gives every track, in milliseconds.
	 */
	public static final int TRACK_MILLIS = 3000;

	/**
	 * The application.
	 */
	public final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The running plain services, by class.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();

	/**
	 * Start id of the last intent delivered.
	 */
	private int startId;

	/**
	 * The last intent delivered.
	 */
	private Intent last;

	/**
	 * Sets up the host for the app: the playback and cache services can be bound.
	 */
	public Host() {
		// The support library's broadcast manager outlives a test in Robolectric's sandbox: start each test with a new one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every source lasts 3000 ms and prepares with no delay. This is static, so a later
		// provider set in a test overrides this one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		bind(AudioService.class, "com.zenmetro.lagubuatmaingame.audio.action.START", "com.zenmetro.lagubuatmaingame.audio.action.PLAY");
		// The cast passes one null action, not a null array, which the loop in bind would fail on.
		bind(AudioCacheService.class, (String)null);
	}

	/**
	 * Creates the real service and hands its binder to whoever binds it with one of the given actions.
	 * @param cls the service class.
	 * @param actions the actions of the intents that the app binds it with.
	 * @return the service.
	 */
	public <T extends Service> T bind(final Class<T> cls, final String... actions) {
		T service = Robolectric.buildService(cls).create().get();
		services.put(cls, service);
		// One binder is taken at creation and handed to every bind of this service.
		IBinder binder = service.onBind(new Intent(app, cls));
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
		}
		return service;
	}

	/**
	 * Gets a running service.
	 * @param cls the service class.
	 * @return the service, or null if it does not run.
	 */
	public <T extends Service> T service(final Class<T> cls) {
		return cls.cast(services.get(cls));
	}

	/**
	 * Opens a screen as the launcher does, then lets the host run.
	 * @param cls the screen class.
	 * @return the screen.
	 */
	public <T extends Activity> T open(final Class<T> cls) {
		T activity = Robolectric.buildActivity(cls).setup().get();
		run();
		return activity;
	}

	/**
	 * Runs the main looper and delivers every started intent to its service, until nothing is left to do.
	 */
	public void run() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Delivering can start further intents, so the queue is read until it is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
			last = intent;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Delivers an intent to its service: an intent service handles it at once, a plain service gets it through
	 * onStartCommand, created first if it does not run yet.
	 * @param intent the intent.
	 */
	@SuppressWarnings("unchecked")
	private void deliver(final Intent intent) {
		Class<?> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Robolectric records bindService as a start too: skip the binds of plain services (no action, or the intent just started).
		boolean intentService = IntentService.class.isAssignableFrom(cls);
		if (!intentService && (intent.getAction() == null || intent == last)) {
			return;
		}
		if (intentService) {
			// Each intent gets a fresh intent service that handles it on this thread and is
			// destroyed. Its broadcasts are therefore sent before run goes on.
			Robolectric.buildIntentService((Class<IntentService>)cls, intent).create().handleIntent().destroy();
			return;
		}
		Service service = services.get(cls);
		if (service == null) {
			// A plain service started before it was bound is created and kept, so later intents
			// reach the same instance.
			service = bind((Class<Service>)cls);
		}
		// Start ids count up from 1 across all deliveries of this host.
		service.onStartCommand(intent, 0, ++startId);
	}
}
