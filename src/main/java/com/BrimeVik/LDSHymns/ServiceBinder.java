package com.BrimeVik.LDSHymns;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service hands to the screens that bind it: a reference to the service itself. */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
