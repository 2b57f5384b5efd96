package com.zenmetro.lagubuatmaingame;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service: it gives them the service object itself.
 * @param <T> the service class.
 */
public class LocalBinder<T> extends Binder {
	/**
	 * The bound service; weak, so that a binder a client still holds does not keep a destroyed service alive.
	 */
	public final WeakReference<T> serviceReference;

	/**
	 * Creates a binder for the service.
	 * @param service the service.
	 */
	public LocalBinder(final T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
