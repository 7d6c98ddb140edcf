/*
 * Wraps a bound service so that clients reach it through the binder without the binder holding it
 * strongly.
 */
package com.BrimeVik.LDSHymns;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: they take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        // The weak reference lets the service be collected once nothing else holds it, after which
        // get() gives null.
        serviceRef = new WeakReference<T>(service);
    }
}
